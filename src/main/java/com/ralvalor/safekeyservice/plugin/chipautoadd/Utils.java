/*
 * Two static helpers that share no state: unzip copies each archive entry to disk, and getAllFiles
 * walks a directory tree into a fresh list.
 */
package com.ralvalor.safekeyservice.plugin.chipautoadd;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

/**
 * File helpers for ForInject: unpacks a jar into a scratch dir and lists the files to scan.
 */
public class Utils {

    /**
     * Unpacks every entry of the zip or jar at zipPath under destDir, keeping the entry paths.
     */
    public static void unzip(String zipPath, String destDir) {
        // try-with-resources closes the archive even when copying an entry fails partway.
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // The entry name is joined to destDir as it stands, so an entry a/B.class lands at
                // destDir/a/B.class.
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                try (InputStream in = zipFile.getInputStream(entry)) {
                    // copyInputStreamToFile creates missing parent dirs, so a file entry is
                    // written even when its directory entry is absent or comes later.
                    FileUtils.copyInputStreamToFile(in, file);
                }
            }
        } catch (IOException e) {
            // A failure is only printed and never rethrown, and the entries copied before it stay
            // under destDir.
            e.printStackTrace();
        }
    }

    /**
     * Every file under dir, at any depth; directories themselves are left out.
     */
    public static List<File> getAllFiles(File dir) {
        // A null extension filter matches every file, and true makes the walk recursive; the copy
        // gives callers a list they can change.
        return new ArrayList<>(FileUtils.listFiles(dir, null, true));
    }
}
