package com.jalvelio.agentframework.index;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.datapackformat.DataPackInputStream;
import com.jalvelio.agentframework.index.fileconv.IndexFileI;
import com.jalvelio.agentframework.index.shared.BackupSetKey;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentservice.index.IndexFileWriter;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * The index file format, shared by the agent and the storage platform (big endian, {@link DataOutputStream}):
 * <pre>
 * header:  I magic 8828222, B version 4, I set count, per set: L guid msb, L guid lsb, I number, S name
 *          (the active set first)
 * entry:   B type; type 3 ends the file and has nothing more. Otherwise S name, L date (ms),
 *          B name hash type, Y name hash, B hash type, Y hash, B old hash type, Y old hash,
 *          L uncompressed size, L compressed size, L result size, L old asset size, L indexed size,
 *          I crc, L original crc, L backup set mask, L usn, L frn, I volume id, B patch type,
 *          B flags (1 mandatory patch file, 2 encrypted), Y meta data, Y extra data
 * Y = I length (-1 for none) and the bytes; S = Y of the UTF-8 text
 * </pre>
 * An instance is an index file loaded into memory.
 */
public class IndexFile implements IndexFileI {
    public static final int MAGIC = 8828222;
    public static final int VERSION = 4;

    private static final byte TERMINATOR = 3;
    private static final int FLAG_MANDATORY_PATCH = 1;
    private static final int FLAG_ENCRYPTED = 2;

    private static final IndexFileFactoryI FACTORY_V4 = new IndexFileFactoryI() {
        @Override
        public BackupSetId[] readBackupSets(DataInputStream in) throws IOException {
            BackupSetId[] sets = new BackupSetId[in.readInt()];
            for (int i = 0; i < sets.length; i++) {
                UUID guid = new UUID(in.readLong(), in.readLong());
                int number = in.readInt();
                sets[i] = new BackupSetId(guid, number, readString(in));
            }
            return sets;
        }

        @Override
        public IndexRowEntryI readEntry(DataInputStream in) throws IOException {
            int type = in.read();
            if (type < 0) {
                return null;
            }
            IndexRowEntry entry = new IndexRowEntry((byte) type);
            if (type == TERMINATOR) {
                return entry;
            }
            entry.setName(readString(in));
            entry.setDate(in.readLong());
            entry.setNameHashType(in.readByte());
            entry.setNameHash(readBytes(in));
            entry.setHashType(in.readByte());
            entry.setHash(readBytes(in));
            entry.setOldHashType(in.readByte());
            entry.setOldHash(readBytes(in));
            entry.setUncompressedPayloadSize(in.readLong());
            entry.setCompressedPayloadSize(in.readLong());
            entry.setResultSize(in.readLong());
            entry.setOldAssetSize(in.readLong());
            entry.setIndexedSize(in.readLong());
            entry.setCRC(in.readInt());
            entry.setOrginalCRC(in.readLong());
            entry.setBackupSetKey(BackupSetKey.createFromMask(in.readLong()));
            entry.setUsn(in.readLong());
            entry.setFrn(in.readLong());
            entry.setVolumeId(in.readInt());
            entry.setPatchType(in.readByte());
            int flags = in.readByte();
            entry.setMandatoryPatchFile((flags & FLAG_MANDATORY_PATCH) != 0);
            entry.setEncryptedEntry((flags & FLAG_ENCRYPTED) != 0);
            entry.setMeta(MetaData.fromBytes(readBytes(in)));
            entry.setExtra(ExtraData.fromBytes(readBytes(in)));
            return entry;
        }
    };

    private final List<IndexRowEntryI> entries = new ArrayList<>();

    public IndexFile() {
    }

    /** The reader of the given format version, or null for an unknown version. */
    public static IndexFileFactoryI getIndexFileFactory(int version) {
        return version == VERSION ? FACTORY_V4 : null;
    }

    public static IndexRowEntryI readEntryFromStream(int version, DataInputStream in) throws IOException {
        IndexFileFactoryI factory = getIndexFileFactory(version);
        if (factory == null) {
            throw new IOException("Unknown index file version " + version);
        }
        IndexRowEntryI entry = factory.readEntry(in);
        if (entry == null) {
            throw new IOException("Unexpected end of index stream");
        }
        return entry;
    }

    public static void writeHeader(DataOutputStream out, BackupSetId activeBackupSet, BackupSetId[] backupSets)
            throws IOException {
        List<BackupSetId> sets = new ArrayList<>();
        if (activeBackupSet != null) {
            sets.add(activeBackupSet);
        }
        for (BackupSetId set : backupSets != null ? backupSets : new BackupSetId[0]) {
            if (!set.equals(activeBackupSet)) {
                sets.add(set);
            }
        }
        out.writeInt(MAGIC);
        out.writeByte(VERSION);
        out.writeInt(sets.size());
        for (BackupSetId set : sets) {
            out.writeLong(set.getGUID().getMostSignificantBits());
            out.writeLong(set.getGUID().getLeastSignificantBits());
            out.writeInt(set.getNumber());
            writeString(out, set.getName());
        }
    }

    public static void writeEntryToStream(IndexRowEntryI entry, DataOutputStream out) throws IOException {
        out.writeByte(entry.getType());
        if (entry.getType() == TERMINATOR) {
            return;
        }
        writeString(out, entry.getName());
        out.writeLong(entry.getDate());
        out.writeByte(entry.getNameHashType());
        writeBytes(out, entry.getNameHash());
        out.writeByte(entry.getHashType());
        writeBytes(out, entry.getDataHash());
        out.writeByte(entry.getOldHashType());
        writeBytes(out, entry.getOldHash());
        out.writeLong(entry.getUncompressedPayloadSize());
        out.writeLong(entry.getCompressedPayloadSize());
        out.writeLong(entry.getResultSize());
        out.writeLong(entry.getOldAssetSize());
        out.writeLong(entry.getIndexedSize());
        out.writeInt(entry.getCRC());
        out.writeLong(entry.getOriginalCRC());
        out.writeLong(entry.getBackupSetKey().getMask());
        out.writeLong(entry.getUsn());
        out.writeLong(entry.getFrn());
        out.writeInt(entry instanceof IndexRowEntry ? ((IndexRowEntry) entry).getVolumeId() : 0);
        out.writeByte(entry.getPatchType());
        out.writeByte((entry.isMandatoryPatchFile() ? FLAG_MANDATORY_PATCH : 0)
                | (entry.isEncryptedEntry() ? FLAG_ENCRYPTED : 0));
        writeBytes(out, entry.getMeta().getData());
        writeBytes(out, entry.getExtra().getData());
    }

    public static void writeTerminator(DataOutputStream out) throws IOException {
        out.writeByte(TERMINATOR);
    }

    /**
     * Copies an index file from the stream into the writer.
     *
     * @param compressed whether the stream is a datapack stream around the index
     */
    public static void save(InputStream in, boolean compressed, IndexFileWriter writer) throws IOException {
        DataInputStream din = open(in, compressed);
        IndexFileFactoryI factory = readFormat(din);
        BackupSetId[] sets = factory.readBackupSets(din);
        writer.writeHeader(sets.length > 0 ? sets[0] : null, sets);
        for (IndexRowEntryI entry = factory.readEntry(din); entry != null && entry.getType() != TERMINATOR;
                entry = factory.readEntry(din)) {
            writer.writeEntry(entry);
        }
    }

    @Override
    public void load(File file, boolean compressed) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            read(in, compressed);
        }
    }

    /** Reads an index file from the stream, replacing the loaded entries. */
    public void read(InputStream in, boolean compressed) throws IOException {
        DataInputStream din = open(in, compressed);
        IndexFileFactoryI factory = readFormat(din);
        factory.readBackupSets(din);
        entries.clear();
        for (IndexRowEntryI entry = factory.readEntry(din); entry != null && entry.getType() != TERMINATOR;
                entry = factory.readEntry(din)) {
            entries.add(entry);
        }
    }

    @Override
    public int getNumEntries() {
        return entries.size();
    }

    @Override
    public Iterator<IndexRowEntryI> iterator() {
        return Collections.unmodifiableList(entries).iterator();
    }

    private static DataInputStream open(InputStream in, boolean compressed) throws IOException {
        return new DataInputStream(compressed ? new DataPackInputStream(in) : in);
    }

    private static IndexFileFactoryI readFormat(DataInputStream in) throws IOException {
        if (in.readInt() != MAGIC) {
            throw new IOException("not a valid index file, or corrupted file");
        }
        int version = in.read();
        IndexFileFactoryI factory = getIndexFileFactory(version);
        if (factory == null) {
            throw new IOException("Unknown index file version " + version);
        }
        return factory;
    }

    private static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
        if (data == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(data.length);
            out.write(data);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    private static void writeString(DataOutputStream out, String text) throws IOException {
        writeBytes(out, text == null ? null : text.getBytes(StandardCharsets.UTF_8));
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] data = readBytes(in);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }
}
