package com.jalvelio.disk.osx;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.disk.unix.UnixMountInfo;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.PointerByReference;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Helper class to retrieves mount points from a *nix system.
 */
class MountPoints {
    private static final Charset charset = Charset.forName("UTF-8");

    public interface CLib extends Library {

        CLib INSTANCE = Native.loadLibrary("c", CLib.class);

        /** Wraps getmntinfo call */
        int getmntinfo(PointerByReference mountBuffer, int flags);
    }

    /** Converts a zero-terminated buffer to a string */
    private static String convertZeroTerminatedString(byte[] zeroTermString) {
        // Stops at the first zero byte, or uses the whole array if there is none. For
        // {'a','b',0,'c'} the result is "ab".
        int i;
        for (i = 0; i < zeroTermString.length; i++) {
            if (zeroTermString[i] == 0) {
                break;
            }
        }

        return new String(zeroTermString, 0, i, charset);
    }

    /**
     * Retrieves all mount points.
     * @return A list of mount points
     */
    public static Iterable<UnixMountInfo> getMountPoints() {
        ArrayList<UnixMountInfo> result = new ArrayList<UnixMountInfo>();
        PointerByReference statfsArrayRef = new PointerByReference();
        // Flags are passed as 0. The returned count is the number of StatFS records the pointer
        // refers to.
        int count = CLib.INSTANCE.getmntinfo(statfsArrayRef, 0);
        // toArray maps count consecutive StatFS-sized records starting at the pointer, so the Java
        // field layout must match the native record.
        StatFS[] statfsArray = (StatFS[]) new StatFS(statfsArrayRef.getValue()).toArray(count);

        for (int i=0; i<count; i++) {
            StatFS statFS = statfsArray[i];
            // The list holds only Java strings copied out here, not references into the native
            // buffer.
            result.add(new UnixMountInfo(convertZeroTerminatedString(statFS.f_mntfromname),
                                         convertZeroTerminatedString(statFS.f_mntonname),
                                         convertZeroTerminatedString(statFS.f_fstypename)));
        }

        return result;
    }

    /**
     * Retrieves all mount points that match a given pattern generated from the 'from' field. The 'to' filed is interpreted as mount path.
     * @param mountFromPattern The pattern to match the 'from' field against
     * @return An iterable collection of mount paths
     */
    public static Iterable<TreePath> getMountPointPaths(final TreePathFactory treePathFactory, final Pattern mountFromPattern) {
        // Both views are lazy. Filtering and parsing rerun on every iteration, over the list read
        // once here.
        Iterable<UnixMountInfo> filteredMountPoints = Iterables.filter(getMountPoints(), new Predicate<UnixMountInfo>() {
            @Override
            public boolean apply(@Nullable UnixMountInfo input) {
                if (input == null) {
                    return false;
                }
                return mountFromPattern.matcher(input.from).find();
            }
        });

        return Iterables.transform(filteredMountPoints, new Function<UnixMountInfo, TreePath>() {
            @Override
            @Nullable
            public TreePath apply(@Nullable UnixMountInfo input) {
                if (input == null) {
                    return null;
                }
                return treePathFactory.parse(input.to);
            }
        });

    }


}
