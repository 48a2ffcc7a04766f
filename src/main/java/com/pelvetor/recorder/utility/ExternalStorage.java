/*
 * Lists root paths of mounted external storage volumes, derived from the app's external cache
 * directories. Entry 0 of those directories is primary storage and any later entries are secondary
 * volumes. Each accepted directory is climbed by getRootOfInnerSdCardFolder to the top of its
 * volume.
 */
package com.pelvetor.recorder.utility;

import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.EnvironmentCompat;

import com.pelvetor.recorder.App;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExternalStorage {

    public static List<String> getSdCardPaths(final boolean includePrimaryExternalStorage) {
        final File[] externalCacheDirs = ContextCompat.getExternalCacheDirs(App.get());
        if (externalCacheDirs == null || externalCacheDirs.length == 0) {
            return new ArrayList<>();
        }
        // A single directory must be mounted and, unless primary storage is wanted, must not be
        // emulated, so a lone non-emulated primary volume is still reported.
        if (externalCacheDirs.length == 1) {
            if (externalCacheDirs[0] == null) {
                return new ArrayList<>();
            }
            final String storageState = EnvironmentCompat.getStorageState(externalCacheDirs[0]);
            if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
                return new ArrayList<>();
            }
            if (!includePrimaryExternalStorage && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Environment.isExternalStorageEmulated())) {
                return new ArrayList<>();
            }
        }
        List<String> result = new ArrayList<>();
        // Primary storage is added when requested, or when it is the only directory and has passed
        // the checks above.
        if (includePrimaryExternalStorage || externalCacheDirs.length == 1) {
            String rootOfInnerSdCardFolder = getRootOfInnerSdCardFolder(externalCacheDirs[0]);
            if (rootOfInnerSdCardFolder != null) {
                result.add(rootOfInnerSdCardFolder);
            }
        }
        // Secondary volumes are added only when mounted, and null entries are skipped.
        for (int i = 1; i < externalCacheDirs.length; ++i) {
            final File file = externalCacheDirs[i];
            if (file == null) {
                continue;
            }
            final String storageState = EnvironmentCompat.getStorageState(file);
            if (Environment.MEDIA_MOUNTED.equals(storageState)) {
                String rootOfInnerSdCardFolder = getRootOfInnerSdCardFolder(externalCacheDirs[i]);
                if (rootOfInnerSdCardFolder != null) {
                    result.add(rootOfInnerSdCardFolder);
                }
            }
        }
        return result;
    }

    private static String getRootOfInnerSdCardFolder(File file) {
        if (file == null) {
            return null;
        }
        final long totalSpace = file.getTotalSpace();
        // Climbs while the parent reports the same total space, so the result is the highest
        // directory on the same volume. For example, a cache directory on a card climbs until it
        // reaches the parent of the card root, whose total space differs, and then returns the
        // card root. If the climb reaches the filesystem root, that root is returned.
        while (true) {
            final File parentFile = file.getParentFile();
            if (parentFile == null || parentFile.getTotalSpace() != totalSpace) {
                return file.getAbsolutePath();
            }
            file = parentFile;
        }
    }
}
