import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * A task of the program on its own thread, owned by another Code, and the producer of the
 * streams attached to it. The static part is what the whole program shares: the display, the
 * storage, the bundled resource data with its entry table, and the open connections (a spot is
 * an index into them).
 */
public class Code extends Thread {
    public static Display display;
    public static MIDlet midlet;
    public static Storage storage;

    private static int colorCount;
    private static Code root;
    private static byte[] resourceData;
    private static int[] entryOffsets;
    private static int[] entryLengths;
    private static final Vector connections = new Vector();

    // The task that run carries out, a producer's, and the record type of the pages it stores.
    static final char MAIN_TASK = 0;
    private static final char PRODUCER = 1;
    private static final int PAGES = 1;

    private final Code owner;
    private final char task;
    // As a producer: the body of the response once taken, and the decoder of a deflate body.
    private InputStream body;
    private InflateStream decoder;
    private byte[] chunk;

    public Code(Code owner, char task) {
        this.owner = owner;
        this.task = task;
    }

    public static void setColorCount(int count) {
        colorCount = count;
    }

    // Makes the storage, reads the bundled resource data and its entry table, makes the root.
    public static void initialize() {
        // Runs once: a second call keeps the first storage, resource data and root.
        if (root != null) {
            return;
        }
        storage = new Storage();
        try {
            resourceData = readAll(Code.class.getResourceAsStream("/resources.bin")).toByteArray();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(resourceData));
            // The first short is the length of a header that is skipped; the row count follows it.
            skip(in, in.readShort());
            int count = in.readShort();
            entryOffsets = new int[count];
            entryLengths = new int[count];
            for (int i = 0; i < count; i++) {
                // The rows after row i lie between its end and the data.
                entryOffsets[i] = (count - 1 - i) * 6 + in.readInt();
                entryLengths[i] = in.readUnsignedShort();
            }
        } catch (IOException e) {
            // The root is made only after this point, so a failed read leaves it null and a later
            // call reads again.
            throw new RuntimeException("resource data: " + e);
        }
        root = new Code(null, MAIN_TASK);
    }

    public static Code rootTask() {
        return root;
    }

    // The Code whose thread runs, else the root.
    public static Code current() {
        Thread thread = Thread.currentThread();
        // Threads that are not a Code, such as the UI's, count as the root.
        return thread instanceof Code ? (Code) thread : root;
    }

    public final void launch() {
        start();
    }

    public final boolean isRunning() {
        return isAlive();
    }

    public final Code getOwner() {
        return owner;
    }

    public static byte[] getResourceData() {
        return resourceData;
    }

    // Distance from the end of row index of the entry table to the entry's data.
    public final int entryOffset(int index) {
        return entryOffsets[index];
    }

    public final int entryLength(int index) {
        return entryLengths[index];
    }

    public static String storeName(int type) {
        return "r" + type;
    }

    public static String recordKey(int type, String name) {
        return name;
    }

    // Skips exactly count bytes: an EOFException where the data ends first.
    public static void skip(DataInputStream in, int count) throws IOException {
        // skipBytes may give 0 before the end, so one byte is read instead; that read raises the
        // EOFException at the real end. A count of 0 or less skips nothing.
        while (count > 0) {
            int skipped = in.skipBytes(count);
            if (skipped <= 0) {
                in.readByte();
                skipped = 1;
            }
            count -= skipped;
        }
    }

    public static void closeInput(DataInputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Unlike closeInput, this takes no null.
     */
    public static void closeOutput(DataOutputStream out) {
        try {
            out.close();
        } catch (IOException e) {
        }
    }

    public static void waitOn(Object monitor, long millis) {
        synchronized (monitor) {
            try {
                // An interrupt ends the wait like a timeout, and the caller cannot tell them
                // apart. A millis of 0 waits until notified.
                monitor.wait(millis);
            } catch (InterruptedException e) {
            }
        }
    }

    public static void notifyWaiters(Object monitor) {
        synchronized (monitor) {
            monitor.notifyAll();
        }
    }

    // Opens a connection to location, not yet sent, and returns its spot; a connection that could
    // not be opened is kept as null, and the stream that reads it fails. Callers pass no options.
    public static int resolve(String location, Object options) {
        Connection connection;
        try {
            connection = Connector.open(location);
        } catch (IOException e) {
            connection = null;
        }
        // Adding and reading the size under one lock keeps the returned spot the one just added
        // when threads race.
        synchronized (connections) {
            connections.addElement(connection);
            return connections.size() - 1;
        }
    }

    // Closes and forgets the connection of the stream's spot, and clears the stream's references;
    // close passes false, and no caller passes anything else.
    public static void release(InflateStream stream, boolean flag) {
        drop(stream.getSpot());
        stream.clearRefs();
    }

    private static void drop(int spot) {
        Connection connection = (Connection) connections.elementAt(spot);
        // The entry is set to null, not removed, so every other spot keeps its index. A dropped
        // spot then reads as a connection that failed.
        connections.setElementAt(null, spot);
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
            }
        }
    }

    // True once this producer has taken its response.
    public final boolean isReady() {
        return body != null;
    }

    /**
     * Called by a slot stream's reader. The first call takes the response of the stream's spot:
     * a redirect goes on through a fresh producer, any other status outside 2xx finishes the
     * stream with it, and on 2xx the headers go into the stream's table and the body opens. Then a
     * posted request gets what the body has. The end of the body and a failure finish the stream,
     * and setState(0) has the reader post again, so that it sees the finish at once.
     */
    public final void service(InflateStream stream) {
        int end = 0;
        try {
            if (body == null) {
                int spot = stream.getSpot();
                HttpConnection connection = (HttpConnection) connections.elementAt(spot);
                if (connection == null) {
                    throw new IOException();
                }
                // Asking for the response code is what sends the request.
                end = connection.getResponseCode();
                String location = connection.getHeaderField("location");
                // Where redirect refuses, the 3xx status finishes the stream like any other
                // status.
                if (end / 100 == 3 && location != null && stream.redirect(location)) {
                    drop(spot);
                    // A fresh producer has no body, so it takes a response anew. It also finishes
                    // the stream itself, hence the return.
                    Code producer = new Code(owner, task);
                    stream.setCode(producer);
                    producer.service(stream);
                    return;
                }
                if (end / 100 == 2) {
                    // 0 means that the body is being read, as on every later call.
                    end = 0;
                    open(stream, connection);
                }
            }
            if (end == 0) {
                byte[] buffer = stream.getBuffer();
                // With no posted request nothing is read, and the stream is not finished.
                if (buffer == null) {
                    return;
                }
                int count = readBody(buffer, stream.getLimit(), stream.getState());
                if (count > 0) {
                    stream.setState(count);
                    return;
                }
                // A read of 0 bytes, as with a length of 0, counts as the end too.
                stream.markClosed();
            }
        } catch (IOException e) {
            // -1 tells finishWith that the stream failed rather than got a status.
            end = -1;
        }
        stream.finishWith(end);
        stream.setState(0);
    }

    private void open(InflateStream stream, HttpConnection connection) throws IOException {
        Hashtable table = stream.takeTable(false);
        String name;
        for (int i = 0; (name = connection.getHeaderFieldKey(i)) != null; i++) {
            // Names are lowercased so that lookups such as "content-encoding" match whatever case
            // the server sent. A repeated name keeps its last value.
            table.put(name.toLowerCase(), connection.getHeaderField(i));
        }
        body = connection.openInputStream();
        // Only an exact "deflate" is decoded; any other encoding reaches the reader as sent.
        if ("deflate".equals(table.get("content-encoding"))) {
            decoder = new InflateStream();
            decoder.allocateBuffer();
            decoder.setCode(this);
            chunk = new byte[1024];
        }
    }

    // Up to len bytes of the body, decoded where it is deflate; -1 at its end.
    private int readBody(byte[] buffer, int off, int len) throws IOException {
        if (decoder == null) {
            return body.read(buffer, off, len);
        }
        int count;
        // The decoder gives 0 when its input runs out, and at the end once past the final block.
        while ((count = decoder.read(buffer, off, len)) == 0 && decoder.getState() != 7) {
            requestInput(true);
        }
        // The decoder's 0 at the end becomes -1, so service sees the end of the body.
        return count > 0 ? count : -1;
    }

    // Gives the decoder the next chunk of the body; a body that ends first is cut short.
    public final void requestInput(boolean needed) throws IOException {
        int count = body.read(chunk);
        if (count < 0) {
            throw new EOFException();
        }
        decoder.setInput(chunk, 0, count);
    }

    // The main task shows the page of the Home property, or the start page where there is none.
    public void run() {
        // A producer's thread does nothing. Its work is done by service on the reader's thread.
        if (task != MAIN_TASK) {
            return;
        }
        String home = midlet.getAppProperty("Home");
        Form page = new Form(home == null ? "Browser" : home);
        // load blocks this thread until the read is over, so the page is shown only after that.
        page.append(home == null ? startPage() : load(home));
        page.addCommand(new Command("Exit", Command.EXIT, 1));
        page.setCommandListener(Browser.controller);
        display.setCurrent(page);
    }

    private static String startPage() {
        try {
            InflateStream inflater = new InflateStream();
            inflater.setDataInput(new DataInputStream(InflateStream.openResource(0)));
            return text(readAll(inflater));
        } catch (IOException e) {
            throw new RuntimeException("start page: " + e);
        }
    }

    // Reads location and stores its body; where that fails, the stored copy.
    private String load(String location) {
        try {
            Object[] slots = new Object[91];
            // The slot stream takes 91 slots and 47 ints. Slot 53 holds the location, which a
            // redirect replaces; slot 9 holds a table.
            slots[53] = location;
            slots[9] = new Hashtable();
            InflateStream in = new InflateStream(slots, new int[47], resolve(location, null));
            in.setCode(new Code(this, PRODUCER));
            ExposedByteBuffer page;
            try {
                page = readAll(in);
            } finally {
                // Closing in finally releases the spot's connection when the read fails too.
                in.close();
            }
            // The copy is stored only after a full read, so a failed read leaves the previous copy
            // as it was.
            RecordOutputStream copy = RecordOutputStream.create(PAGES, location);
            copy.write(page.getBuffer(), 0, page.size());
            copy.close();
            return text(page);
        } catch (IOException e) {
            try {
                InflateStream copy = InflateStream.openRecord(PAGES, location);
                byte[] page = new byte[copy.getLimitValue()];
                new DataInputStream(copy).readFully(page);
                return new String(page, "UTF-8");
            } catch (IOException none) {
                return "Could not load " + location;
            }
        }
    }

    // Reads until read gives no more: -1 from a stream, 0 from the decoder.
    private static ExposedByteBuffer readAll(InputStream in) throws IOException {
        ExposedByteBuffer all = new ExposedByteBuffer();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer, 0, buffer.length)) > 0) {
            all.write(buffer, 0, count);
        }
        return all;
    }

    private static String text(ExposedByteBuffer bytes) throws IOException {
        // Only the first size bytes are decoded, as the buffer may be longer.
        return new String(bytes.getBuffer(), 0, bytes.size(), "UTF-8");
    }
}
