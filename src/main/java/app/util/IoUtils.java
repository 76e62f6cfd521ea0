package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers. Streams handed in are read to the end and closed.
 */
public final class IoUtils {

    public static void copyToFile(InputStream in, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        try (InputStream is = in; OutputStream os = new FileOutputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
        }
    }

    public static void copyToPath(InputStream in, String path) throws IOException {
        copyToFile(in, new File(path));
    }

    public static void copyFile(String from, String to) throws IOException {
        copyToFile(new FileInputStream(from), new File(to));
    }

    /** The whole file as UTF-8 text, or null when it cannot be read. */
    public static String readFileAsString(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static void writeString(String text, String path) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
