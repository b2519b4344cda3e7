/*
 * Closes several resources in one call, optionally reporting the first close failure without a
 * checked throws clause.
 */
package app.util;

import java.io.Closeable;
import java.io.IOException;

public abstract class IoUtils {
    public static void closeAll(boolean shouldThrow, Closeable... closeables) {
        IOException ex = null;

        // Each element is tried even after a failure; nulls are skipped, and only the first
        // IOException is kept, and only when shouldThrow is true.
        for(Closeable closeable : closeables) {
            try {
                if(closeable != null) {
                    closeable.close();
                }
            } catch(IOException ioe) {
                if(shouldThrow) {
                    if(ex == null) {
                        ex = ioe;
                    }
                }
            }
        }
        if(ex != null) {
            // Thrown only once every resource has been tried.
            throw sneakyThrow(ex);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
