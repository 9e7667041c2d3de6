/*
 * Maps each user setting to its key in the settings file and a default value, and reads typed
 * values out of a plain key-to-value map. Each constant's key comes from its constructor, and the
 * static map built once all constants exist lets a key be turned back into its constant. Every
 * getter goes through getValue, which falls back to the constant's default when the map holds no
 * value or only blanks; the typed getters then convert that result through Cast.
 */
package com.jalvelio.agentframework.settings;

import com.jalvelio.util.type.Cast;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Every user setting with its key in the user settings file and its default value. Unless given, the key is the
 * constant's name in lower case with '_' replaced by '.'. The setting's {@link #toString()} is its key.
 */
public enum UserSetting {
	/**
	 * The key is derived from the name, so this one is "async.streams.enabled". The literal's Java
	 * type is what getValue returns when nothing is stored: true gives a Boolean, 0L a Long, 14 an
	 * Integer.
	 */
	ASYNC_STREAMS_ENABLED(true),
	BACKUPSET_ACTIVE_GUID(""),
	BACKUP_ACCOUNT_HARD_LIMIT(0L),
	BACKUP_ACCOUNT_LIMIT(0L),
	BACKUP_ALWAYS_CONNECT(false),
	BACKUP_CACHE_DIR(""),
	BACKUP_CACHE_TIME(14),
	BACKUP_COMPRESSION_LEVEL(1),
	BACKUP_COMPRESSION_MINFILESIZE(1024),
	BACKUP_ENABLE_BACKUPAPI(false),
	BACKUP_ENABLE_CHANGEJOURNAL(true),
	BACKUP_ENABLE_JUNCTIONPOINTS(false),
	BACKUP_ENABLE_RANDOMIZE_TRANSFER_TIME(false),
	BACKUP_ENABLE_VSS(true),
	BACKUP_EXCLUSION_DATE_SPEC(""),
	BACKUP_EXCLUSION_FILTERS_SPEC(""),
	BACKUP_EXCLUSION_FOLDERS_SPEC(""),
	BACKUP_FILTERS_FORCE_INITIAL(false),
	BACKUP_FINISH_COMPRESSION(false),
	BACKUP_FREESPACE_BARRIER(10),
	BACKUP_FREESPACE_ENSURE(true),
	BACKUP_FREESPACE_THRESHOLD(100),
	BACKUP_IO_DELAY(0),
	BACKUP_LAST_CREATED(-1L),
	BACKUP_LAST_DURATION(-1L),
	BACKUP_LAST_STATUS(""),
	BACKUP_MAX_RETRY(4),
	BACKUP_MEMORY_LAST_EVENTID(0L),
	BACKUP_MEMORY_LAST_FREE(0L),
	BACKUP_MEMORY_LAST_MAX(0L),
	BACKUP_MEMORY_LAST_TOTAL(0L),
	BACKUP_MEMORY_LAST_TOTAL_EVENTID(0L),
	BACKUP_MEMORY_MAX_FREE(Long.MAX_VALUE),
	BACKUP_MEMORY_MAX_FREE_EVENTID(0L),
	BACKUP_MEMORY_MAX_MAX(0L),
	BACKUP_MEMORY_MAX_TOTAL(0L),
	BACKUP_MEMORY_MAX_TOTAL_EVENTID(0L),
	BACKUP_MINIMIZE_DISKUSAGE(false),
	BACKUP_NOCOMPRESSION_FILTER("*.zip;*.gz;*.7z;*.rar;*.jpg;*.jpeg;*.png;*.mp3;*.mp4;*.avi"),
	BACKUP_NOCOMPRESSION_FILTER_ON(true),
	BACKUP_PATCH_MINFILESIZE(65536L),
	BACKUP_PRIORITY(4),
	BACKUP_PROGRESS_SIZE_ENABLED(true),
	BACKUP_PROGRESS_SIZE_THRESHOLD(100000),
	BACKUP_RETRY_FAILED(false),
	BACKUP_SEGMENTED_BACKUP(false),
	BACKUP_SEGMENTED_LOOP(false),
	BACKUP_SEGMENT_LIMIT(10),
	BACKUP_SIZE("0"),
	BACKUP_TESTFILE_SIZE(1024),
	BACKUP_THREADING_BACKGROUND(true),
	BACKUP_THROTTLE_LIMITS("0,0,0,0,0,0"),
	BACKUP_THROTTLE_SCHEDULE("1,64,AC4AAAAGFAI4ABQCBhQCOAAUAgYUAjgAFAIGFAI4ABQCBhQCOAAUAgJgAQJgAQ=="),
	BACKUP_THROTTLE_SLOTLENGTH(60),
	BACKUP_TOBACKUP_DIR(""),
	BACKUP_TRANSFER_BUFSIZE(65536),
	BACKUP_TXQUEUE_CAPACITY(16),
	BACKUP_WARN_WHEN_EMPTY(true),
	COMPRESSION_PARALLEL_SIZE_THRESHOLD(1048576),
	COMPRESSION_THREAD_COUNT(2),
	CONNECTION_PROXY(""),
	CONNECTION_RETRIES_DELAY(30000),
	CONNECTION_SLAVE_NS(""),
	CONNECTION_SPEEDTEST_TIMESPAN(10000),
	CONNECTION_SSL_ENCRYPTION_ENABLED(true),
	CONNECTION_TIMEOUT(60000),
	CONNECTION_TX_LIMIT(0),
	CONNECTION_TX_LIMIT_ON(false),
	CONNECTION_USE_DEFAULT_PROXY(true),
	CUSTOM_URL(""),
	DB_DIR(""),
	DR_BACKUP(false),
	DR_DISK_BACKUP(false),
	DR_DISK_BACKUP_PATH(""),
	DR_DISK_BACKUP_VERIFY(true),
	DR_DISK_RESTORE_PATH(""),
	DR_DISK_RESTORE_SHOW(false),
	DR_SERVER_BACKUP(false),
	DR_SERVER_BACKUP_ADDRESS("127.0.0.1"),
	DR_SERVER_BACKUP_PORT(443),
	DR_SERVER_BACKUP_USE_PROXY(false),
	DR_SERVER_RECOVER_ADDRESS("127.0.0.1"),
	DR_SERVER_RECOVER_PORT(443),
	DR_SERVER_RESTORE(false),
	DR_SERVER_RESTORE_USE_PROXY(false),
	INDEXDB_PRAGMAS(""),
	INDEXDB_TRANSACTIONSIZE(1000),
	INDEXDB_UNIONBATCHSIZE(100),
	JALVELIO_LOG_DEBUG(false),
	LOG_DELETEOLD(true),
	LOG_DELETEOLD_DAYS(30),
	LOG_DIR(""),
	LOG_INCLUDEDATE(true),
	LOG_LEVEL("INFO"),
	LOG_VERBOSE(false),
	MULTIPLE_BACKUPSET_ALLOW(false),
	PATCHING_PARALLEL_SIZE_THRESHOLD(1048576),
	PATCHING_THREAD_COUNT(2),
	PATCH_ABORT_BAD(true),
	PATCH_BAD_BLOCK_THRESHOLD(50),
	PATCH_BAD_MATCH_THRESHOLD(50),
	PATCH_DELTA_COND_OR(false),
	PATCH_DELTA_FILE_EXT_ON(false),
	PATCH_DELTA_FILE_EXT_STR(""),
	PATCH_DELTA_FILE_SIZE_ON(false),
	PATCH_ENABLE_DELTA_BLOCKING(true),
	PATCH_NOCACHE_ALGO_START(0),
	PLUGINS_ENABLED_UID(""),
	PROFILING_ON(true),
	RESTORE_COMPRESSION(true),
	RESTORE_DEFAULT_PATH(""),
	RESTORE_DIRECTORY_STRUCTURE(true),
	RESTORE_EMPTY_DIRECTORIES(true),
	RESTORE_FILE_PERMISSIONS(true),
	RESTORE_HOT_DECOMPRESS(true),
	RESTORE_ORIGINAL_LOCATION(true),
	RESTORE_OVERWRITES_FILES(false),
	ROOTCA_USED(false),
	RUNNER_MESSAGE_LEVEL(0),
	RUNNER_MESSAGE_TEXT(""),
	RUNNER_MESSAGE_TIMESTAMP(0L),
	SCHEDULER_ACTIVE(false),
	SCHEDULER_ADVANCEDSCHEDULE(false),
	SCHEDULER_TIME("19h00"),
	SECURITY_LAST_LEVEL(0),
	SECURITY_SSL_CIPHER(""),
	SERVER_SETTINGS_CHANGEABLE(true),
	/**
	 * These constants give their key because the derived one would differ where a key holds a
	 * hyphen: SERVICE_RPC_SERVER_ADDRESS would become "service.rpc.server.address", not
	 * "service.rpc-server.address".
	 */
	SERVICE_PORT("service.port", 10100),
	SERVICE_RMI_PORT("service.rmi.port", 0),
	SERVICE_RPC_SERVER_ADDRESS("service.rpc-server.address", "127.0.0.1"),
	SERVICE_RPC_SERVER_ALLOWCUSTOMACCESS("service.rpc-server.allowcustomaccess", false),
	SERVICE_RPC_SERVER_ALLOWSPACCESS("service.rpc-server.allowspaccess", false),
	SERVICE_RPC_SERVER_BINDALL("service.rpc-server.bindall", false),
	SERVICE_RPC_SERVER_LOCALHOST_PORT("service.rpc-server.localhost.port", 9092),
	SERVICE_RPC_SERVER_PASS("service.rpc-server.pass", ""),
	SERVICE_RPC_SERVER_PORT("service.rpc-server.port", 9093),
	SERVICE_RPC_SERVER_START("service.rpc-server.start", false),
	SERVICE_RPC_SERVER_USER("service.rpc-server.user", ""),
	VIEW_FILESELECT_HEBREW(false),
	VIEW_FILESELECT_TYPECOLUMN(true);

	/** Thrown when no setting has the given key. */
	public static class UserSettingNotFoundException extends RuntimeException {
		/**
		 * A null key gives the message "No user setting with key 'null'".
		 */
		public UserSettingNotFoundException(String key) {
			super("No user setting with key '" + key + "'");
		}
	}

	/**
	 * Filled in the static block below, not in the constructor, because an enum's static fields
	 * are set only after all its constants are built. If two constants shared a key, the later one
	 * would win the lookup.
	 */
	private static final Map<String, UserSetting> BY_KEY = new HashMap<String, UserSetting>();

	static {
		for (UserSetting setting : values())
			BY_KEY.put(setting.key, setting);
	}

	private final String key;

	private final Object defaultValue;

	UserSetting(Object defaultValue) {
		this(null, defaultValue);
	}

	UserSetting(String key, Object defaultValue) {
		// Locale.ROOT keeps the lower-casing independent of the default locale, so the key is the
		// same on every machine.
		this.key = key != null ? key : name().toLowerCase(Locale.ROOT).replace('_', '.');
		this.defaultValue = defaultValue;
	}

	public static UserSetting valueOfKey(String key) {
		// The key is trimmed and lower-cased first, so " Backup.Cache.Dir " finds
		// BACKUP_CACHE_DIR. A null or unknown key throws rather than returning null, so callers
		// need no null check.
		UserSetting result = key == null ? null : BY_KEY.get(key.trim().toLowerCase(Locale.ROOT));
		if (result == null)
			throw new UserSettingNotFoundException(key);
		return result;
	}

	public String getKey() {
		return key;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	/** True when the map holds a non-blank value of its own for this setting. */
	public boolean isDefined(Map<String, ?> settings) {
		// A value made only of blanks counts as undefined, so "  " for "backup.cache.time" reads
		// as the default 14, just like a missing key.
		Object value = settings.containsKey(key) ? settings.get(key) : null;
		return value != null && value.toString().trim().length() > 0;
	}

	public boolean isProfiled(UserSettings settings) {
		return settings.isProfiled(key);
	}

	/** The stored value, or the default when none is stored. */
	public Object getValue(Map<String, ?> settings) {
		// For example, with no "backup.priority" entry this returns the Integer 4; with
		// "backup.priority" mapped to "2" it returns the stored string "2" unconverted.
		return isDefined(settings) ? settings.get(key) : defaultValue;
	}

	public <T> T getValue(Map<String, ?> settings, Class<T> type) {
		return Cast.cast(getValue(settings), type);
	}

	public <T> T getValue(Map<String, ?> settings, Class<T> type, T defaultIfUndefined) {
		// The given fallback replaces the enum default only when the map defines no value; a
		// defined value is still converted to the type.
		return isDefined(settings) ? getValue(settings, type) : defaultIfUndefined;
	}

	public boolean getBoolean(Map<String, ?> settings) {
		return Cast.toBoolean(getValue(settings));
	}

	public int getInt(Map<String, ?> settings) {
		return Cast.toInt(getValue(settings));
	}

	public long getLong(Map<String, ?> settings) {
		return Cast.toLong(getValue(settings));
	}

	public String getString(Map<String, ?> settings) {
		return Cast.toString(getValue(settings));
	}

	public String getString(Map<String, ?> settings, String defaultIfUndefined) {
		// When the setting is undefined, the given string is returned as is, not passed through
		// Cast.
		return isDefined(settings) ? getString(settings) : defaultIfUndefined;
	}

	/** The value as written in the settings file. */
	public String getStringValue(Map<String, ?> settings) {
		return Cast.format(getValue(settings));
	}

	/** Stores the value (removes it when null) and returns the former one. */
	public Object setValue(Map<String, Object> settings, Object value) {
		// Passing null removes the key, so later reads fall back to the default. The result is
		// what Map.put or Map.remove returns: the former value, or null if there was none.
		return value == null ? settings.remove(key) : settings.put(key, value);
	}

	@Override
	public String toString() {
		// Returning the key lets a constant stand in wherever a key string is expected, for
		// example in string concatenation.
		return key;
	}
}
