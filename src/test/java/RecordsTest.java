/*
 * Checks that records written through RecordOutputStream are read back through InflateStream,
 * using record stores kept in the emulator's memory. It also checks a RecordOutputStream that
 * writes straight to a given stream, and the bundled resource entries. setUp installs a proxy
 * emulator that answers only getRecordStoreManager, with null for every other method, and then
 * calls Code.initialize.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Proxy;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

public class RecordsTest {

    // RecordStore asks the emulator for its manager: one that keeps the stores in memory.
    @BeforeClass
    public static void setUp() {
        MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(RecordsTest.class.getClassLoader(),
                new Class[] {MicroEmulator.class},
                (proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? stores : null));
        // initialize makes Code.storage and the resource entry table, which are null until it
        // runs.
        Code.initialize();
    }

    static void store(String name, int value, byte[] bytes) throws IOException {
        // Type 3 maps to store "r3" through Code.storeName, and the name is the key unchanged
        // through recordKey.
        RecordOutputStream out = RecordOutputStream.create(3, name);
        out.writeIntValue(value);
        out.writeLongValue(1L << 40);
        out.write(bytes);
        out.close();
    }

    @Test
    public void recordsReadBackWhatWasStored() throws IOException {
        store("a", 7, new byte[] {1, 2, 3});
        store("b", 8, new byte[0]);
        // The second write of "a" replaces its record, so reading "a" gives 9 and the bytes 4, 5,
        // and the stream ends right after them.
        store("a", 9, new byte[] {4, 5});
        InflateStream in = InflateStream.openRecord(3, "a");
        assertEquals(9, in.readIntValue());
        assertEquals(1L << 40, in.readLongValue());
        byte[] rest = new byte[2];
        assertEquals(2, in.read(rest, 0, 2));
        assertArrayEquals(new byte[] {4, 5}, rest);
        assertThrows(EOFException.class, in::readStreamByte);
        assertEquals(8, InflateStream.openRecord(3, "b").readIntValue());
        // A missing key in store "r3" and a missing store "r4" both give an IOException, the first
        // raised by Storage directly and the second converted from a RecordStoreException.
        assertThrows(IOException.class, () -> InflateStream.openRecord(3, "never written"));
        assertThrows(IOException.class, () -> InflateStream.openRecord(4, "a"));
    }

    @Test
    public void wrapWritesStraightToItsTarget() throws IOException {
        boolean[] closed = {false};
        ByteArrayOutputStream target = new ByteArrayOutputStream() {
            public void close() {
                closed[0] = true;
            }
        };
        String[] before = RecordStore.listRecordStores();
        RecordOutputStream out = RecordOutputStream.wrap(target);
        out.writeShortValue(0x0102);
        out.writeIntValue(0x03040506);
        out.write(7);
        // writeShortValue gives two bytes and writeIntValue four bytes, both high byte first.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7}, target.toByteArray());
        out.close();
        assertTrue(closed[0]);
        // An unchanged list of stores shows that wrap creates no record store.
        assertArrayEquals(before, RecordStore.listRecordStores());
    }

    @Test
    public void resourceEntryZeroIsTheStartPage() throws IOException {
        InflateStream entry = InflateStream.openResource(0x8000);
        // getLimitValue gives the entry's length; skipping exactly that many bytes reaches the
        // end, so the next byte fails.
        int length = entry.getLimitValue();
        assertEquals(length, entry.skipBytesCount(length));
        assertThrows(EOFException.class, entry::readStreamByte);

        InflateStream text = new InflateStream();
        // Entry 0 is raw DEFLATE data, read as startPage reads it; one 1000-byte read is expected
        // to give the whole page, and the next read gives 0.
        text.setDataInput(new DataInputStream(InflateStream.openResource(0)));
        byte[] page = new byte[1000];
        String start = new String(page, 0, text.read(page, 0, page.length), "UTF-8");
        assertTrue(start, start.startsWith("No home page is set."));
        assertEquals(0, text.read(page, 0, page.length));
    }
}
