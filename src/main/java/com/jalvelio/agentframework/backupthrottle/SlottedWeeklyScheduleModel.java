package com.jalvelio.agentframework.backupthrottle;

import com.jalvelio.util.invoke.constructs.Pair;
import com.jalvelio.util.type.Day;
import com.jalvelio.util.type.HourMinute;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;

import javax.swing.table.AbstractTableModel;

/**
 * A value (a speed limit index) per 15 minutes of each day of the week, Monday first, shown as a table with a
 * row per day: column 0 is the day, then a column per slot of the slot length (a multiple of 15 minutes).
 * <p>
 * The settings keep it as base64 of: a byte 0, the int length of the whole (little endian), then per day a byte
 * with the length of the day's runs and the runs themselves as (count, value) byte pairs over 96 quarters.
 */
public class SlottedWeeklyScheduleModel extends AbstractTableModel
{
    private static final long serialVersionUID = 1L;
    private static final int QUARTERS = 96;
    private static final int HEADER = 5;

    private final byte[][] quarters = new byte[7][QUARTERS];
    private int slotLength;

    public SlottedWeeklyScheduleModel(int slotLength)
    {
        setSlotLength(slotLength);
    }

    public static SlottedWeeklyScheduleModel createFromBase64(int slotLength, String base64)
    {
        SlottedWeeklyScheduleModel model = new SlottedWeeklyScheduleModel(slotLength);
        model.setFromBase64(slotLength, base64);
        return model;
    }

    public int getSlotLength()
    {
        return slotLength;
    }

    public void setSlotLength(int slotLength)
    {
        if (slotLength < 15 || slotLength % 15 != 0 || 1440 % slotLength != 0)
            throw new IllegalArgumentException("Slot length must be a multiple of 15 dividing a day: " + slotLength);
        this.slotLength = slotLength;
        fireTableStructureChanged();
    }

    private int quartersPerSlot()
    {
        return slotLength / 15;
    }

    /** @return the start and end time of the slot */
    public Pair<HourMinute, HourMinute> getSlotTimeSpan(int slot)
    {
        return new Pair<>(new HourMinute(0, slot * slotLength), new HourMinute(0, (slot + 1) * slotLength));
    }

    /** @return the value at the given day and minute of the day */
    public byte getEntry(Day day, int minute)
    {
        return quarters[day.ordinal()][minute / 15];
    }

    /** Sets the value from minute from (inclusive) to minute to (exclusive) of the day. */
    public void setEntryForRange(byte value, int from, int to, Day day)
    {
        Arrays.fill(quarters[day.ordinal()], from / 15, Math.min(QUARTERS, (to + 14) / 15), value);
        fireTableRowsUpdated(day.ordinal(), day.ordinal());
    }

    public void clearEntries()
    {
        for (byte[] day : quarters)
            Arrays.fill(day, (byte) 0);
        fireTableDataChanged();
    }

    public void setFromBase64(int slotLength, String base64)
    {
        byte[] data = Base64.getDecoder().decode(base64.trim());
        int len = (data[1] & 0xff) | (data[2] & 0xff) << 8 | (data[3] & 0xff) << 16 | (data[4] & 0xff) << 24;
        if (data.length < HEADER || len != data.length)
            throw new IllegalArgumentException("Invalid throttle schedule");
        byte[][] read = new byte[7][QUARTERS];
        int offset = HEADER;
        for (int day = 0; day < 7 && offset < len; day++)
        {
            int end = offset + 1 + (data[offset] & 0xff);
            int q = 0;
            for (offset++; offset + 1 < end; offset += 2)
            {
                int count = data[offset] & 0xff;
                Arrays.fill(read[day], q, Math.min(QUARTERS, q + count), data[offset + 1]);
                q += count;
            }
        }
        for (int day = 0; day < 7; day++)
            quarters[day] = read[day];
        setSlotLength(slotLength);
    }

    public String toBase64()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[HEADER], 0, HEADER);
        for (byte[] day : quarters)
        {
            ByteArrayOutputStream runs = new ByteArrayOutputStream();
            for (int q = 0; q < QUARTERS; )
            {
                int count = 1;
                while (q + count < QUARTERS && day[q + count] == day[q])
                    count++;
                runs.write(count);
                runs.write(day[q]);
                q += count;
            }
            out.write(runs.size());
            out.write(runs.toByteArray(), 0, runs.size());
        }
        byte[] data = out.toByteArray();
        for (int i = 0; i < 4; i++)
            data[1 + i] = (byte) (data.length >>> (8 * i));
        return Base64.getEncoder().encodeToString(data);
    }

    @Override
    public int getRowCount()
    {
        return 7;
    }

    @Override
    public int getColumnCount()
    {
        return 1 + 1440 / slotLength;
    }

    @Override
    public Class<?> getColumnClass(int column)
    {
        return column == 0 ? String.class : Integer.class;
    }

    @Override
    public Object getValueAt(int row, int column)
    {
        if (column == 0)
            return Day.values()[row].name();
        return quarters[row][(column - 1) * quartersPerSlot()];
    }

    @Override
    public boolean isCellEditable(int row, int column)
    {
        return column > 0;
    }

    @Override
    public void setValueAt(Object value, int row, int column)
    {
        int from = (column - 1) * quartersPerSlot();
        Arrays.fill(quarters[row], from, from + quartersPerSlot(), ((Number) value).byteValue());
        fireTableCellUpdated(row, column);
    }
}
