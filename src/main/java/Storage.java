/*
 * Keeps each record as its key followed by its bytes in a host record store, and gives the bytes
 * back as a bounded stream. writeRecord builds the whole record in memory, then find scans the
 * store for a record with the same key and replaces it, or adds a new record. openStream finds the
 * record, reads past its key and passes the remaining bytes, with their count as the limit, to
 * InflateStream.forStream. Each call opens the store and closes it in finally, and each
 * RecordStoreException leaves as an IOException.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Records in the host's record stores, one RecordStore a store name. A record holds its key
 * (writeUTF), then its bytes; a key has at most one record in its store.
 */
public final class Storage {

    public void writeRecord(String store, String key, byte[] data, int off, int len) throws IOException {
        ExposedByteBuffer record = new ExposedByteBuffer(len + 64);
        DataOutputStream out = new DataOutputStream(record);
        out.writeUTF(key);
        out.write(data, off, len);
        RecordStore records = null;
        try {
            // Passing true creates the store on its first write, so writeRecord needs no earlier
            // setup.
            records = RecordStore.openRecordStore(store, true);
            // Record ids start at 1, so find can use 0 to mean that no record holds the key.
            int id = find(records, key);
            if (id == 0) {
                records.addRecord(record.getBuffer(), 0, record.size());
            } else {
                // Replacing the record in place is what keeps one record per key: writing "a"
                // twice leaves a single record holding the second data.
                records.setRecord(id, record.getBuffer(), 0, record.size());
            }
        } catch (RecordStoreException e) {
            throw new IOException(e.toString());
        } finally {
            close(records);
        }
    }

    public InflateStream openStream(String store, String key) throws IOException {
        RecordStore records = null;
        try {
            // An IOException where no store or no record is there.
            records = RecordStore.openRecordStore(store, false);
            int id = find(records, key);
            if (id == 0) {
                throw new IOException("no record " + key);
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.getRecord(id)));
            // After the key is skipped, available gives the count of the data bytes: key "a" with
            // 3 bytes makes a 6-byte record (2 length bytes, 1 key byte, 3 data bytes), which
            // leaves 3.
            in.readUTF();
            return InflateStream.forStream(in, in.available());
        } catch (RecordStoreException e) {
            throw new IOException(e.toString());
        } finally {
            // The returned stream reads the byte array that getRecord gave, so closing the store
            // here does not cut it off.
            close(records);
        }
    }

    // The id of the record that holds key, or 0 where none does.
    private static int find(RecordStore records, String key) throws RecordStoreException, IOException {
        // Null filter and comparator walk every record in no set order, and each step reads that
        // record's leading key, so a lookup costs one record read per record in the store.
        RecordEnumeration ids = records.enumerateRecords(null, null, false);
        try {
            while (ids.hasNextElement()) {
                int id = ids.nextRecordId();
                if (key.equals(new DataInputStream(new ByteArrayInputStream(records.getRecord(id))).readUTF())) {
                    return id;
                }
            }
            return 0;
        } finally {
            // Destroying the enumeration in finally frees it on a match, on no match and on an
            // exception.
            ids.destroy();
        }
    }

    private static void close(RecordStore records) {
        if (records != null) {
            try {
                records.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }
}
