/*
 * Copies directory trees and single files, deletes trees and extracts ZIP streams into a
 * directory. copyDirectory and copyFileOrDirectory call each other to walk a tree, and each file
 * ends up in copyFileChannel, which reads through the content resolver from API level 29. I/O
 * failures in copyFileChannel and unzip are logged through InstaxUtil and swallowed, so callers
 * get no result or exception telling them a copy or extraction failed. The delete methods report
 * success as a boolean instead.
 */
package app.editor;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class FileUtils {
    private static final String LOG_TAG = "FileUtils";

    /**
     * mkdir creates only the last path element, so the target's parent must already exist; entries
     * named '.' or '..' are skipped so the walk cannot climb back up.
     */
    public static void copyDirectory(Context context, File sourceLocation, File targetLocation) {
        if (sourceLocation.isFile()) {
            FileUtils.copyFileOrDirectory(context, sourceLocation, targetLocation);
            return;
        }
        if (!targetLocation.exists()) {
            targetLocation.mkdir();
        }
        for (File file : sourceLocation.listFiles()) {
            String file_name = file.getName();
            if (file_name.equals(".") || file_name.equals("..")) continue;
            File targetFile = new File(targetLocation.getPath() + "/" + file.getName());
            if (file.isDirectory()) {
                FileUtils.copyDirectory(context, file, targetFile);
                continue;
            }
            FileUtils.copyFileOrDirectory(context, file, targetFile);
        }
    }

    public static void copyFileOrDirectory(Context context, File source, File dest) {
        if (source.isDirectory()) {
            FileUtils.copyDirectory(context, source, dest);
        } else {
            FileUtils.copyFileChannel(context, source.getPath(), dest.getPath());
        }
    }

    /**
     * Transfers the source's full size from position 0; FileOutputStream creates the destination
     * or truncates an existing one.
     */
    static void copyFileChannel(Context context, String sourceFile, String destFile) {
        FileChannel source = null;
        FileChannel destination = null;
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            // The path is first resolved to a media URI, falling back to a file URI when none is
            // found, and the descriptor is opened read-only.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentResolver contentResolver = context.getContentResolver();
                Uri uri = InstaxUtil.findMediaUriByPath(sourceFile);
                parcelFileDescriptor = contentResolver.openFileDescriptor(uri != null ? uri : Uri.fromFile(new File(sourceFile)), "r", null);
                source = new FileInputStream(parcelFileDescriptor.getFileDescriptor()).getChannel();
            } else {
                source = new FileInputStream(sourceFile).getChannel();
            }
            destination = new FileOutputStream(destFile).getChannel();
            try {
                source.transferTo(0L, source.size(), destination);
            }
            finally {
                source.close();
                destination.close();
            }
        }
        catch (Exception ex) {
            InstaxUtil.logMessage(LOG_TAG, "ファイルコピー中に例外発生", ex, true);
            ex.printStackTrace();
        }
        finally {
            try {
                if (source != null) {
                    source.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (destination != null) {
                    destination.close();
                }
            }
            catch (IOException destError) {
                destError.printStackTrace();
            }
            try {
                if (parcelFileDescriptor != null) {
                    parcelFileDescriptor.close();
                }
            }
            catch (IOException pfdError) {
                pfdError.printStackTrace();
            }
        }
    }

    /**
     * Children are deleted depth-first so a directory is empty before its own delete; the first
     * failing child stops the walk with false and leaves the remaining entries. A missing path
     * returns false.
     */
    public static boolean deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory()) {
                for (String child : fileOrDirectory.list()) {
                    if (FileUtils.deleteRecursively(new File(fileOrDirectory, child))) continue;
                    return false;
                }
            }
            return fileOrDirectory.delete();
        }
        return false;
    }

    /**
     * Empties a directory but keeps it; returns false when the path is missing, is not a
     * directory, or a child could not be deleted.
     */
    public static boolean deleteChildren(File fileOrDirectory) {
        if (fileOrDirectory.exists() && fileOrDirectory.isDirectory()) {
            for (String child : fileOrDirectory.list()) {
                if (FileUtils.deleteRecursively(new File(fileOrDirectory, child))) continue;
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Both streams are closed at the end, including the caller's fin. An I/O error ends the whole
     * extraction, and files already written stay in place.
     */
    public static void unzip(InputStream fin, File oFile) {
        ZipInputStream zin = new ZipInputStream(fin);
        try {
            while (true) {
                ZipEntry ze;
                File oEntry;
                String fileName;
                if ((ze = zin.getNextEntry()) == null) break;
                // Backslash separators in entry names become the platform separator so those paths
                // nest as directories.
                fileName = ze.getName().replace('\\', File.separatorChar);
                oEntry = new File(oFile, fileName);
                // skip entries that would land outside the target directory
                String targetPath = oFile.getCanonicalPath();
                String entryPath = oEntry.getCanonicalPath();
                // Appending the separator stops a sibling such as out2 from passing the prefix
                // test for out, while the target directory itself is allowed.
                if (!entryPath.equals(targetPath) && !entryPath.startsWith(targetPath + File.separator)) {
                    continue;
                }
                if (ze.isDirectory()) {
                    oEntry.mkdirs();
                    continue;
                }
                if (!oEntry.getParentFile().exists()) {
                    oEntry.getParentFile().mkdirs();
                }
                // Passing false overwrites an existing file instead of appending to it.
                FileOutputStream out = new FileOutputStream(oEntry.getAbsolutePath(), false);
                try {
                    int bytes_read = -1;
                    byte[] buffer = new byte[1024];
                    // read returns -1 at the end of the current entry, not the whole archive, so
                    // this loop copies one entry.
                    while ((bytes_read = zin.read(buffer, 0, 1024)) > -1) {
                        out.write(buffer, 0, bytes_read);
                    }
                }
                finally {
                    out.close();
                }
                zin.closeEntry();
            }
        }
        catch (FileNotFoundException fnfe) {
            InstaxUtil.logMessage(LOG_TAG, "コピー中に例外発生", fnfe, true);
        }
        catch (IOException ioe) {
            InstaxUtil.logMessage(LOG_TAG, "コピー中に例外発生", ioe, true);
        }
        finally {
            try {
                zin.close();
                fin.close();
            }
            catch (IOException e) {
                InstaxUtil.logMessage(LOG_TAG, "Stream のクローズ処理に失敗", e, true);
            }
        }
    }
}
