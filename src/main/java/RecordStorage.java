/*
 * Contract shared by storage back ends and InflateStream: record and key lookups, store metadata
 * and properties, reader and writer streams, code loading and description, and stream-style hooks
 * for buffers, input and reads. InflateStream implements it with most storage members returning
 * fixed values.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface RecordStorage {
    public boolean hasKey(String key);
    public String getLabel();
    public int getRecordCount();
    public int getFreeSpace();
    public int getUsedBytes();
    public int indexOf(String key);
    public int readChars(char[] buf, int off, int len);
    public int writeChar(char ch);
    public int getCapacity();
    /**
     * close is the only member that declares IOException.
     */
    public void close() throws IOException;
    public void setProperty(String key, String value);
    public DataOutputStream openWriter();
    public DataInputStream openReader();
    public int getRevision();
    public String getProperty(String key);
    public long getTimestamp();
    public Code loadCode(String name, boolean isTrusted, int flags);
    public long sizeOf(String resource);
    public String describeCode(Code code, String key);
    public long lastModified(String key);
    public byte[] readRecord(String key);
    public int writeRecord(byte[] data, String key);
    public boolean isPresent(String key);
    public boolean isLocked(String key);
    
    public void allocateBuffer();
    public void commit();
    public void rollback();
    /**
     * No checked exceptions are declared, so an implementation whose read fails must report it
     * unchecked, as InflateStream does.
     */
    public int read(byte[] buf, int off, int len);
    
	public String getKeyName(int offset);
    public int getRecordId(String name);
    public int[] getIndexTable();
    public void initWindow(byte[] buf);
    public void setCode(Code c);
    public void setInput(byte[] buf, int off, int len);
    public int getPosition();
}
