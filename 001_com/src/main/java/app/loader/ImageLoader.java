/*
 * Downloads the Dropbox file named by the first FileMetadata passed to execute into
 * directory/folderName/fileName on a background thread, fetching either the full revision or a
 * thumbnail, then reports to the listener on the UI thread. A null result from doInBackground
 * marks failure, and the caught exception reaches onPostExecute through the error field.
 */
package app.loader;

import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Downloads one Dropbox file into directory/folderName/fileName, then tells the listener on the
 * UI thread.
 */
public class ImageLoader extends AsyncTask<FileMetadata, Void, File> {

    public interface Listener {
        void onLoaded(File file);

        void onError(Exception e);
    }

    private final File directory;
    private final String folderName;
    private final String fileName;
    private final boolean original;
    private final DbxClientV2 client;
    private final Listener listener;
    /**
     * Set only in the catch path, where doInBackground returns null, so onError receives the
     * exception behind that null.
     */
    private Exception error;

    /**
     * @param original true for the full image, false for a JPEG thumbnail
     */
    public ImageLoader(File directory, String folderName, String fileName, boolean original, DbxClientV2 client, Listener listener) {
        this.directory = directory;
        this.folderName = folderName;
        this.fileName = fileName;
        this.original = original;
        this.client = client;
        this.listener = listener;
    }

    @Override
    protected File doInBackground(FileMetadata... params) {
        File folder = new File(directory, folderName);
        File file = new File(folder, fileName);
        try {
            // mkdirs also creates missing parent folders, and a false result is turned into an
            // exception so the catch below handles it.
            if (!folder.exists() && !folder.mkdirs()) {
                throw new java.io.IOException("cannot create " + folder);
            }
            OutputStream out = new FileOutputStream(file);
            try {
                if (original) {
                    // Passing getRev fetches that exact revision of the file rather than whatever
                    // is newest at the path.
                    client.files().download(params[0].getPathLower(), params[0].getRev()).download(out);
                } else {
                    client.files().getThumbnail(params[0].getPathLower()).download(out);
                }
            } finally {
                // Closing in finally releases the file handle even when the download throws.
                out.close();
            }
            return file;
        } catch (Exception e) {
            // Removes whatever was partly written, so no truncated image is left at the target
            // path.
            file.delete();
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        if (file == null) {
            listener.onError(error);
        } else {
            listener.onLoaded(file);
        }
    }
}
