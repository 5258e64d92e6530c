package app.records2;

import records.Field2;

import util.ByteSink;

/**
 * Abstract base class for records whose body is written as a sequence of
 * primitive data writes through a {@link RecordStream}.
 * <p>
 *     The stream splits the body into blocks of at most 8224 payload bytes,
 *     each block carrying a key and a length header.
 * </p>
 * <ul>
 *     <li>{@link #computeSize()} — A size pass that runs the body writes against a measuring stream.</li>
 *     <li>{@link #writeTo(int, byte[])} — A write pass that replays the body writes into the output buffer.</li>
 * </ul>
 */
public abstract class RecordWriter extends Field2 {
    /** Constructs a new {@link RecordWriter}. */
    protected RecordWriter() {
    }

    /**
     * The size pass runs the same writeBody against a measuring stream, so every block header is
     * counted. writeBody must issue identical writes in both passes, or the measured size and the
     * written length differ.
     */
    @Override
    public final int computeSize() {
        RecordStream stream = RecordStream.createMeasurer();
        writeBody(stream);
        stream.finishBlock();
        return stream.size();
    }

    @Override
    public final int writeTo(int offset, byte[] target) {
        ByteSink sink = new ByteSink(target, offset);
        RecordStream stream = new RecordStream(sink, getRecordId());
        writeBody(stream);
        // Terminating before reading the size writes the last block's length header. It also adds
        // nothing to the size, because recordSize already counts the 4 header bytes.
        stream.finishBlock();
        return stream.size();
    }

    /**
     * Writes the body content of the record stream.
     *
     * @param out the stream output sink.
     */
    protected abstract void writeBody(RecordStream out);
}
