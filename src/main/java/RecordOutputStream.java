/*
 * Output stream with two modes: wrap sends every write through a DataOutputStream to the given
 * target, while create collects writes in an ExposedByteBuffer. In create mode, close stores the
 * collected bytes as one record under the store and key Code derives from the type and name. The
 * typed writers are plain forwards, so their big-endian encoding comes from DataOutputStream.
 * close also ends the stream in both modes: dataOut is closed through Code and nulled, so any
 * later write throws NullPointerException.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class RecordOutputStream extends OutputStream {

    private ExposedByteBuffer buffer;
    private DataOutputStream dataOut;
    private String recordName;
    private int recordType;

    public static RecordOutputStream wrap(OutputStream target) {
        RecordOutputStream stream = new RecordOutputStream();
        stream.buffer = new ExposedByteBuffer();
        stream.dataOut = new DataOutputStream(target);
        return stream;
    }

    public static RecordOutputStream create(int type, String name) {
        RecordOutputStream stream = new RecordOutputStream();
        stream.buffer = new ExposedByteBuffer();
        // Writes land in buffer, whose backing array close passes to storage through getBuffer.
        stream.dataOut = new DataOutputStream(stream.buffer);
        stream.recordName = name;
        stream.recordType = type;
        return stream;
    }

    private RecordOutputStream() {
    }

    public final void write(int val) throws IOException {
        this.dataOut.write(val);
    }

    public final void write(byte[] data, int off, int len) throws IOException {
        this.dataOut.write(data, off, len);
    }

    public final void write(byte[] data) throws IOException {
        this.dataOut.write(data);
    }

    public final void flush() throws IOException {
        this.dataOut.flush();
    }

    public final void writeByteValue(int val) throws IOException {
        this.dataOut.writeByte(val);
    }

    public final void writeShortValue(int val) throws IOException {
        this.dataOut.writeShort(val);
    }

    public final void writeIntValue(int val) throws IOException {
        this.dataOut.writeInt(val);
    }

    public final void writeLongValue(long val) throws IOException {
        this.dataOut.writeLong(val);
    }

    // Stores the buffered bytes as a record, then releases everything
    public final void close() {
        try {
            // After wrap the writes went to the target: there is no record to store.
            if (this.recordName == null) {
                return;
            }
            String store = Code.storeName(this.recordType);
            String key = Code.recordKey(this.recordType, this.recordName);
            // Only the first size() bytes of the backing array are written.
            Code.storage.writeRecord(store, key, this.buffer.getBuffer(), 0, this.buffer.size());
        }
        catch (IOException e) {
            // A failed store ends quietly; finally still releases the stream.
            return;
        }
        finally {
            Code.closeOutput(this.dataOut);
            this.dataOut = null;
            this.buffer = null;
            this.recordName = null;
            this.recordType = 0;
        }
    }
}
