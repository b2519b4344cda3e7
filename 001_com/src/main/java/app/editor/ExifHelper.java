/*
 * Opens an ExifInterface over an input stream and lets any IOException reach the caller.
 */
package app.editor;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public abstract class ExifHelper {
    public static ExifInterface openExif(InputStream in) throws IOException {
        return new ExifInterface(in);
    }
}
