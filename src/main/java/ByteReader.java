/*
 * Decodes integers from raw bytes: readShort takes two array bytes high byte first, while
 * readIntAt and readIntStream take four bytes low byte first, from an array or a stream; a stream
 * IOException gives 0.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ByteReader {

    public static int readShort(byte[] data, int offset) {
        return ((data[offset + 1] & 0xFF) + ((data[offset] & 0xFF) << 8)) & 0xFFFF;
    }

    public static int readIntAt(byte[] data, int offset) {
        return (data[offset] & 0xFF)
                | ((data[offset + 1] & 0xFF) << 8)
                | ((data[offset + 2] & 0xFF) << 16)
                | ((data[offset + 3] & 0xFF) << 24);
    }

    public static int readIntStream(InputStream is) {
        try {
            return (is.read() & 0xFF)
                    + ((is.read() & 0xFF) << 8)
                    + ((is.read() & 0xFF) << 16)
                    + ((is.read() & 0xFF) << 24);
        } catch (IOException e) {
            return 0;
        }
    }
}
