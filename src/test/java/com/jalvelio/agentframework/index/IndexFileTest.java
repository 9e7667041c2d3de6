/*
 * Round-trips index entries through IndexFile's writer and its reader at IndexFile.VERSION, and
 * checks both that every field survives and that the reader consumes exactly the bytes the writer
 * produced. A terminator is shown to be one byte of type 3, which also reads back as an entry of
 * that type.
 */
package com.jalvelio.agentframework.index;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvelio.agentframework.index.shared.BackupSetKey;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class IndexFileTest {

    private static IndexRowEntryI roundTrip(IndexRowEntryI entry) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IndexFile.writeEntryToStream(entry, new DataOutputStream(bytes));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        IndexRowEntryI read = IndexFile.readEntryFromStream(IndexFile.VERSION, in);
        // End of stream here proves the reader took every byte written and no more.
        assertEquals("whole entry read", -1, in.read());
        return read;
    }

    @Test
    public void patchEntryIsDecodedToTheSameValues() throws IOException {
        IndexRowEntry entry = new IndexRowEntry((byte) 1);
        // The name mixes backslashes, a non-ASCII letter and quotes, so the string encoding is
        // tested beyond plain ASCII.
        entry.setName("C:\\Users\\anna\\Ärger 'quoted'.doc");
        entry.setDate(1_600_000_000_000L);
        entry.setNameHashType((byte) 1);
        entry.setNameHash(new byte[16]);
        entry.setHashType((byte) 2);
        entry.setHash(new byte[] { 1, 2, 3 });
        entry.setOldHashType((byte) 2);
        entry.setOldHash(new byte[] { 9, 8 });
        entry.setUncompressedPayloadSize(1000);
        entry.setCompressedPayloadSize(400);
        entry.setResultSize(5000);
        entry.setOldAssetSize(4900);
        entry.setIndexedSize(5000);
        // A negative CRC, -17, checks that the sign survives.
        entry.setCRC(-17);
        // 0xFFFFFFF0L is 4294967280, above the int range, so the original CRC must keep all 32
        // bits unsigned.
        entry.setOrginalCRC(0xFFFFFFF0L);
        entry.setBackupSetKey(BackupSetKey.createFromMask(5));
        entry.setUsn(77);
        // 1 << 40 is 1099511627776, which needs more than 32 bits.
        entry.setFrn(1L << 40);
        entry.setVolumeId(3);
        entry.setPatchType((byte) 2);
        entry.setMandatoryPatchFile(true);
        entry.setMeta(MetaData.fromBytes(new byte[] { 4, 5 }));

        IndexRowEntryI read = roundTrip(entry);

        assertEquals(entry.getType(), read.getType());
        assertEquals(entry.getName(), read.getName());
        assertEquals(entry.getDate(), read.getDate());
        assertEquals(entry.getNameHashType(), read.getNameHashType());
        assertArrayEquals(entry.getNameHash(), read.getNameHash());
        assertEquals(entry.getHashType(), read.getHashType());
        assertArrayEquals(entry.getDataHash(), read.getDataHash());
        assertEquals(entry.getOldHashType(), read.getOldHashType());
        assertArrayEquals(entry.getOldHash(), read.getOldHash());
        assertEquals(entry.getUncompressedPayloadSize(), read.getUncompressedPayloadSize());
        assertEquals(entry.getCompressedPayloadSize(), read.getCompressedPayloadSize());
        assertEquals(entry.getAssetSize(), read.getAssetSize());
        assertEquals(entry.getOldAssetSize(), read.getOldAssetSize());
        assertEquals(entry.getIndexedSize(), read.getIndexedSize());
        assertEquals(entry.getCRC(), read.getCRC());
        assertEquals(entry.getOriginalCRC(), read.getOriginalCRC());
        assertEquals(entry.getBackupSetKey(), read.getBackupSetKey());
        assertEquals(entry.getUsn(), read.getUsn());
        assertEquals(entry.getFrn(), read.getFrn());
        // The volume id is read through IndexRowEntry, so the reader must return that class.
        assertEquals(3, ((IndexRowEntry) read).getVolumeId());
        assertEquals(entry.getPatchType(), read.getPatchType());
        assertTrue(read.isMandatoryPatchFile());
        assertEquals(entry.getMeta(), read.getMeta());
        // No extra was set, so none may appear after reading.
        assertFalse(read.getExtra().isPresent());
    }

    @Test
    public void terminatorIsTheSingleTypeByte() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IndexFile.writeTerminator(new DataOutputStream(bytes));
        // The terminator is exactly one byte, the value 3.
        assertArrayEquals(new byte[] { 3 }, bytes.toByteArray());
        assertEquals(3, roundTrip(new IndexRowEntry((byte) 3)).getType());
    }
}
