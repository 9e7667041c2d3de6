/*
 * Keeps one process-wide RAS connection for the dial-up entry named in the account properties.
 * connect either reuses a connection Windows already has for the entry and marks it grabbed, or
 * dials one itself from the stored phone book parameters with the user name and password from the
 * properties. disconnect hangs up only a connection this object dialled, while disconnectNow hangs
 * up either. The handle and the grabbed flag are used only in synchronized methods, and the
 * properties are swapped whole through a volatile field.
 */
package com.jalvelio.agentframework.os.dialup;

import com.jalvelio.agentframework.account.AccountSetting;
import com.sun.jna.Platform;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.Rasapi32;
import com.sun.jna.platform.win32.Rasapi32Util;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinRas;

import java.util.Properties;

import org.apache.log4j.Logger;

/** The process's dial-up connection, made through RAS (Windows only). */
public final class DialupManager implements DialupManagerI {

	private static final Logger log = Logger.getLogger(DialupManager.class);

	private static final DialupManager INSTANCE = new DialupManager();

	private volatile Properties properties = new Properties();

	private WinNT.HANDLE connection;

	private boolean grabbed;

	private DialupManager() {
	}

	public static DialupManagerI getInstance() {
		return INSTANCE;
	}

	@Override
	public void setDialupProperties(Properties properties) {
		this.properties = properties != null ? properties : new Properties();
	}

	@Override
	public synchronized void connect(DialupConnectionListener listener) throws DialupException {
		String entry = properties.getProperty(AccountSetting.USE_DIALUP.getPropertyCode());
		if (entry == null || entry.isEmpty())
			throw new DialupException("No dial-up connection configured", -1);
		if (!Platform.isWindows())
			throw new DialupException("Dial-up connections need Windows", -1);
		// A live connection is kept, so repeated calls dial only once.
		if (isConnected())
			return;
		try {
			// A handle found here belongs to a connection made outside this object, hence grabbed,
			// which keeps disconnect from hanging it up.
			connection = Rasapi32Util.getRasConnection(entry);
			if (connection != null) {
				grabbed = true;
				listener.connectionStatus("Using the open connection " + entry);
				return;
			}
			listener.connectionStatus("Dialling " + entry);
			WinRas.RASDIALPARAMS stored = Rasapi32Util.getPhoneBookDialingParams(entry);
			WinRas.RASDIALPARAMS.ByReference params = new WinRas.RASDIALPARAMS.ByReference();
			params.szEntryName = stored.szEntryName;
			params.szPhoneNumber = stored.szPhoneNumber;
			params.szCallbackNumber = stored.szCallbackNumber;
			params.szDomain = stored.szDomain;
			params.szUserName = text(AccountSetting.DIALUP_USER, stored.szUserName);
			params.szPassword = text(AccountSetting.DIALUP_PASS, stored.szPassword);
			WinNT.HANDLEByReference handle = new WinNT.HANDLEByReference();
			int rc = Rasapi32.INSTANCE.RasDial(null, null, params, 0, null, handle);
			// A handle RasDial may still have set on failure is hung up before the error is
			// thrown, so no connection is left behind.
			if (rc != 0) {
				if (handle.getValue() != null)
					Rasapi32.INSTANCE.RasHangUp(handle.getValue());
				throw new DialupException(Rasapi32Util.getRasErrorString(rc), rc);
			}
			connection = handle.getValue();
			grabbed = false;
			listener.connectionStatus("Connected to " + entry);
		} catch (Rasapi32Util.Ras32Exception x) {
			throw new DialupException(Rasapi32Util.getRasErrorString(x.getCode()), x.getCode());
		}
	}

	/** @return the setting as the fixed-size text RASDIALPARAMS holds, else the stored one */
	private char[] text(AccountSetting setting, char[] stored) {
		String value = properties.getProperty(setting.getPropertyCode());
		if (value == null || value.isEmpty())
			return stored;
		// The copy keeps the stored array's length and leaves its last char zero: with a length of
		// 10, the 15-char value "abcdefghijklmno" gives "abcdefghi" and a terminating zero.
		char[] result = new char[stored.length];
		System.arraycopy(value.toCharArray(), 0, result, 0, Math.min(value.length(), result.length - 1));
		return result;
	}

	@Override
	public synchronized boolean isConnected() {
		if (connection == null)
			return false;
		StatusRef status = new StatusRef();
		// A failed query, or any state other than connected, drops the handle, so the next connect
		// dials again instead of reusing it.
		if (Rasapi32.INSTANCE.RasGetConnectStatus(connection, status) != 0
				|| status.rasconnstate != WinRas.RASCS_Connected) {
			connection = null;
			return false;
		}
		return true;
	}

	@Override
	public synchronized boolean isConnectedAndNotGrabbed() {
		return isConnected() && !grabbed;
	}

	@Override
	public synchronized void disconnect() {
		if (!grabbed)
			disconnectNow();
	}

	@Override
	public synchronized void disconnectNow() {
		if (connection == null)
			return;
		try {
			Rasapi32Util.hangupRasConnection(connection);
		} catch (Rasapi32Util.Ras32Exception x) {
			// A failed hang-up is only logged, so callers never see the error.
			log.warn("Hanging up failed: " + Rasapi32Util.getRasErrorString(x.getCode()));
		}
		connection = null;
	}

	/**
	 * The by-reference form lets RasGetConnectStatus fill the status in place.
	 */
	private static final class StatusRef extends WinRas.RASCONNSTATUS implements Structure.ByReference {
	}
}
