/*
 * Helpers for file I/O: the string read and write methods convert with a charset and delegate to
 * readBytes and writeBytes, which handle the whole file at once, and the object-list methods store
 * a list with Java serialization, printing errors instead of throwing them.
 */
package co.mellevel.lib.storage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    /**
     * A null or empty charset name falls back to the platform default charset.
     */
    public static String readString(String route, String charsetName) throws IOException {
        byte[] bytes = readBytes(route);
        return (charsetName == null || charsetName.length() <= 0) ? new String(bytes, Charset.defaultCharset().toString())
                : new String(bytes, charsetName);
    }

    /** Reads the stream to its end as UTF-8; the caller closes it. */
    public static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Decoding only after the whole stream is buffered keeps multi-byte UTF-8 characters that
        // straddle two 4096-byte reads intact.
        return out.toString("UTF-8");
    }

    public static void writeString(String route, String content, String charsetName) throws IOException {
        byte[] bytes;
        if (charsetName == null || charsetName.length() <= 0) {
            bytes = content.getBytes(Charset.defaultCharset().toString());
        } else {
            bytes = content.getBytes(charsetName);
        }
        writeBytes(route, bytes);
    }

    /**
     * Maps the whole file read-only and copies it into one array, so the file size must fit in an
     * int.
     */
    public static byte[] readBytes(String route) throws IOException {
        byte[] b;
        FileInputStream in = null;
        try {
            in = new FileInputStream(new File(route));
            FileChannel channel = in.getChannel();
            MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            b = new byte[(int) channel.size()];
            buffer.get(b);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return b;
    }

    public static void writeBytes(String route, byte[] bytes) throws IOException {
        // Null or empty content writes nothing, so an existing file is left as it was rather than
        // truncated.
        if (bytes == null || bytes.length == 0) {
            return;
        }

        FileOutputStream out = null;

        try {
            File file = new File(route);
            final File parentDir = file.getParentFile();
            // Missing parent directories are created first; the result is ignored, and if creation
            // fails the stream constructor reports it.
            parentDir.mkdirs();
            // Opening without append replaces any existing content.
            out = new FileOutputStream(route);
            out.write(bytes);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Serializes the whole list as one object, so its elements must be Serializable; any failure
     * is only printed, and the caller gets no signal.
     */
    public static <T> void writeObjectList(String path, List<T> data) {
        try (FileOutputStream file = new FileOutputStream(path);
             ObjectOutputStream out = new ObjectOutputStream(file)) {
            out.writeObject(data);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty list when the file is missing, unreadable or holds another type, so callers
     * cannot tell failure from an empty stored list.
     */
    public static <T> ArrayList<T> readObjectList(String path) {
        ArrayList<T> data = new ArrayList<>();
        try (FileInputStream file = new FileInputStream(path);
             ObjectInputStream oi = new ObjectInputStream(file)) {
            data.addAll((ArrayList<T>) oi.readObject());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }
}
