package com.jalvelio.agentframework.backupsets;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Backup set GUID conversions and the numbers given to backup sets (number 0 is the default set's).
 */
public final class BackupSetIdUtils
{
    private static final Map<Integer, UUID> numbers = new HashMap<>();

    static
    {
        numbers.put(0, BackupSetId.DEFAULT_GUID);
    }

    private BackupSetIdUtils()
    {
    }

    public static BackupSetId getDefaultInstance()
    {
        return new BackupSetId(BackupSetId.DEFAULT_GUID, 0, "default");
    }

    /** @return the id of the set with this GUID, with the number it was given */
    public static BackupSetId getInstance(UUID guid)
    {
        if (guid == null || BackupSetId.DEFAULT_GUID.equals(guid))
            return getDefaultInstance();
        return new BackupSetId(guid, getUnusedNumber(guid, 0), "");
    }

    /**
     * @return the preferred number if it is free or already the set's own, else the set's number or the lowest
     * free one (from 1); the number is then held for this set
     */
    public static synchronized int getUnusedNumber(UUID guid, int preferred)
    {
        if (guid.equals(numbers.get(preferred)) || (preferred > 0 && !numbers.containsKey(preferred)))
        {
            numbers.put(preferred, guid);
            return preferred;
        }
        for (Map.Entry<Integer, UUID> e : numbers.entrySet())
        {
            if (e.getValue().equals(guid))
                return e.getKey();
        }
        int n = 1;
        while (numbers.containsKey(n))
            n++;
        numbers.put(n, guid);
        return n;
    }

    /** @return the index mask bit of the set with this number */
    public static long numberToMask(Integer number)
    {
        return numberToMask(number, 0);
    }

    /** @return the index mask bit of the set with this number, counting bits from the base number */
    public static long numberToMask(int number, int base)
    {
        return 1L << (number - base);
    }

    /** Parses a GUID, with or without braces. */
    public static UUID parseGUID(String text)
    {
        String s = text.trim();
        if (s.startsWith("{") && s.endsWith("}"))
            s = s.substring(1, s.length() - 1);
        return UUID.fromString(s);
    }

    public static byte[] toByteArray(UUID guid)
    {
        return ByteBuffer.allocate(16).putLong(guid.getMostSignificantBits()).putLong(guid.getLeastSignificantBits()).array();
    }

    public static UUID toGUID(byte[] data)
    {
        if (data == null)
            return null;
        ByteBuffer buf = ByteBuffer.wrap(data);
        return new UUID(buf.getLong(), buf.getLong());
    }
}
