/*
 * Wraps Win32 volume-management calls made through JNA: listing volumes, drive letters, mount
 * points and volume path names; querying drive type and file system; mapping a volume to physical
 * disk numbers; reading reparse point data; and enabling the backup privilege. Each public method
 * uses the Kernel.INSTANCE binding and passes buffers it allocates itself to a native function. It
 * turns error codes read from GetLastError into the package's exceptions and releases any handle
 * it opened in a finally block. Two static helpers turn the null-terminated char buffers and
 * double-null-terminated lists that the API fills into Java strings. The class keeps no fields, so
 * the only state its methods change is the process token altered by acquireBackupPrivilege.
 */
package com.jalvelio.disk.win32;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.nio.file.AccessDeniedException;
import java.util.ArrayList;
import java.util.List;

class Win32VolumeApi {

    public DriveType getDriveType(String volumeName) {
        Kernel kernel = Kernel.INSTANCE;
        int result =  kernel.GetDriveType(volumeName);

        switch (result) {
            case WinBase.DRIVE_REMOVABLE:
                return DriveType.Removable;
            case WinBase.DRIVE_FIXED:
                return DriveType.Fixed;
            case WinBase.DRIVE_REMOTE:
                return DriveType.Remote;
            case WinBase.DRIVE_CDROM:
                // CD-ROM drives are reported as Removable, the same as DRIVE_REMOVABLE;
                // DRIVE_UNKNOWN, DRIVE_NO_ROOT_DIR and any other code fall to Unknown.
                return DriveType.Removable;
            case WinBase.DRIVE_RAMDISK:
                return DriveType.RamDisk;
            default:
                return DriveType.Unknown;
        }
    }

    /**
     * Reads up to the first null char, or to the end of the array if there is none. For example,
     * {'a','b',0,'c'} gives "ab", an array whose first char is 0 gives "", and a null array gives
     * null.
     */
    static String convertNullTerminatedCharArrayToString(char[] charArray) {
        if (charArray == null)
            return null;

        int length = 0;
        while (length < charArray.length && charArray[length] != 0)
            length++;

        return new String(charArray, 0, length);
    }

    /**
     * Passing a null volume-name buffer of size 0 skips reading the volume label. The serial
     * number, maximum component length and flags are required out-parameters, but only the file
     * system name is returned.
     */
    public String getFileSystemName(String volumeName) throws UnknownFileSystemException, VolumeNotReadyException, UnhandledVolumeApiException {
        Kernel kernel = Kernel.INSTANCE;

        IntByReference volumeSerialNumber = new IntByReference();
        IntByReference maximumComponentLength = new IntByReference();
        IntByReference fileSystemFlags = new IntByReference();
        // One char more than MAX_PATH, so the name fits with its terminating null.
        char[] fileSystemName = new char[WinDef.MAX_PATH + 1];

        if (!kernel.GetVolumeInformation(volumeName, null, 0, volumeSerialNumber, maximumComponentLength, fileSystemFlags, fileSystemName, fileSystemName.length)) {
            int error = kernel.GetLastError();
            // ERROR_NOT_READY is reported when the device holds no media.
            // ERROR_UNRECOGNIZED_VOLUME means no installed file system recognised the volume. Each
            // gets its own exception so callers can skip such volumes, and every other code
            // becomes UnhandledVolumeApiException.
            if (error == WinError.ERROR_NOT_READY)
                throw new VolumeNotReadyException();
            else if (error == WinError.ERROR_UNRECOGNIZED_VOLUME)
                throw new UnknownFileSystemException();

            throw new UnhandledVolumeApiException("GetVolumeInformation", error);
        }

        return convertNullTerminatedCharArrayToString(fileSystemName);
    }

    private static final int IOCTL_VOLUME_GET_VOLUME_DISK_EXTENTS = 0x00560000;
    /**
     * VOLUME_DISK_EXTENTS is a DWORD extent count padded to 8 bytes, then an array of 24-byte
     * DISK_EXTENT entries. Each entry holds a DWORD disk number padded to 8, then two 8-byte
     * values. One extent gives 8 + 24 = 32 bytes.
     */
    private static final int VOLUME_DISK_EXTENTS_STRUCTURE_SIZE = 32;
    private static final int VOLUME_DISK_EXTENTS_EXTENTS_FIELD_OFFSET = 8;
    private static final int DISK_EXTENT_STRUCTURE_SIZE = 24;

    public int[] getPhysicalDrives(String volumeName) throws UnhandledVolumeApiException, AccessDeniedException {
        Kernel kernel = Kernel.INSTANCE;

        // Drops the trailing character, the backslash that names from FindFirstVolume end with.
        // CreateFile opens the volume device itself only when that backslash is absent.
        String fileName = volumeName.substring(0, volumeName.length() - 1);

        // Open a handle to the logical drive with read access and sharing for read and write
        WinNT.HANDLE logicalVolumeHandle = kernel.CreateFile(fileName, WinNT.GENERIC_READ, WinNT.FILE_SHARE_READ | WinNT.FILE_SHARE_WRITE,
                                                             null, WinNT.OPEN_EXISTING, 0, null);

        // CreateFile signals failure with INVALID_HANDLE_VALUE, not null. Access denied is raised
        // as AccessDeniedException so callers can tell a missing-rights failure from other errors.
        if (Kernel.INVALID_HANDLE_VALUE.equals(logicalVolumeHandle)) {
            int error = kernel.GetLastError();
            if (error == WinError.ERROR_ACCESS_DENIED)
                throw new AccessDeniedException(fileName);

            throw new UnhandledVolumeApiException("CreateFile", error);
        }

        try {
            // Allocate memory for the volume disk extent structure
            Memory volumeDiskExtents = new Memory(VOLUME_DISK_EXTENTS_STRUCTURE_SIZE);
            if (!volumeDiskExtents.valid())
                throw new OutOfMemoryError("Failed to allocate memory for volume disk extents");

            // Zeroes the buffer so the extent count and first disk number start at 0 rather than
            // arbitrary native memory.
            volumeDiskExtents.clear();

            IntByReference bytesReturned = new IntByReference(0);

            // Get the disk extent structure
            if (!kernel.DeviceIoControl(logicalVolumeHandle, IOCTL_VOLUME_GET_VOLUME_DISK_EXTENTS, Pointer.NULL, 0, volumeDiskExtents, (int) volumeDiskExtents.size(), bytesReturned, Pointer.NULL)) {
                // ERROR_MORE_DATA means the one-extent buffer was too small. The driver still
                // writes NumberOfDiskExtents at offset 0, and that count sizes the second call.
                // For example, 3 extents need 8 + 24 * 3 = 80 bytes.
                int error = kernel.GetLastError();

                // A structure for a single extent is part of the disk extent structure. If the requested volume consists of more than one extent then
                // not all will fit into the allocated structure. In this case we need to gather information about how many extents there are and reallocate
                // the memory with sufficient size for all extents.
                if (error != WinError.ERROR_MORE_DATA)
                    throw new UnhandledVolumeApiException("DeviceIoControl(IOCTL_VOLUME_GET_VOLUME_DISK_EXTENTS)", error);

                // Get number of extents
                int numberOfDiskExtents = volumeDiskExtents.getInt(0);
                // Reallocate memory to fit disk extent structure including all disk extents
                volumeDiskExtents = new Memory( VOLUME_DISK_EXTENTS_EXTENTS_FIELD_OFFSET + DISK_EXTENT_STRUCTURE_SIZE * numberOfDiskExtents);

                // Get all disk extents
                if (!kernel.DeviceIoControl(logicalVolumeHandle, IOCTL_VOLUME_GET_VOLUME_DISK_EXTENTS, Pointer.NULL, 0, volumeDiskExtents, (int) volumeDiskExtents.size(), bytesReturned, Pointer.NULL)) {
                    throw new UnhandledVolumeApiException("DeviceIoControl(IOCTL_VOLUME_GET_VOLUME_DISK_EXTENTS)", kernel.GetLastError());
                }

                // Return all physical drive numbers of all extents
                int[] physicalDrives = new int[numberOfDiskExtents];
                // Disk number of extent i sits at 8 + i * 24. With 3 extents the offsets are 8, 32
                // and 56.
                for (int i = 0; i < numberOfDiskExtents; i++)
                    physicalDrives[i] = volumeDiskExtents.getInt(VOLUME_DISK_EXTENTS_EXTENTS_FIELD_OFFSET + i * DISK_EXTENT_STRUCTURE_SIZE);

                return physicalDrives;
            }

            // Return the physical drive number of the only extent
            int[] physicalDrives = new int[1];
            // The first call succeeded, so the volume has exactly one extent, and its disk number
            // is at offset 8.
            physicalDrives[0] = volumeDiskExtents.getInt(VOLUME_DISK_EXTENTS_EXTENTS_FIELD_OFFSET);

            return physicalDrives;
        }
        finally {
            // Runs on every path, including the exceptions above, so the volume handle is always
            // released.
            kernel.CloseHandle(logicalVolumeHandle);
        }
    }

    public String[] getVolumeNames() throws UnhandledVolumeApiException {
        Kernel kernel = Kernel.INSTANCE;

        // The same buffer is reused for each call, and convertNullTerminatedCharArrayToString
        // copies the name out before the next call overwrites it.
        char[] volumeName = new char[WinDef.MAX_PATH];

        WinNT.HANDLE findHandle = kernel.FindFirstVolume(volumeName, volumeName.length);
        if (Kernel.INVALID_HANDLE_VALUE.equals(findHandle)) {
            int error = kernel.GetLastError();
            // ERROR_NO_MORE_FILES from the first call means the system reports no volumes, which
            // gives an empty array, not an error.
            if (error == WinError.ERROR_NO_MORE_FILES)
                return new String[0];
            else
                throw new UnhandledVolumeApiException("FindFirstVolume", error);
        }

        List<String> volumeNames = new ArrayList<>();
        // FindFirstVolume already returned one name, so it is stored before the loop asks for the
        // next.
        volumeNames.add(convertNullTerminatedCharArrayToString(volumeName));

        try {
            while (true) {
                // The loop ends only on ERROR_NO_MORE_FILES; any other failure throws, and the
                // finally block still closes the search handle.
                boolean result = kernel.FindNextVolume(findHandle, volumeName, volumeName.length);
                if (result) {
                    volumeNames.add(convertNullTerminatedCharArrayToString(volumeName));
                } else
                {
                    int error = kernel.GetLastError();
                    if (error == WinError.ERROR_NO_MORE_FILES)
                        break;
                    else
                        throw new UnhandledVolumeApiException("FindNextVolume", error);
                }
            }
        }
        finally {
            kernel.FindVolumeClose(findHandle);
        }

        return volumeNames.toArray(new String[volumeNames.size()]);
    }

    /**
     * Splits a Win32 multi-string, a run of null-terminated strings ended by an extra null. For
     * example, "C:\\0D:\\0\0" gives ["C:\", "D:\"], and a list whose first char is null gives an
     * empty array.
     */
    static String[] convertNullTerminatedCharArrayListToStringArray(char[] charArrayList) {
        if (charArrayList == null)
            return null;

        if (charArrayList[0] == 0)
            return new String[0];

        List<String> stringList = new ArrayList<>();
        int start = 0;

        // Scanning starts at index 1 and steps past the first char of each next string, so every
        // entry is taken to be at least one char long.
        for (int i = 1; i < charArrayList.length; i++) {
            if (charArrayList[i] == 0) {
                stringList.add(new String(charArrayList, start, i - start));

                start = i + 1;
                i++; // Move to the start of the next string

                // If there are two null characters to end the list, exit early.
                if (i + 1 < charArrayList.length && charArrayList[start] == 0 && charArrayList[i] == 0) {
                    // After a terminator, start and i both point at the next string's first char.
                    // If that char is also null, the list has ended. If the buffer ends before
                    // that check can run, the for loop stops at the array end.
                    break;
                }
            }
        }

        return stringList.toArray(new String[stringList.size()]);
    }

    /**
     * Returns every drive letter and folder path the volume is mounted at. A volume with no mount
     * paths gets back a list that starts with null, which becomes an empty array.
     */
    public String[] getVolumePathNames(String volumeName) throws UnhandledVolumeApiException {
        Kernel kernel = Kernel.INSTANCE;

        char[] volumePathNames = new char[WinDef.MAX_PATH + 1];
        IntByReference returnLength = new IntByReference();

        if (!kernel.GetVolumePathNamesForVolumeName(volumeName, volumePathNames, volumePathNames.length, returnLength)) {
            int error = kernel.GetLastError();
            if (error == WinError.ERROR_MORE_DATA) {
                // On ERROR_MORE_DATA, returnLength holds the required size in chars, so the second
                // call gets a buffer of exactly that size.
                volumePathNames = new char[returnLength.getValue()];
                if (!kernel.GetVolumePathNamesForVolumeName(volumeName, volumePathNames, volumePathNames.length, returnLength))
                    throw new UnhandledVolumeApiException("FindNextVolume", kernel.GetLastError());
            }
            else
                throw new UnhandledVolumeApiException("GetVolumePathNamesForVolumeName", error);
        }

        return convertNullTerminatedCharArrayListToStringArray(volumePathNames);
    }

    /**
     * Lists folders on the given volume where other volumes are mounted. An empty result is
     * ERROR_NO_MORE_FILES from the first call, handled like in getVolumeNames.
     */
    public String[] getVolumeMountPoints(String volumeName) throws UnhandledVolumeApiException {
        Kernel kernel = Kernel.INSTANCE;

        char[] volumeMountPoint = new char[WinDef.MAX_PATH];

        WinNT.HANDLE findHandle = kernel.FindFirstVolumeMountPoint(volumeName, volumeMountPoint, volumeMountPoint.length);
        if (Kernel.INVALID_HANDLE_VALUE.equals(findHandle)) {
            int error = kernel.GetLastError();
            if (error == WinError.ERROR_NO_MORE_FILES)
                return new String[0];
            else
                throw new UnhandledVolumeApiException("FindFirstVolumeMountPoint", error);
        }

        List<String> mountPoints = new ArrayList<>();
        mountPoints.add(convertNullTerminatedCharArrayToString(volumeMountPoint));

        try {
            while (true) {
                boolean result = kernel.FindNextVolumeMountPoint(findHandle, volumeMountPoint, volumeMountPoint.length);
                if (result) {
                    mountPoints.add(convertNullTerminatedCharArrayToString(volumeMountPoint));
                } else
                {
                    int error = kernel.GetLastError();
                    if (error == WinError.ERROR_NO_MORE_FILES)
                        break;
                    else
                        throw new UnhandledVolumeApiException("FindNextVolumeMountPoint", error);
                }
            }
        }
        finally {
            // Mount-point searches need their own close function; the volume-search close is not
            // used for this handle.
            kernel.FindVolumeMountPointClose(findHandle);
        }

        return mountPoints.toArray(new String[mountPoints.size()]);
    }

    public String[] getLogicalDrives() throws UnhandledVolumeApiException {
        Kernel kernel = Kernel.INSTANCE;
        // Each drive string such as "C:\" takes 4 chars with its null, times 26 letters, plus the
        // final list null: 105 chars.
        char[] logicalDrives = new char[4 * 26 + 1];

        // If the buffer is too small, the call returns the required size and the call is repeated with a larger buffer
        int size = kernel.GetLogicalDriveStrings(logicalDrives.length, logicalDrives);
        // A return of 0 is the only failure signal from GetLogicalDriveStrings.
        if (size == 0) {
            int error = kernel.GetLastError();
            throw new UnhandledVolumeApiException("GetLogicalDriveStrings", error);
        }
        else if (size > logicalDrives.length) {
            // A return larger than the buffer is the required size, so the call is repeated with
            // one extra char.
            logicalDrives = new char[size + 1];
            size = kernel.GetLogicalDriveStrings(logicalDrives.length, logicalDrives);
            // The second call fails if it returns 0 or still asks for more, for example when a
            // drive was added between the two calls.
            if (size == 0 || size > logicalDrives.length) {
                int error = kernel.GetLastError();
                throw new UnhandledVolumeApiException("GetLogicalDrives", error);
            }
        }

        return convertNullTerminatedCharArrayListToStringArray(logicalDrives);
    }

    private static final int FSCTL_GET_REPARSE_POINT = 0x000900A8;

    /**
     * 16 KB is the largest reparse data buffer the file system returns, so a single call always
     * fits.
     */
    private static final int MAXIMUM_REPARSE_DATA_BUFFER_SIZE = 16 * 1024;

    public ReparseData getReparseData(String path) throws UnhandledVolumeApiException {
        Kernel kernel = Kernel.INSTANCE;

        // FILE_FLAG_OPEN_REPARSE_POINT opens the link itself rather than its target, and
        // FILE_FLAG_BACKUP_SEMANTICS is required to open a directory handle.
        WinNT.HANDLE volumeHandle = kernel.CreateFile(path, WinNT.GENERIC_READ, WinNT.FILE_SHARE_READ | WinNT.FILE_SHARE_WRITE, null, WinNT.OPEN_EXISTING, WinNT.FILE_FLAG_OPEN_REPARSE_POINT | WinNT.FILE_FLAG_BACKUP_SEMANTICS, null);

        if (Kernel.INVALID_HANDLE_VALUE.equals(volumeHandle)) {
            int error = kernel.GetLastError();
            throw new UnhandledVolumeApiException("CreateFile", error);
        }

        try {
            Memory buffer = new Memory(MAXIMUM_REPARSE_DATA_BUFFER_SIZE);
            if (!buffer.valid())
                throw new OutOfMemoryError("Failed to allocate memory for reparse data buffer");

            buffer.clear();

            IntByReference bytesReturned = new IntByReference(0);

            if (!kernel.DeviceIoControl(volumeHandle, FSCTL_GET_REPARSE_POINT, Pointer.NULL, 0, buffer, (int) buffer.size(), bytesReturned, Pointer.NULL)) {
                int error = kernel.GetLastError();
                throw new UnhandledVolumeApiException("DeviceIoControl(FSCTL_SET_REPARSE_POINT)", error);
            }

            // Header layout: a 4-byte tag at 0, a 2-byte data length at 4 and 2 reserved bytes at
            // 6.
            int reparseTag = buffer.getInt(0);
            int reparseDataLength = buffer.getShort(4);
            int reserved = buffer.getShort(6);

            // we have non-MS reparse point (highest tag bit not set), which carries a GUID
            if ((reparseTag & 0x80000000) == 0) {
                // Non-Microsoft layout: a 16-byte GUID at offset 8, then the data from offset 24.
                byte[] reparseGUID = buffer.getByteArray(8, 16);
                byte[] dataBuffer = buffer.getByteArray(24, reparseDataLength);

                return new ReparseData(reparseTag, reserved, reparseGUID, new GenericReparseInfo(dataBuffer));
            }

            ReparseInfo reparseInfo;
            // Microsoft tags have no GUID, so their data starts at offset 8; this copy is used
            // only for tags other than mount point and symlink.
            byte[] dataBuffer = buffer.getByteArray(8, reparseDataLength);

            if (reparseTag == WinNT.IO_REPARSE_TAG_MOUNT_POINT)
            {
                // mounted point / directory
                short SubstituteNameOffset = buffer.getShort(8);
                // Offsets and lengths are in bytes, measured from the start of PathBuffer at
                // offset 16. Halving a length gives UTF-16 chars, so a substitute name of length
                // 24 at offset 0 reads 12 chars from byte 16.
                short SubstituteNameLength = buffer.getShort(10);
                short PrintNameOffset = buffer.getShort(12);
                short PrintNameLength = buffer.getShort(14);
                String substituteName = new String(buffer.getCharArray(16 + SubstituteNameOffset, SubstituteNameLength / 2));
                String printName = new String(buffer.getCharArray(16 + PrintNameOffset, PrintNameLength / 2));

                reparseInfo = new MountPointReparseInfo(SubstituteNameOffset, SubstituteNameLength, PrintNameOffset, PrintNameLength, substituteName, printName);
            }
            else if (reparseTag == WinNT.IO_REPARSE_TAG_SYMLINK) 
            {
                // symbolic link / file
                short SubstituteNameOffset = buffer.getShort(8);
                short SubstituteNameLength = buffer.getShort(10);
                short PrintNameOffset = buffer.getShort(12);
                short PrintNameLength = buffer.getShort(14);
                // Symlink data has an extra 4-byte Flags field at 16, so PathBuffer starts at 20
                // instead of 16. A print name at offset 26 is read from byte 46.
                int flags = buffer.getInt(16);
                String substituteName = new String(buffer.getCharArray(20 + SubstituteNameOffset, SubstituteNameLength / 2));
                String printName = new String(buffer.getCharArray(20 + PrintNameOffset, PrintNameLength / 2));

                reparseInfo = new SymbolicLinkReparseInfo(SubstituteNameOffset, SubstituteNameLength, PrintNameOffset, PrintNameLength, flags, substituteName, printName);
            }
            else {
                // not a mount point / directory or file
                reparseInfo = new GenericReparseInfo(dataBuffer);
            }

            // MS reparse points carry no GUID
            return new ReparseData(reparseTag, reserved, null, reparseInfo);
        }
        finally {
            kernel.CloseHandle(volumeHandle);
        }

    }

    /**
     * Enables SeBackupPrivilege on the current process token. This affects later CreateFile calls
     * in the process that pass FILE_FLAG_BACKUP_SEMANTICS, as getReparseData does.
     */
    public void acquireBackupPrivilege() throws UnhandledVolumeApiException {
        Advapi32 advapi = Advapi32.INSTANCE;
        Kernel kernel = Kernel.INSTANCE;

        WinNT.HANDLEByReference hToken = new WinNT.HANDLEByReference();

        // Open the process token with the required access rights
        if (!advapi.OpenProcessToken(kernel.GetCurrentProcess(), WinNT.TOKEN_ADJUST_PRIVILEGES, hToken)) {
            throw new UnhandledVolumeApiException("OpenProcessToken", kernel.GetLastError());
        }

        try {
            // A TOKEN_PRIVILEGES with room for one entry; its LUID and attributes start empty and
            // are filled in below.
            WinNT.TOKEN_PRIVILEGES tp = new WinNT.TOKEN_PRIVILEGES(1);
            tp.Privileges[0] = new WinNT.LUID_AND_ATTRIBUTES(new WinNT.LUID(), new WinDef.DWORD());

            // Look up the privilege value
            if (!advapi.LookupPrivilegeValue(null, WinNT.SE_BACKUP_NAME, tp.Privileges[0].Luid)) {
                // The null system name looks the privilege up on the local machine, writing its
                // LUID into the entry.
                throw new UnhandledVolumeApiException("LookupPrivilegeValue", kernel.GetLastError());
            }

            // Enable the backup privilege
            tp.Privileges[0].Attributes.setValue(WinNT.SE_PRIVILEGE_ENABLED);

            // Adjust the token privileges to enable backup privilege
            if (!advapi.AdjustTokenPrivileges(hToken.getValue(), false, tp, tp.size(), null, null)) {
                // The false argument keeps other privileges as they are, and the null
                // out-arguments skip returning the previous state. The finally block closes the
                // token whether this succeeds or throws.
                throw new UnhandledVolumeApiException("AdjustTokenPrivileges", kernel.GetLastError());
            }
        }
        finally {
            // Close the process token handle
            kernel.CloseHandle(hToken.getValue());
        }
    }
}
