package com.jalvelio.disk.osx;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/** Contains the result of a getmntinfo call. */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
        value = {"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD","URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD","UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"},
        justification = "Unused fields required by API call")

public class StatFS extends Structure {

    public short   f_otype; /* type of file system */
    public short   f_oflags; /* copy of mount exported flags */
    public long   f_bsize; /* file system block size */
    public long   f_iosize; /* optimal file system block size */
    public long   f_blocks; /* total data blocks in file system */
    public long   f_bfree; /* free block in fs */
    public long   f_bavail; /* free blocks avail to non-superuser */
    public long   f_files; /* total file nodes in file system */
    public long   f_ffree; /* free file nodes in fs */
    public long   f_fsid; /* file system id */
    public int    f_owner; /* user that mounted the file system */
    public short  f_reserved1; /* reserved for future use */
    public short  f_type; /* type of file system reserved */
    public long   f_flags; /* copy of mount flags reserved */
    public long[] f_reserved2 = new long[2]; /* reserved for future use */
    // Array lengths are part of the layout. Changing one alters the structure size that toArray
    // steps by, which misreads every record after the first.
    public byte[] f_fstypename = new byte[15];
    public byte[] f_mntonname = new byte[90]; /* directory on which mounted */
    public byte[] f_mntfromname = new byte[90]; /* mounted file system */
    public byte   f_reserved3; /* reserved for future use */
    public long[] f_reserved4 = new long[4]; /* reserved for future use */

    public StatFS() {
        super();
    }

    public StatFS(Pointer p) {
        super(p);
        // Fills the fields from native memory during construction.
        read();
    }

    // JNA lays out fields in exactly this order, so the list must name every field and follow the
    // native record. Moving one shifts the offsets of all later fields.
    @Override protected List getFieldOrder() {
        return Arrays.asList(
            "f_otype","f_oflags","f_bsize","f_iosize","f_blocks","f_bfree","f_bavail","f_files","f_ffree","f_fsid","f_owner",
            "f_reserved1","f_type","f_flags","f_reserved2","f_fstypename","f_mntonname","f_mntfromname","f_reserved3","f_reserved4"
        );
    }
}
