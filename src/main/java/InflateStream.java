/*
 * One InputStream and DataInput class serving four modes, chosen by constructor and told apart by
 * the standalone, wrapped, closed and finished flags. The modes are a DEFLATE decoder, a 1024-byte
 * buffered wrapper over an InputStream, a pass-through or a reader bounded to limit bytes of
 * dataIn, and a slot stream that asks an attached Code to fill each read. The same fields mean
 * different things per mode: offset is a redirect count, a refill count or bytes consumed, and
 * limit is a byte bound, a read index, the final-block flag or a request offset. The decoder
 * writes into a circular window that doubles as its history, and each read stops at the window end
 * or at len bytes, resuming a half-done block on the next call. Slot streams meet their Code
 * through the request fields and setState, which notifies this object's monitor, and through
 * finishWith and markClosed, which call Code.notifyWaiters.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class InflateStream extends InputStream implements RecordStorage, DataInput {
    /**
     * Inflate state: 0, 1 and 2 are block types just read, 3 is a stored copy, 4 fixed and 5
     * dynamic decoding, 6 is before the first header and 7 is done; in slot mode it is the request
     * length, then setState's result.
     */
    private int state;
    private Code code;
    /**
     * In the decoder, the window position where the current read must stop; in slot mode, the
     * value given to attach.
     */
    private int depth;
    /**
     * The decoder's window, the wrapper's 1024-byte refill array, or the caller's array of a
     * pending slot request, which setState clears to mark the request served.
     */
    private byte[] buffer;
    private InflateStream chain;
    /**
     * Arrays shared with the creator of a slot stream; this class touches slots 9, 53 and 90 and
     * flags 46, and clearRefs drops both.
     */
    private Object[] slots;
    private int[] flags;
    private Hashtable table;
    private boolean finished;
    /**
     * Bytes still to copy in the current match or stored block; copyPending leaves it at -1 when
     * it runs out, so every test is > 0.
     */
    private int pendingLength;
    private boolean closed;
    /**
     * Window position a match copies from; in slot mode, the status given to finishWith.
     */
    private int readIndex;

    public final int getPosition() {
        return offset;
    }

    /**
     * Hands over the Hashtable taken from slots[9] at construction; with wipe the stream lets go
     * of it, so later calls return null.
     */
    public final Hashtable takeTable(boolean wipe) {
        Hashtable ref = table;
        if (wipe) {
            table = null;
        }
        return ref;
    }

    public final Object[] getSlots() {
        return slots;
    }

    public final Code getCode() {
        return code;
    }

    // Storage operations this stream does not provide.

    public final int getCapacity() {
        return 0;
    }

    public final boolean hasKey(String key) {
        return false;
    }

    public final boolean isPresent(String key) {
        return false;
    }

    public final String getLabel() {
        return null;
    }

    public final int getRevision() {
        return 0;
    }

    public final int getRecordCount() {
        return 0;
    }

    public final String getProperty(String name) {
        return null;
    }

    public final void setProperty(String key, String value) {
    }

    public final String getKeyName(int id) {
        return null;
    }

    public final int getFreeSpace() {
        return 0;
    }

    public final int getUsedBytes() {
        return 0;
    }

    public final int getRecordId(String name) {
        return 0;
    }

    public final int indexOf(String key) {
        return 0;
    }

    public final int readChars(char[] buf, int off, int len) {
        return 0;
    }

    public final int writeChar(char ch) {
        return 0;
    }

    public final DataOutputStream openWriter() {
        return null;
    }

    public final DataInputStream openReader() {
        return null;
    }

    public final long getTimestamp() {
        return 0;
    }

    public final Code loadCode(String name, boolean isTrusted, int flags) {
        return null;
    }

    public final long sizeOf(String resource) {
        return 0;
    }

    public final String describeCode(Code code, String key) {
        return null;
    }

    public final int writeRecord(byte[] data, String key) {
        return 0;
    }

    public final int[] getIndexTable() {
        return null;
    }

    public final boolean hasCode() {
        // No attached Code counts as not ready.
        if (code == null) {
            return false;
        }
        return code.isReady();
    }

    // Gives up after three attempts; the first one saves the original location.
    public final boolean redirect(String location) {
        // offset counts redirects here, starting from the 0 set by the slot constructor.
        if (offset >= 3) {
            return false;
        }
        offset++;
        // The spot is recomputed from the new location and the code dropped, so until setCode or
        // attach, fillBuffer only waits.
        bufferPos = Code.resolve(location, null);
        code = null;
        if (offset == 1) {
            slots[90] = slots[53];
        }
        slots[53] = location;
        flags[46] = 0;
        return true;
    }

    public final void allocateBuffer() {
        // A 32 KiB window, the largest back-reference distance DEFLATE allows.
        initWindow(new byte[32768]);
    }

    public final void extendWindow(int amount) {
        windowSize += amount;
    }

    /**
     * Supplies compressed input when no dataIn is set; the array replaces oneByte, and
     * nextInputByte asks the Code for more once inPos reaches inEnd.
     */
    public final void setInput(byte[] buff, int off, int len) {
        oneByte = buff;
        inPos = off;
        inEnd = off + len;
    }

    public final void setLength(int val) {
        pendingLength = val;
    }

    /**
     * Completes a slot read: st becomes fillBuffer's result (0 makes it ask again), and clearing
     * buffer is what ends its wait loop.
     */
    public synchronized final void setState(int st) {
        state = st;
        buffer = null;
        notifyAll();
    }

    public final void markClosed() {
        closed = true;
        Code.notifyWaiters(this);
    }

    /**
     * After this, a pending or later slot read returns -1 if closed is set and otherwise throws
     * IOException; status is kept for getEndMark.
     */
    public final void finishWith(int status) {
        finished = true;
        readIndex = status;
        Code.notifyWaiters(this);
    }

    public final void initWindow(byte[] buff) {
        buffer = buff;
        // windowSize follows the given array, so a smaller array gives a smaller wrap point and
        // distance bound.
        windowSize = buff.length;
        // distBase[0] is zero only before the first build, so the shared static tables are filled
        // once for all instances.
        if (distBase[0] == 0) {
            distBase[0] = 1;
            distBase[1] = 2;
            for (int i = 1; i < 29; i++) {
                // Distance bases: i=1 gives 1+1+1=3, i=4 gives 4+2+1=7 and i=28 gives
                // 16384+8192+1=24577, matching DEFLATE's codes 2, 5 and 29.
                distBase[i + 1] = (1 << i / 2) + (1 << (i - 1) / 2) + 1;
            }
            int n = 3;
            for (int i = 0; i < 28; i++) {
                lengthBase[i] = n;
                // Steps are 1 for the first eight length codes, then 1<<((i-4)/4): i=8 adds 2 (11
                // to 13), i=12 adds 4 (19 to 23).
                n += i < 8 ? 1 : 1 << (i - 4) / 4;
            }
            // The formula would give 259 here; DEFLATE's code 285 is exactly 258 with no extra
            // bits.
            lengthBase[28] = 258;
        }
    }

    public final int getSpot() {
        return bufferPos;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final boolean isReleased() {
        // slots is null from the start in every mode but slot streams, and clearRefs nulls it
        // there.
        return slots == null;
    }

    public final boolean isActive() {
        return code.isRunning();
    }

    public final Code getCodeOwner() {
        return code.getOwner();
    }

    public final int getDepth() {
        return this.depth;
    }

    public final int[] getFlags() {
        return flags;
    }

    public final byte[] getBuffer() {
        return buffer;
    }

    public final int getLimit() {
        return limit;
    }

    public final int getLimitValue() {
        return limit;
    }

    public final int getState() {
        return state;
    }

    public final int getEndMark() {
        return readIndex;
    }

    public final int getWindowSize() {
        return windowSize;
    }

    public final int getSavedLength() {
        return pendingLength;
    }

    public final void setCode(Code code) {
        this.code = code;
    }

    public final void clearRefs() {
        slots = null;
        flags = null;
    }

    public final void markFlag() {
        flags[46] = 1;
    }

    public final void attach(Code code, int depth) {
        this.code = code;
        this.depth = depth;
    }

    public final void detach() {
        code = null;
    }

    public final void setChain(InflateStream chainStream) {
        chain = chainStream;
    }

    public final InflateStream getChain() {
        return chain;
    }

    public final void startTimer() {
        startTime = System.currentTimeMillis();
    }

    public final int elapsedMillis() {
        // The elapsed time is cut to int, so it wraps after about 24 days.
        return (int) (System.currentTimeMillis() - startTime);
    }

    public final void setDataInput(DataInputStream dataIn) {
        // Gives the decoder a 32 KiB window and takes compressed bytes from dataIn, which
        // nextInputByte prefers over any setInput array.
        allocateBuffer();
        this.dataIn = dataIn;
    }

    public final boolean isFlagSet() {
        return flags[46] != 0;
    }

    /**
     * Removes seek from the singly linked chain that starts at this and returns the new head: the
     * next node when seek is this, else this; if seek is not in the chain nothing changes.
     */
    public final InflateStream unlink(InflateStream seek) {
        InflateStream head;
        if (seek == this) {
            head = chain;
            chain = null;
        } else {
            for (InflateStream node = this; node.chain != null; node = node.chain) {
                if (node.chain == seek) {
                    node.chain = seek.chain;
                    seek.chain = null;
                    break;
                }
            }
            head = this;
        }
        return head;
    }

    private boolean wrapped;
    private InputStream source;
    public DataInputStream dataIn;
    private long startTime;

    private int offset;
    private byte[] oneByte;
    public int limit;
    private int bufferPos;
    private int windowSize;

    // Slot stream on the connection at spot
    public InflateStream(Object[] arr, int[] ints, int spot) {
        super();
        offset = 0;
        oneByte = new byte[1];
        slots = arr;
        flags = ints;
        bufferPos = spot;
        ints[46] = 0;
        // Moves the Hashtable out of slot 9, clearing the slot, after resetting the flag that
        // isFlagSet reads.
        table = (Hashtable) arr[9];
        arr[9] = null;
    }

    // Buffered wrapper over source
    public InflateStream(InputStream source) {
        super();
        this.wrapped = true;
        // closed marks buffered mode here; offset and limit both start at 0, so the first read
        // refills.
        this.closed = true;
        this.source = source;
        this.buffer = new byte[1024];
    }

    public InflateStream(InputStream source, byte unused) {
        super();
        // With neither closed nor finished set, reads pass straight through to source.
        this.wrapped = true;
        this.source = source;
    }

    // Bounded reader over dataIn
    public InflateStream(byte unused) {
        super();
        this.wrapped = true;
        // finished marks bounded mode; forStream or openResource then set dataIn and limit.
        this.finished = true;
    }

    public static InflateStream forStream(InputStream stream, int length) {
        InflateStream result = new InflateStream((byte) 0);
        result.dataIn = new DataInputStream(stream);
        result.limit = length;
        return result;
    }

    // Positions a bounded reader on entry "index" of the bundled resource data.
    public static InflateStream openResource(int id) throws IOException {
        InflateStream result = new InflateStream((byte) 0);
        // The top bit of the 16-bit id is dropped; the low 15 bits select the entry.
        int index = id & 0x7fff;
        result.dataIn = new DataInputStream(new ByteArrayInputStream(Code.getResourceData()));
        Code owner = Code.current();
        short headerSize = result.dataIn.readShort();
        Code.skip(result.dataIn, headerSize);
        result.dataIn.readShort();
        // After the header and a second short, dataIn skips index*6+6 bytes plus the owner's entry
        // offset; for index 2 that is 18 bytes plus the offset, and limit then stops reads at the
        // entry's length.
        int tableSize = index * 6 + 6;
        int entryOffset = owner.entryOffset(index);
        result.limit = owner.entryLength(index);
        Code.skip(result.dataIn, entryOffset + tableSize);
        return result;
    }

    public static InflateStream openRecord(int type, String name) throws IOException {
        // Store and key come from the same Code helpers RecordOutputStream.close uses, so a record
        // written there reads back under the same names.
        String store = Code.storeName(type);
        String key = Code.recordKey(type, name);
        return Code.storage.openStream(store, key);
    }

    // Inflate state
    private static int[] lengthBase = new int[29];
    /**
     * Bases for length symbols 257..285 and distance symbols 0..29, filled once by initWindow and
     * shared by all instances.
     */
    private static int[] distBase = new int[30];
    private int inPos;
    private int inEnd;
    /**
     * Bits left over from the last input byte, used low bit first; bitCount says how many remain.
     */
    private int bitBuffer;
    private int bitCount;
    /**
     * Huffman trees stored as pairs of child entries; a leaf holds symbol|0x8000, which reads
     * negative. 574 entries fit the 287 internal nodes of a 288-leaf tree, 62 the 31 of a 32-leaf
     * one.
     */
    private short[] litLenTable;
    private short[] distTable;
    private byte[] codeLengths;

    public InflateStream() {
        super();
        this.standalone = true;
        // State 6 matches no case, so the first read goes straight to the first block header.
        this.state = 6;
        // limit holds the last header's final-block flag and starts clear.
        this.limit = 0;
        this.bitCount = 0;
        this.litLenTable = new short[574];
        this.distTable = new short[62];
        this.codeLengths = new byte[288];
    }

    // Set only by the DEFLATE decoder's constructor.
    private boolean standalone;

    public final void close() throws IOException {
        if (standalone) {
            super.close();
            return;
        }
        // InputStream's own close does nothing, so in buffered mode source stays open; the other
        // wrapped modes hand dataIn to Code.closeInput, and slot streams are released to Code.
        if (wrapped) {
            if (closed) {
                super.close();
            } else {
                Code.closeInput(dataIn);
                dataIn = null;
            }
        } else {
            Code.release(this, false);
        }
    }

    public final long lastModified(String name) {
        return 0;
    }

    public final boolean isLocked(String name) {
        return false;
    }

    public final void commit() {
    }

    public final void rollback() {
    }

    public final boolean readBoolean() throws IOException {
        return readRawByte() != 0;
    }

    public final byte readByte() throws IOException {
        return (byte) readRawByte();
    }

    public final int readUnsignedByte() throws IOException {
        return readRawByte();
    }

    public final short readShort() throws IOException {
        // Values are varints, so a short can take more than two bytes; the cast keeps the low 16
        // bits.
        return (short) readVarInt();
    }

    public final int readInt() throws IOException {
        return readVarInt();
    }

    public final long readLong() {
        return -1L;
    }

    public final int readUnsignedShort() throws IOException {
        return readVarInt();
    }

    public final char readChar() throws IOException {
        return (char) readVarInt();
    }

    public final String readUTF() {
        return null;
    }

    // Java SE's DataInput declares these three as well; this stream does not provide them.
    public final String readLine() {
        return null;
    }

    public final float readFloat() {
        return 0;
    }

    public final double readDouble() {
        return 0;
    }

    public final int skipBytes(int count) throws IOException {
        return (int) skip(count);
    }

    public final byte[] readRecord(String key) {
        return null;
    }

    private int readRawByte() throws IOException {
        int b;
        // End of stream raises an EOFException and never returns -1.
        if ((b = read()) == -1) {
            throw new EOFException();
        }
        return b;
    }

    // 7 bits per byte, most significant group first; the high bit marks continuation
    private int readVarInt() throws IOException {
        // Example: bytes 0x81 0x01 give 1, then (1<<7)|1 = 129.
        int result = readRawByte();
        int val = result & 127;
        if ((result & 128) != 0) {
            do {
                val <<= 7;
                result = readRawByte();
                val |= result & 127;
            }
            while ((result & 128) != 0);
        }
        return val;
    }

    // A read may give fewer bytes than asked, so reads go on until len bytes have come.
    public final void readFully(byte[] buf, int off, int len) throws IOException {
        for (int count; len > 0; off += count, len -= count) {
            if ((count = read(buf, off, len)) <= 0) {
                throw new EOFException();
            }
        }
    }

    public final void readFully(byte[] bytes) throws IOException {
        readFully(bytes, 0, bytes.length);
    }

    public final int readStreamByte() throws IOException {
        // The bounded reads check limit before touching dataIn, so one that would pass the limit
        // throws EOFException without consuming anything.
        if (offset == limit) {
            throw new EOFException();
        }
        ++offset;
        return dataIn.readByte();
    }

    public final int readShortValue() throws IOException {
        if (offset + 2 > limit) {
            throw new EOFException();
        }
        offset += 2;
        return dataIn.readShort();
    }

    public final int readIntValue() throws IOException {
        if (offset + 4 > limit) {
            throw new EOFException();
        }
        offset += 4;
        return dataIn.readInt();
    }

    public final long readLongValue() throws IOException {
        if ((offset + 8) > limit) {
            throw new EOFException();
        }
        offset += 8;
        return dataIn.readLong();
    }

    public final int skipBytesCount(int count) throws IOException {
        // With limit 10, offset 8 and count 5, two bytes are skipped, offset reaches 10, and then
        // EOFException is thrown.
        int available = Math.min(count, limit - offset);
        Code.skip(this.dataIn, available);
        offset += available;
        if (count != available) {
            throw new EOFException();
        }
        return count;
    }

    private int fillBuffer(byte[] buff, int off, int len) throws IOException {
        // Publishes the request (limit = offset into buff, state = length, buffer = target), then
        // alternates between letting the attached Code service it and waiting up to a second,
        // until setState clears buffer.
        limit = off;
        state = len;
        buffer = buff;
        Code.notifyWaiters(this);
        for (;;) {
            // finished is checked first on each pass, so finishWith ends even a request the Code
            // never served.
            if (finished) {
                if (closed) {
                    return -1;
                }
                throw new IOException();
            }
            Code c = code;
            if (c != null) {
                c.service(this);
            }
            if (buffer == null) {
                break;
            } else {
                Code.waitOn(this, 1000);
            }
        }
        // A nonzero state is returned as the count; 0 posts the request again through read.
        return state == 0 ? read(buff, off, len) : state;
    }

    public final int read() throws IOException {
        if (standalone) {
            // read returns 0 at end of data; else the byte just produced sits at bufferPos - 1.
            return read(null, 0, 1) == 0 ? -1 : buffer[bufferPos - 1] & 255;
        }
        if (wrapped) {
            if (closed) {
                if (limit == offset) {
                    // A refill puts the byte count in offset and restarts the read index limit at
                    // 0.
                    offset = source.read(buffer);
                    if (offset < 0) {
                        // The fill count goes back to the read index, so the next read refills.
                        offset = limit;
                        return -1;
                    }
                    limit = 0;
                }
                return buffer[limit++] & 255;
            }
            // Bounded mode: at most limit bytes of dataIn, with offset counting what was read.
            if (finished) {
                int read;
                if (offset == limit || (read = dataIn.read()) < 0) {
                    return -1;
                }
                offset++;
                return read;
            }
            return source.read();
        }
        // Slot streams read a single byte through a full request into oneByte.
        return read(oneByte, 0, 1) < 0 ? -1 : (oneByte[0] & 255);
    }

    private int nextInputByte() throws IOException {
        // dataIn.readByte is signed, but the bit readers use only its low eight bits before the
        // next refill and the stored copy casts back to byte, so the sign extension does no harm.
        if (dataIn != null) {
            return dataIn.readByte();
        }
        // Without dataIn, requestInput is called until setInput supplies bytes; offset counts
        // bytes taken from the array in the current read call.
        while (inPos >= inEnd) {
            this.code.requestInput(true);
        }
        ++offset;
        return oneByte[inPos++] & 255;
    }

    private int readBits(int count) throws IOException {
        // With byte 0x06 waiting, readBits(1) gives 0 and then readBits(2) gives 3, as DEFLATE
        // packs header fields from the low bit up.
        int result = 0;
        for (int i = 0; i < count; i++) {
            if (bitCount == 0) {
                bitBuffer = nextInputByte();
                bitCount = 8;
            }
            result |= (bitBuffer & 1) << i;
            bitBuffer >>>= 1;
            bitCount--;
        }
        return result;
    }

    /**
     * Builds canonical codes: within each length, symbols in order take consecutive codes, and
     * code shifts left when the length grows. Each code is walked from its top bit, since Huffman
     * codes arrive most significant bit first. Example: lengths A=1, B=2, C=2 give A=0, B=10,
     * C=11.
     */
    private static void buildHuffman(byte[] codeLengths, int numSymbols, short[] table) {
        for (int i = 0; i < table.length; i++) {
            table[i] = 0;
        }
        short nextFree = 2;
        int code = 0;
        for (int bitLen = 1; bitLen <= 16; bitLen++) {
            for (short sym = 0; sym < numSymbols; sym++) {
                if (codeLengths[sym] == bitLen) {
                    int node = 0;
                    for (int bit = bitLen - 1; bit >= 0; bit--) {
                        if ((code & (1 << bit)) != 0) {
                            node++;
                        }
                        if (bit != 0) {
                            // 0 can mean no child yet because the root at 0 is never anyone's
                            // child; new child pairs come from nextFree.
                            if (table[node] == 0) {
                                table[node] = nextFree;
                                node = nextFree;
                                nextFree += 2;
                            } else {
                                node = table[node];
                            }
                        } else {
                            table[node] = (short) (sym | 32768);
                        }
                    }
                    code++;
                }
            }
            code <<= 1;
        }
    }

    // Rejects code lengths that describe more codes than a prefix code can hold
    private static void checkLengths(byte[] lengths, int count) throws IOException {
        // Each code of length n uses 2^(16-n) of 65536: two 1-bit codes fill it exactly and a
        // third would overflow; sets that use less are accepted.
        int total = 0;
        for (int i = 0; i < count; i++) {
            if (lengths[i] != 0) {
                total += 1 << (16 - lengths[i]);
            }
        }
        if (total > 65536) {
            throw new IOException();
        }
    }

    private int decodeSymbol(short[] table) throws IOException {
        // Walks one input bit per step from node 0 until it reaches a leaf, whose short is
        // negative; masking with 0xFFF drops the leaf marker to leave the symbol.
        int node = 0;
        while (node >= 0) {
            if (bitCount == 0) {
                bitBuffer = nextInputByte();
                bitCount = 8;
            }
            node = table[node + (bitBuffer & 1)];
            bitBuffer >>>= 1;
            bitCount--;
        }
        return node & 0xFFF;
    }

    private byte[] readCodeLengths(short[] clCodeTable, int count) throws IOException {
        // Symbols 0-15 are lengths; 16 repeats the previous one 3-6 times (2 extra bits), 17
        // writes 3-10 zeros (3 bits), 18 writes 11-138 zeros (7 bits). Example: 18 with extra bits
        // 0 gives 0+3+8 = 11 zeros.
        byte[] lengths = new byte[count];
        int i = 0;
        while (i < count) {
            int sym = decodeSymbol(clCodeTable);
            if (sym < 16) {
                lengths[i++] = (byte) sym;
            } else {
                int repeat = readBits(sym == 18 ? 7 : sym - 14) + 3;
                if (sym == 18) {
                    repeat += 8;
                }
                if ((sym == 16 && i == 0) || repeat > count - i) {
                    throw new IOException();
                }
                byte fill = sym > 16 ? 0 : lengths[i - 1];
                while (repeat-- > 0) {
                    lengths[i++] = fill;
                }
            }
        }
        return lengths;
    }

    private boolean copyPending() {
        // Copies byte by byte, so an overlapping match such as distance 1, length 5 repeats the
        // last byte; returns true at the read's stop point with the rest left in pendingLength.
        while (pendingLength-- > 0) {
            buffer[bufferPos++] = buffer[readIndex++];
            if (readIndex == windowSize) {
                readIndex = 0;
            }
            if (depth == bufferPos) {
                return true;
            }
        }
        return false;
    }

    private boolean decodeBlock() throws IOException {
        // Returns true when the stop point is reached mid-block and false at end-of-block 256; a
        // match cut off by the previous call is finished first.
        if (pendingLength > 0 && copyPending()) {
            return true;
        }
        int sym;
        while ((sym = decodeSymbol(litLenTable)) != 256) {
            if (sym > 256) {
                int lenIdx = sym - 257;
                if (lenIdx >= lengthBase.length) {
                    throw new IOException();
                }
                pendingLength = lengthBase[lenIdx];
                // Length codes 265..284 carry (lenIdx/4)-1 extra bits: 265 (index 8) has 1 and 281
                // (index 24) has 5.
                if (lenIdx > 7 && lenIdx != 28) {
                    pendingLength += readBits((lenIdx / 4) - 1);
                }
                int distSym = decodeSymbol(distTable);
                if (distSym >= distBase.length) {
                    throw new IOException();
                }
                int distance = distBase[distSym];
                // Distance codes from 4 up carry (distSym/2)-1 extra bits: 4 has 1 and 29 has 13.
                if (distSym > 3) {
                    distance += readBits((distSym / 2) - 1);
                }
                if (distance > windowSize) {
                    throw new IOException();
                }
                // Example: window 32768, bufferPos 10 and distance 20 give -10, wrapped to 32758.
                readIndex = bufferPos - distance;
                if (readIndex < 0) {
                    readIndex += windowSize;
                }
                if (copyPending()) {
                    return true;
                }
            } else {
                buffer[bufferPos++] = (byte) sym;
            }
            if (depth == bufferPos) {
                return true;
            }
        }
        return false;
    }

    public final int read(byte[] buf, int off, int len) {
        // RecordStorage.read declares no checked exceptions, so they are rethrown unchecked
        try {
            if (standalone) {
                offset = 0;
                // bufferPos wraps only here, so a call's bytes always sit contiguously from start
                // to bufferPos; with window 32768, bufferPos 32760 and len 100, at most 8 bytes
                // come back.
                if (bufferPos == windowSize) {
                    bufferPos = 0;
                }
                int room = windowSize - bufferPos;
                int count = len < room ? len : room;
                depth = bufferPos + count;
                int start = bufferPos;
                // Stops at depth, at the end of the final block, or when array input runs out;
                // with dataIn only the first two apply.
                inflate:
                while (depth != bufferPos && (dataIn != null || inPos < inEnd)) {
                    // Cases 0, 1 and 2 set up a block and fall through into decode states 3, 4 and
                    // 5, which are also where a later call resumes.
                    switch (state) {
                        case 0:
                            {
                                // stored block: LEN, then NLEN which is skipped
                                bitCount = 0;
                                pendingLength = readBits(16);
                                readBits(16);
                                state = 3;
                            }
                        case 3:
                            while (pendingLength > 0) {
                                pendingLength--;
                                buffer[bufferPos++] = (byte) nextInputByte();
                                if (depth == bufferPos) {
                                    break inflate;
                                }
                            }
                            // Block done: go on to read the next header below.
                            break;
                        case 1:
                            {
                                // fixed Huffman tables
                                int i;
                                for (i = 0; i < 144; i++) {
                                    codeLengths[i] = 8;
                                }
                                for (; i < 256; i++) {
                                    codeLengths[i] = 9;
                                }
                                for (; i < 280; i++) {
                                    codeLengths[i] = 7;
                                }
                                for (; i < 288; i++) {
                                    codeLengths[i] = 8;
                                }
                                buildHuffman(codeLengths, 288, litLenTable);
                                for (int j = 0; j < 32; j++) {
                                    codeLengths[j] = 5;
                                }
                                buildHuffman(codeLengths, 32, distTable);
                                state = 4;
                            }
                        case 4:
                            if (decodeBlock()) {
                                break inflate;
                            }
                            break;
                        case 2:
                            {
                                // dynamic Huffman tables
                                int numLitLen = readBits(5) + 257;
                                // HLIT, HDIST and HCLEN: 257-288 literal/length lengths, 1-32
                                // distance lengths, 4-19 code-length lengths.
                                int numDist = readBits(5) + 1;
                                int numCodeLen = readBits(4) + 4;
                                // Code-length lengths come in the order
                                // 16,17,18,0,8,7,9,6,10,5,11,4,12,3,13,2,14,1,15: i=5 gives 7-0=7,
                                // i=6 gives 8+1=9, and those past numCodeLen are 0.
                                for (int i = 0; i < 19; i++) {
                                    int idx;
                                    if (i < 3) {
                                        idx = i + 16;
                                    } else if (i == 3) {
                                        idx = 0;
                                    } else if ((i & 1) == 1) {
                                        idx = 7 - (i - 5 >>> 1);
                                    } else {
                                        idx = 8 + (i - 4 >>> 1);
                                    }
                                    codeLengths[idx] = i < numCodeLen ? (byte) readBits(3) : 0;
                                }
                                short[] clTree = new short[36];
                                checkLengths(codeLengths, 19);
                                buildHuffman(codeLengths, 19, clTree);
                                // Both sets of lengths come as one run, as a repeat may cross from
                                // one into the other.
                                byte[] litLenLengths = readCodeLengths(clTree, numLitLen + numDist);
                                checkLengths(litLenLengths, numLitLen);
                                buildHuffman(litLenLengths, numLitLen, litLenTable);
                                byte[] distLengths = new byte[numDist];
                                // The distance lengths are the tail after the first numLitLen
                                // entries.
                                System.arraycopy(litLenLengths, numLitLen, distLengths, 0, numDist);
                                checkLengths(distLengths, numDist);
                                buildHuffman(distLengths, numDist, distTable);
                                state = 5;
                            }
                        case 5:
                            if (!decodeBlock()) {
                                break;
                            }
                            break inflate;
                        case 7:
                            // After the final block every call returns 0, which read() maps to -1.
                            return 0;
                        default:
                            break;
                    }
                    // limit holds the final-block flag of the previous header
                    if (limit == 1) {
                        state = 7;
                        break;
                    }
                    // New header: BFINAL into limit, BTYPE into state.
                    limit = readBits(1);
                    state = readBits(2);
                }
                if (buf != null) {
                    // buf is null for read(), which takes its byte straight from the window.
                    System.arraycopy(buffer, start, buf, off, bufferPos - start);
                }
                return bufferPos - start;
            }
            if (wrapped) {
                if (closed) {
                    if (buf == null) {
                        throw new NullPointerException();
                    }
                    if (off >= 0 && len >= 0 && off + len <= buf.length) {
                        if (len == 0) {
                            return 0;
                        }
                        // Only an empty buffer triggers a refill, through read(), so one call
                        // never reads source twice. Example: empty buffer, len 10 and a refill of
                        // 1024 give 1 + min(1023, 9) = 10.
                        int extra = 0;
                        if (limit == offset) {
                            int value;
                            if ((value = read()) < 0) {
                                return -1;
                            }
                            buf[off++] = (byte) value;
                            len--;
                            extra = 1;
                        }
                        int count;
                        if ((count = Math.min(offset - limit, len)) > 0) {
                            System.arraycopy(buffer, limit, buf, off, count);
                            limit += count;
                        }
                        return extra + count;
                    }
                    throw new IndexOutOfBoundsException();
                }
                // Without finished, as in read(), array reads pass straight through to source.
                if (!finished) {
                    return source.read(buf, off, len);
                }
                // At the limit this throws EOFException, while read() returns -1.
                if (offset == limit && len > 0) {
                    throw new EOFException();
                }
                int count;
                // Reads are capped at the bytes left before limit.
                if ((count = dataIn.read(buf, off, Math.min(len, limit - offset))) < 0) {
                    throw new EOFException();
                }
                offset += count;
                return count;
            }
            // Slot streams hand every array read to the attached Code.
            return fillBuffer(buf, off, len);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The cast to T is unchecked and erased, so the throwable leaves unchanged; the
     * RuntimeException return type only lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
