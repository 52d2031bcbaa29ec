import java.io.DataInputStream;

/**
 * Reads one pack at a time, held whole in memory. A pack file is blockCount + 1 little-endian
 * ints (the offset of each block from the end of that table, then the total length) followed by
 * the block bytes. Shorts are read big-endian and ints little-endian, as in ByteReader.
 */
public final class DataReader {
    private static byte[] data;
    private static int[] offsets;
    private static int pos;

    /**
     * Opens the pack resName from the JAR root and fills table with its blockCount + 1 offsets.
     */
    public static void openTable(String resName, int blockCount, int[] table) {
        try {
            DataInputStream in = Engine.openResource(resName);
            for (int i = 0; i <= blockCount; i++) {
                table[i] = ByteReader.readIntStream(in);
            }
            data = new byte[table[blockCount]];
            in.readFully(data);
            in.close();
        } catch (Exception e) {
        }
        offsets = table;
        pos = 0;
    }

    public static void selectBlock(int block) {
        pos = offsets[block];
    }

    public static void close() {
        data = null;
        offsets = null;
    }

    /**
     * Returns a copy of the whole block.
     */
    public static byte[] readBlock(int block) {
        pos = offsets[block];
        return readBytes(offsets[block + 1] - pos);
    }

    public static byte[] readBytes(int n) {
        byte[] bytes = new byte[n];
        System.arraycopy(data, pos, bytes, 0, n);
        pos += n;
        return bytes;
    }

    public static int readInt() {
        pos += 4;
        return ByteReader.readIntAt(data, pos - 4);
    }

    public static short readShort() {
        pos += 2;
        return (short) ByteReader.readShort(data, pos - 2);
    }

    public static int readUnsignedShort() {
        pos += 2;
        return ByteReader.readShort(data, pos - 2);
    }

    public static byte readByte() {
        return data[pos++];
    }

    public static short readUnsignedByte() {
        return (short) (data[pos++] & 0xFF);
    }
}
