package com.jalvelio.agentservice.changejournal.ntfs;

/**
 * Holds one change-journal entry. All fields are public and mutable, and set only by the private
 * constructor or by callers.
 */
public class UsnRecord {
    public String fileName;
    public long SourceInfo;
    public long Reason;
    public long attrib;
    public long FRN;
    public long parentFRN;
    public long USN;

    public static final int USN_REASON_DATA_OVERWRITE = 0x00000001; // The data in the file or directory is overwritten.
    public static final int USN_REASON_DATA_EXTEND = 0x00000002; // The file or directory is extended (added to).
    public static final int USN_REASON_DATA_TRUNCATION = 0x00000004; // The data in the file or directory is truncated.
    public static final int USN_REASON_NAMED_DATA_OVERWRITE = 0x00000010; // The named data that is associated with the file is overwritten.
    public static final int USN_REASON_NAMED_DATA_EXTEND = 0x00000020; // One or more named data streams is added to the file.
    public static final int USN_REASON_NAMED_DATA_TRUNCATION = 0x00000040; // The named data that is associated with the file is truncated.
    public static final int USN_REASON_FILE_CREATE = 0x00000100; // The file or directory is created for the first time.
    public static final int USN_REASON_FILE_DELETE = 0x00000200; // The file or directory is deleted.
    public static final int USN_REASON_EA_CHANGE = 0x00000400; // An extended attribute (EA) for the file or directory is changed.
    public static final int USN_REASON_SECURITY_CHANGE = 0x00000800; // A change is made in the access rights to the file or directory.
    public static final int USN_REASON_RENAME_OLD_NAME = 0x00001000; // The file or directory is renamed, and the file name in the USN_RECORD_V2 structure is the previous name.
    public static final int USN_REASON_RENAME_NEW_NAME = 0x00002000; // The file or directory is renamed and the file name in the USN_RECORD_V2 structure is the new file name.
    public static final int USN_REASON_INDEXABLE_CHANGE = 0x00004000;
    public static final int USN_REASON_BASIC_INFO_CHANGE = 0x00008000;
    public static final int USN_REASON_HARD_LINK_CHANGE = 0x00010000;
    public static final int USN_REASON_COMPRESSION_CHANGE = 0x00020000;
    public static final int USN_REASON_ENCRYPTION_CHANGE = 0x00040000; // A user changes the FILE_ATTRIBUTE_ENCRYPTED attribute.
    public static final int USN_REASON_OBJECT_ID_CHANGE = 0x00080000;
    public static final int USN_REASON_REPARSE_POINT_CHANGE = 0x00100000; // The reparse point that is contained in the file or directory is modified.
    public static final int USN_REASON_STREAM_CHANGE = 0x00200000;
    public static final int USN_REASON_TRANSACTED_CHANGE = 0x00400000; // The file is created by using the transacted Win32 create operation.
    /**
     * 0x80000000 does not fit a positive int, so this constant is negative (Integer.MIN_VALUE).
     * Widened to long, it sign-extends to 0xFFFFFFFF80000000.
     */
    public static final int USN_REASON_CLOSE = 0x80000000; // The file or directory is closed.

    public static final int FILE_ATTRIBUTE_READONLY = 0x00000001; // The file is read only.
    public static final int FILE_ATTRIBUTE_HIDDEN = 0x00000002; // The file is hidden.
    public static final int FILE_ATTRIBUTE_SYSTEM = 0x00000004; // A file that the operating system uses a part of
    public static final int FILE_ATTRIBUTE_DIRECTORY = 0x00000010; // Item is a directory
    public static final int FILE_ATTRIBUTE_ARCHIVE = 0x00000020; // Marks a file as archive (this is the old "archived" flag)
    public static final int FILE_ATTRIBUTE_DEVICE = 0x00000040; // Reserved.
    public static final int FILE_ATTRIBUTE_NORMAL = 0x00000080; // Normal file
    public static final int FILE_ATTRIBUTE_TEMPORARY = 0x00000100; // A file that is being used for temporary storage
    public static final int FILE_ATTRIBUTE_SPARSE_FILE = 0x00000200; // A file that is a sparse file.
    public static final int FILE_ATTRIBUTE_REPARSE_POINT = 0x00000400; // A file or directory that has an associated reparse point, or a file that is a symbolic link.
    public static final int FILE_ATTRIBUTE_COMPRESSED = 0x00000800; // A file or directory that is compressed. For a file, all of the data in the file is compressed. For a directory, compression is the default for newly created files and subdirectories.
    public static final int FILE_ATTRIBUTE_OFFLINE = 0x00001000; // The data of a file is not available immediately.
    public static final int FILE_ATTRIBUTE_NOT_CONTENT_INDEXED = 0x00002000; // The file or directory is not to be indexed by the content indexing service.
    public static final int FILE_ATTRIBUTE_ENCRYPTED = 0x00004000; // A file or directory that is encrypted. For a file, all data streams in the file are encrypted. For a directory, encryption is the default for newly created files and subdirectories.
    public static final int FILE_ATTRIBUTE_VIRTUAL = 0x00010000; // Reserved.


    /**
     * Parameter order differs from field order (USN, parentFRN, FRN come last), so check the
     * argument order at every call.
     */
    private UsnRecord(String fileName, long SourceInfo, long Reason, long attrib, long USN, long parentFRN, long FRN) {
        this.fileName = fileName;
        this.SourceInfo = SourceInfo;
        this.Reason = Reason;
        this.attrib = attrib;
        this.USN = USN;
        this.parentFRN = parentFRN;
        this.FRN = FRN;
    }

    /**
     * Only an exact single-flag value matches a case. A combined mask such as FILE_CREATE|CLOSE
     * (0x80000100) falls through to the default text.
     */
    public static String reasonMaskToText(int reasonMask) {
        switch(reasonMask) {
            case USN_REASON_FILE_CREATE:
                return "File or directory created";
            case USN_REASON_FILE_DELETE:
                return "File or directory deleted";
            case USN_REASON_CLOSE:
                return "File or directory closed";
            case USN_REASON_RENAME_NEW_NAME:
                return "File or directory renamed, entry contains new name";
            case USN_REASON_RENAME_OLD_NAME:
                return "File or directory renamed, entry contains old name";
            case USN_REASON_BASIC_INFO_CHANGE:
                return "Basic info changed";
            default:
                return "No text value for mask";
        }
    }
    @Override
    public String toString() {
        return "Filename:" + fileName + " SrcInfo:0x" + Long.toHexString(SourceInfo) + " Reason:0x" + Long.toHexString(Reason) + " attrib:0x" + Long.toHexString(attrib) + " FRN:0x" + Long.toHexString(FRN) + " parentFRN:0x" + Long.toHexString(parentFRN) + " USN:0x" + Long.toHexString(USN);
    }

}
