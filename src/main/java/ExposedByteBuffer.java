/*
 * A ByteArrayOutputStream that hands out its live backing array, valid up to size(), and lets
 * callers overwrite the count.
 */
import java.io.ByteArrayOutputStream;

public final class ExposedByteBuffer extends ByteArrayOutputStream {
    public ExposedByteBuffer() {
        super();
    }
    public ExposedByteBuffer(int capacity) {
        super(capacity);
    }
    public final byte[] getBuffer() {
        return super.buf;
    }
    public final void setCount(int c) {
        super.count = c;
    }
}
