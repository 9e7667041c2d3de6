/*
 * Reads the data pack settings from the user settings on every call, so a change takes effect for
 * the next stream opened.
 */
package com.jalvelio.agentframework.datapackformat;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;

/** Data pack settings read from the user settings at each call. */
public class DataPackSettingsImpl implements DataPackSettings
{
    private final UserSettings settings;

    public DataPackSettingsImpl(UserSettings settings)
    {
        this.settings = settings;
    }

    @Override
    public int getCompressionLevel()
    {
        return UserSetting.BACKUP_COMPRESSION_LEVEL.getInt(settings);
    }

    @Override
    public int getCompressionThreadCount()
    {
        int count = UserSetting.COMPRESSION_THREAD_COUNT.getInt(settings);
        // Zero or a negative setting means one thread per available processor.
        return count > 0 ? count : Runtime.getRuntime().availableProcessors();
    }

    @Override
    public long getParallelSizeThreshold()
    {
        // Stored as an int and widened to long.
        return UserSetting.COMPRESSION_PARALLEL_SIZE_THRESHOLD.getInt(settings);
    }

    @Override
    public long getMinCompressSize()
    {
        return UserSetting.BACKUP_COMPRESSION_MINFILESIZE.getInt(settings);
    }

    @Override
    public boolean isExcludedFromCompression(String name)
    {
        // A null name, or the filter switched off, means the file is compressed.
        if (name == null || !UserSetting.BACKUP_NOCOMPRESSION_FILTER_ON.getBoolean(settings))
            return false;
        String filter = UserSetting.BACKUP_NOCOMPRESSION_FILTER.getString(settings);
        if (filter == null)
            return false;
        // Only the last path segment is matched, with either slash style. For "C:\docs\a.ZIP" and
        // the filter "*.zip; *.jpg", the name is "a.ZIP" and the trimmed pattern "*.zip" matches
        // regardless of case, so the file is excluded.
        String fileName = FilenameUtils.getName(name.replace('\\', '/'));
        for (String pattern : filter.split("[;,]"))
        {
            pattern = pattern.trim();
            // Empty pieces, such as the one between ";;", are skipped.
            if (!pattern.isEmpty() && FilenameUtils.wildcardMatch(fileName, pattern, IOCase.INSENSITIVE))
                return true;
        }
        return false;
    }
}
