package app.records2;

import util.ByteSink;
import util.DataSink;
import util.Measurer;

/**
 * Represents a single data block in a progressive-record stream (record).
 *
 * <p>
 * Each block consists of:
 * <ul>
 *     <li>{@code key} – An identifier for the block.</li>
 *     <li>{@code len} – The number of bytes used for payload (not including the 4-byte header).</li>
 *     <li>{@code data} – Payload bytes.</li>
 * </ul>
 * during measurement there is no need to store the data, this class can serve that role.
 */
final class RecordBlock implements DataSink {
    /**
     * Maximum payload size of a block, not including the 4-byte header.
     */
    private static final int MAX_BLOCK_SIZE = 8224;

    /**
     * sink receives the key and the payload. target receives the length. In measure mode, target
     * is a child of the measurer.
     */
    private final DataSink sink, target;
    private final byte[] buffer;
    private DataSink current;
    private int usedBytes;


    /**
     * Constructs a new block writer.
     *
     * @param out the output sink or measurer.
     * @param key the key or type of the block.
     */
    public RecordBlock(DataSink out, int key) {
        this.sink = out;
        // The key is written at construction, so a block may only be created after the previous
        // one on the same sink is terminated.
        out.writeShort(key);

        // When measuring, payload writes go straight to the measurer and nothing is stored. When
        // writing, the payload is buffered because the length must precede it and is only known at
        // terminate.
        if (out instanceof Measurer) {
            this.target = ((Measurer) out).child(Short.BYTES);
            this.buffer = null;
            this.current = out;
        } else {
            this.target = out;
            this.buffer = new byte[MAX_BLOCK_SIZE];
            this.current = new ByteSink(buffer, 0);
        }
    }

    /**
     * Returns the number of additional payload bytes that can still be written to this block.
     * @return remaining capacity.
     * @throws IllegalStateException if the block has already been terminated.
     */
    public int remaining() {
        // current becomes null on terminate. It marks a closed block.
        if (current == null) {
            throw new IllegalStateException("Record already terminated");
        }
        return MAX_BLOCK_SIZE - usedBytes;
    }

    /**
     * Returns the total size of this block as visible to the file format (header + payload).
     * @return block size in bytes (4-byte header + used data).
     */
    public int recordSize() {
        // The header is a 2-byte key plus a 2-byte length. Example: 100 payload bytes give 104.
        return usedBytes + Short.BYTES * 2;
    }

    /**
     * Terminates this block by writing its length and flushing internal buffers.
     */
    public void terminate() {
        if (current == null) {
            throw new IllegalStateException("Record already terminated");
        }

        // The length goes out before the buffered payload is flushed, giving the layout key,
        // length, payload.
        target.writeShort(usedBytes);
        if (buffer != null) {
            sink.write(buffer, 0, usedBytes);
            this.current = null;
        } else {
            this.current = null;
        }
    }

    /**
     * No capacity check is made here. The caller must check remaining first, as RecordStream does.
     * After terminate, current is null and any write throws.
     */
    @Override
    public void writeShort(int s) {
        current.writeShort(s);
        usedBytes += Short.BYTES;
    }

    @Override
    public void writeInt(int i) {
        current.writeInt(i);
        usedBytes += Integer.BYTES;
    }

    @Override
    public void writeByte(int b) {
        current.writeByte(b);
        usedBytes += Byte.BYTES;
    }

    @Override
    public void writeDouble(double d) {
        current.writeDouble(d);
        usedBytes += Double.BYTES;
    }

    @Override
    public void writeLong(long l) {
        current.writeLong(l);
        usedBytes += Long.BYTES;
    }

    @Override
    public void write(byte[] buf) {
        current.write(buf);
        usedBytes += buf.length;
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        current.write(buf, off, len);
        usedBytes += len;
    }


}
