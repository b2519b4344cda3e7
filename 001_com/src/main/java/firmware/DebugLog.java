package firmware;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public abstract class DebugLog {
    private static volatile File output;

    /**
     * Where write appends its lines; null (the default) discards them.
     */
    static void setOutput(File file) {
        output = file;
    }

    /**
     * Discards every message; callers still evaluate their arguments.
     */
    public static void log(String message) {
    }

    /**
     * The firmware classes' trace, appended to the file setOutput names.
     */
    public static void write(String message) {
        File file = output;
        if (file == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(message + "\n");
        } catch (IOException e) {
            output = null;
        }
    }
}
