package app.records2;

import util.DataSink;
import util.Measurer;
import util.TextUtil;

/**
 * Manages a stream of data blocks (records).
 * <p>
 *     This class abstracts away block creation, writing and termination of blocks.
 *     It can operate in two modes:
 *     - Measurement mode: counts bytes without writing real data.
 *     - Write mode: writes to an output {@link DataSink}.
 * </p>
 *
 * <p>
 * A {@code RecordStream} wraps a destination {@link DataSink} (that is it writes to a {@link DataSink})
 * and uses {@link RecordBlock} to write primitive
 * values and strings.
 * </p>
 */
public final class RecordStream implements DataSink {
    /**
     * Discards every write. child returns this same sink, so the block length header also goes
     * nowhere. Sizes come only from the byte counters in RecordBlock.
     */
    private static final DataSink NO_OP_SINK = new Measurer() {
        @Override public DataSink child(int countSize) {
            return this;
        }

        @Override public void writeShort(int s) {
        }

        @Override public void writeInt(int i) {
        }

        @Override public void writeByte(int b) {
        }

        @Override public void writeDouble(double d) {
        }

        @Override public void writeLong(long l) {
        }

        @Override public void write(byte[] buf) {
        }

        @Override public void write(byte[] buf, int offset, int len) {
        }
    };

    private final DataSink out;
    private RecordBlock block;
    private int completedBytes;

    /**
     * Creates a new {@code RecordStream} writing to the given output.
     *
     * @param out          the output sink or measurer.
     * @param progressiveKey the key or type used in the first block.
     */
    public RecordStream(DataSink out, int progressiveKey) {
        this.block = new RecordBlock(out, progressiveKey);
        this.out = out;
        this.completedBytes = 0;
    }

    /**
     * Factory for a stream that only measures size (no real writing).
     */
    public static RecordStream createMeasurer() {
        // This key is written to the discarding sink, so it never reaches any output.
        return new RecordStream(NO_OP_SINK, -777);
    }

    /**
     * Writes two bytes per char when bit is true, otherwise one byte per char. When the block
     * fills, a new block is started and first gets a flag byte repeating the encoding (1 or 0).
     * Example: 10000 one-byte chars into an empty block put 8224 chars in the first block, then
     * flag 0 and 1776 chars in the next. An empty string writes nothing.
     */
    private void writeChars(String s, boolean bit) {
        int remaining = s.length();
        int offset = 0;
        if (bit){
            while (true){
                // An odd free count is rounded down, so a block can end with one unused byte
                // before a two-byte char moves on.
                int chunk = Math.min(remaining, block.remaining() / Character.BYTES);
                for (int n = chunk; n > 0; n--) {
                    block.writeShort(s.charAt(offset++));
                }

                remaining -= chunk;
                if (remaining <= 0) break;

                startNewBlock();
                writeByte(1);
            }

        } else {
            while (true) {
                int chunk = Math.min(remaining, block.remaining() / Byte.BYTES);
                for (int n = chunk; n > 0; n--) {
                    block.writeByte(s.charAt(offset++));
                }

                remaining -= chunk;
                if (remaining <= 0) break;

                startNewBlock();
                writeByte(0);
            }
        }
    }

    public int remaining() {
        return block.remaining();
    }

    /**
     * Bytes of all finished blocks plus the current block, including its 4 header bytes.
     */
    public int size() {
        return completedBytes + block.recordSize();
    }

    /**
     * Terminates the current block.
     */
    void finishBlock() {
        // Calling this twice on the same block throws IllegalStateException.
        block.terminate();
    }

    @Override
    public void writeShort(int s) {
        ensureCapacity(Short.BYTES);
        block.writeShort(s);
    }

    @Override
    public void writeInt(int i) {
        ensureCapacity(4);
        block.writeInt(i);
    }

    /**
     * The old block must be terminated first. The new block's constructor writes its key to out at
     * once, and blocks have to reach out in order.
     */
    public void startNewBlock() {
        block.terminate();
        completedBytes += block.recordSize();
        // every block after the first one carries key 60
        block = new RecordBlock(out, 60);
    }
    @Override
    public void writeByte(int b) {
        ensureCapacity(1);
        block.writeByte(b);
    }

    @Override
    public void writeDouble(double d) {
        ensureCapacity(8);
        block.writeDouble(d);
    }

    @Override
    public void writeLong(long l) {
        ensureCapacity(8);
        block.writeLong(l);
    }

    /**
     * Ensures the current block has enough free capacity.
     * starts a new block if needed.
     *
     * @param bytesNeeded        number of bytes we want to write.
     */
    public void ensureCapacity(int bytesNeeded) {
        // A value is never split across blocks. A new block is started only when the current one
        // has less room than requested.
        if (block.remaining() < bytesNeeded) {
            startNewBlock();
        }
    }
    /**
     * Header flags: 1 for two-byte chars, 8 when totalChunks > 0, 4 when fileId > 0. Zero or
     * negative values omit the field. The reservation keeps the fixed part and the first char in
     * one block. Example with all options: 2+1+2+2+4 = 11 bytes.
     */
    public void writeExtendedString(String value, int totalChunks, int fileId) {
        boolean multibyte = TextUtil.hasMultibyte(value);
        int header = 0;
        // length, header and the first character byte
        int bytesNeeded = Short.BYTES + Byte.BYTES + Byte.BYTES;
        if (multibyte) {
            header |= 1;
            bytesNeeded += Byte.BYTES;
        }
        if (totalChunks > 0) {
            header |= 8;
            bytesNeeded += Short.BYTES;
        }
        if (fileId > 0) {
            header |= 4;
            bytesNeeded += Integer.BYTES;
        }
        ensureCapacity(bytesNeeded);
        // The length is the char count, not the byte count.
        writeShort(value.length());

        writeByte(header);
        if (totalChunks > 0) {
            writeShort(totalChunks);
        }
        if (fileId > 0) {
            writeInt(fileId);
        }
        writeChars(value, multibyte);
    }

    public void writeShortString(String value) {
        boolean bit = TextUtil.hasMultibyte(value);
        // Reserves the header byte plus the first char, so neither is left alone at a block end.
        // This is 2 bytes, or 3 for two-byte chars.
        int bytesNeeded = Short.BYTES;
        int header = 0;
        if (bit) {
            bytesNeeded += Byte.BYTES;
            header |= 1;
        }
        ensureCapacity(bytesNeeded);
        writeByte(header);
        writeChars(value, bit);
    }

    @Override
    public void write(byte[] data){
        ensureCapacity(data.length);
        block.write(data);
    }
    @Override
    public void write(byte[] data, int offset, int length) {
        ensureCapacity(length);
        block.write(data, offset, length);
    }
}
