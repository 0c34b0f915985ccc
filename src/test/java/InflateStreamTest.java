/*
 * Checks InflateStream both as a raw DEFLATE decoder and as a buffered, bounded and
 * variable-length data reader. text builds repeatable word text, deflate compresses it with
 * java.util.zip.Deflater, and inflate feeds the result to a fresh InflateStream through
 * setDataInput and collects output until read gives 0. The tests check round trips for each block
 * type, bad and cut input, and the readers' results on hand-built byte arrays.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.Deflater;
import org.junit.Test;

public class InflateStreamTest {

    // Words picked by a fixed sequence: text that compresses, with matches near and far.
    static byte[] text(int length) {
        String[] words = {"page ", "link ", "the ", "browser ", "record ", "stream\n", "a ", "of "};
        StringBuilder text = new StringBuilder();
        // Each step is a linear congruential update in int arithmetic, where overflow wraps, and
        // bits 16 to 18 pick a word, so every run gives the same text; seed 7 gives 7 >>> 16 = 0,
        // which is "page ".
        for (int seed = 7; text.length() < length; seed = seed * 1103515245 + 12345) {
            text.append(words[(seed >>> 16) & 7]);
        }
        // The substring cuts the last word to an exact length, and every word is ASCII, so there
        // is one byte per character.
        return text.substring(0, length).getBytes();
    }

    static byte[] deflate(byte[] data, int level) {
        // Passing true gives raw DEFLATE data with no zlib header or checksum, which is the form
        // InflateStream decodes.
        Deflater deflater = new Deflater(level, true);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            // deflate returns how many bytes it put into the buffer, possibly 0, so the loop ends
            // on finished and not on that count.
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        return out.toByteArray();
    }

    // The decoder gives 0 at the end of the data.
    static byte[] inflate(byte[] raw) {
        InflateStream in = new InflateStream();
        in.setDataInput(new DataInputStream(new ByteArrayInputStream(raw)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1000];
        int count;
        while ((count = in.read(buffer, 0, buffer.length)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    @Test
    public void decodesStoredFixedAndDynamicBlocks() {
        byte[] small = text(60);
        byte[] large = text(100000);
        // Level 0 gives stored blocks, 100000 bytes being more than the 65535 one stored block can
        // hold; level 9 on 60 bytes and on 100000 bytes is expected to give fixed and dynamic
        // blocks, which the header check below confirms.
        byte[][] cases = {deflate(large, 0), deflate(small, 9), deflate(large, 9)};
        for (int type = 0; type < 3; type++) {
            // BTYPE, bits 1 and 2 of the first byte: 0 stored, 1 fixed, 2 dynamic.
            assertEquals(type, (cases[type][0] >> 1) & 3);
            assertArrayEquals(type == 1 ? small : large, inflate(cases[type]));
        }
        // A dynamic block whose last code length, 2 for symbol 255, is repeated by code 16 over
        // symbol 256 and the four distance codes; its data is "abba".
        byte[] crossing = {0x05, (byte) 0x83, 0x05, 0x09, 0x00, 0x00, 0x00, (byte) 0x80, (byte) 0xb6,
            (byte) 0xea, (byte) 0xff, 0x0f, 0x26, (byte) 0xca};
        assertArrayEquals("abba".getBytes(), inflate(crossing));
    }

    @Test
    public void badDataGivesAnIOException() {
        // A final fixed block whose first symbol is 286, a length code DEFLATE does not have.
        assertThrows(IOException.class, () -> inflate(new byte[] {0x1b, 0x03}));
        // Half the compressed data leaves the decoder asking for input partway through; the test
        // expects this to surface as an EOFException rather than as a short result.
        byte[] raw = deflate(text(5000), 9);
        assertThrows(EOFException.class, () -> inflate(Arrays.copyOf(raw, raw.length / 2)));
    }

    @Test
    public void bufferedWrapperReadsAcrossRefills() throws IOException {
        byte[] data = text(3000);
        // The one-argument form buffers a plain stream: 1 byte, then four reads of 700 bytes
        // (2800), leaves 199 for the last read before the loop ends.
        InflateStream in = new InflateStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(in.read());
        byte[] buffer = new byte[700];
        int count;
        while ((count = in.read(buffer, 0, buffer.length)) > 0) {
            out.write(buffer, 0, count);
        }
        assertArrayEquals(data, out.toByteArray());
        // After the end, both read forms give -1 again.
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(buffer, 0, 1));

        InflateStream mixed = new InflateStream(new ByteArrayInputStream(new byte[] {1, 5, 7}));
        assertEquals(1, mixed.read());
        // readInt takes a single byte here because 5 has its high bit clear, and readByte then
        // reads the next byte, 7.
        assertEquals(5, mixed.readInt());
        assertEquals(7, mixed.readByte());
    }

    @Test
    public void dataInputReadsVariableLengthIntegers() throws IOException {
        InputStream source = new ByteArrayInputStream(new byte[] {(byte) 0x81, 0x00, 0x05, (byte) 0xc2, (byte) 0x80, 0x01, (byte) 0xff, 1, 2, 3}) {
            // One byte a call, as a network stream may give.
            public synchronized int read(byte[] buffer, int off, int len) {
                return super.read(buffer, off, Math.min(len, 1));
            }
        };
        InflateStream in = new InflateStream(source, (byte) 0);
        // A set high bit means another byte follows, with 7 bits taken from each byte: 0x81 gives
        // 1, then 0x00 makes (1 << 7) | 0 = 128.
        assertEquals(128, in.readInt());
        assertEquals(5, in.readShort());
        // 0xc2 keeps 0x42, 0x80 adds seven zero bits, and 0x01 ends the number: 66 << 14 | 1 =
        // 1081345.
        assertEquals((0x42 << 14) | 1, in.readUnsignedShort());
        assertEquals(-1, in.readByte());
        byte[] rest = new byte[2];
        // readFully gathers both bytes across one-byte reads; read then gives only 1 because one
        // byte is left, and readInt then finds none.
        in.readFully(rest);
        assertArrayEquals(new byte[] {1, 2}, rest);
        assertEquals(1, in.read(rest, 0, 2));
        assertEquals(3, rest[0]);
        assertThrows(EOFException.class, in::readInt);
    }

    @Test
    public void boundedReaderStopsAtItsLimit() throws IOException {
        byte[] data = {0, 0, 1, 2, 0, 3, 9, 8, 7, 6};
        // The limit of 7 hides the last three bytes; readIntValue reads four fixed bytes,
        // 0x00000102.
        InflateStream in = InflateStream.forStream(new ByteArrayInputStream(data), 7);
        assertEquals(0x0102, in.readIntValue());
        // Three bytes remain, too few for an int; the test then expects readShortValue to still
        // read 0, 3, so the failed read consumes nothing.
        assertThrows(EOFException.class, in::readIntValue);
        assertEquals(3, in.readShortValue());
        assertEquals(9, in.readStreamByte());
        assertThrows(EOFException.class, in::readStreamByte);
        // At the limit, reading into an array raises an EOFException, while the single-byte read
        // below returns -1.
        assertThrows(EOFException.class, () -> in.read(new byte[1], 0, 1));
        assertEquals(-1, in.read());

        InflateStream skipping = InflateStream.forStream(new ByteArrayInputStream(data), 5);
        assertEquals(3, skipping.skipBytesCount(3));
        assertThrows(EOFException.class, () -> skipping.skipBytesCount(4));
        // The test expects the failed skip to stop at the limit: 3 skipped plus the 2 left gives
        // position 5.
        assertEquals(5, skipping.getPosition());
    }
}
