/*
 * Drives slot streams against a local HttpServer. Each stream is built as Code.load builds one:
 * from a 91-slot array and a 47-int array, with a spot from Code.resolve and a producer Code
 * attached, which the stream calls through service. The server gives a plain page with its own
 * header, a chain of redirects, a deflate body and a cut deflate body. The tests read to -1 and
 * check the header table, the slots that a redirect changes, and that errors surface as
 * IOException.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SlotStreamTest {
    static HttpServer server;
    static String base;
    // Several chunks of the body, and a window of output.
    static final byte[] TEXT = InflateStreamTest.text(40000);

    static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        // A length of -1 sends no body at all; 0 would instead mean a chunked body.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @BeforeClass
    public static void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().add("X-Kind", "plain");
            respond(exchange, 200, "page body".getBytes());
        });
        // /hop/N redirects N times before it reaches /page.
        server.createContext("/hop/", exchange -> {
            // substring(5) drops "/hop/", so "/hop/3" gives 3.
            int left = Integer.parseInt(exchange.getRequestURI().getPath().substring(5));
            // service reads this header as "location" and, where stream.redirect accepts it, goes
            // on through a fresh producer.
            exchange.getResponseHeaders().add("Location", base + (left == 1 ? "/page" : "/hop/" + (left - 1)));
            respond(exchange, 302, new byte[0]);
        });
        server.createContext("/deflate", exchange -> {
            exchange.getResponseHeaders().add("Content-Encoding", "deflate");
            respond(exchange, 200, InflateStreamTest.deflate(TEXT, 9));
        });
        server.createContext("/cut", exchange -> {
            exchange.getResponseHeaders().add("Content-Encoding", "deflate");
            byte[] raw = InflateStreamTest.deflate(TEXT, 9);
            // With the end of the data cut off, the decoder asks for more input, requestInput
            // finds the body at its end and throws, and service finishes the stream with -1.
            respond(exchange, 200, java.util.Arrays.copyOf(raw, raw.length - 20));
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    static Object[] slots(String location) {
        Object[] slots = new Object[91];
        slots[53] = location;
        slots[9] = new Hashtable();
        return slots;
    }

    // A slot stream of location with a producer attached, as the main task makes it.
    static InflateStream open(Object[] slots) {
        InflateStream in = new InflateStream(slots, new int[47], Code.resolve((String) slots[53], null));
        // 1 is the producer task, so run returns at once and this Code serves only through
        // service.
        in.setCode(new Code(null, (char) 1));
        return in;
    }

    static String readAll(InflateStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        // A slot stream ends with -1, not with the decoder's 0.
        while ((count = in.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toString();
    }

    @Test
    public void readsABodyToTheEnd() throws IOException {
        InflateStream in = open(slots(base + "/page"));
        assertEquals("page body", readAll(in));
        assertEquals(-1, in.read());
        // open stores header names in lower case, so "X-Kind" is found as "x-kind".
        assertEquals("plain", in.takeTable(false).get("x-kind"));
        in.close();
        // close hands the spot to Code.release, which closes the connection and clears the
        // stream's references.
        assertTrue(in.isReleased());
    }

    @Test
    public void followsRedirectsDecodesDeflateAndFailsOnErrors() throws IOException {
        Object[] slots = slots(base + "/hop/3");
        assertEquals("page body", readAll(open(slots)));
        // After three hops, the test expects slot 90 to keep the first location and slot 53 to
        // hold the final one.
        assertEquals(base + "/hop/3", slots[90]);
        assertEquals(base + "/page", slots[53]);

        // Four hops is expected to fail where three pass; where redirect declines, service
        // finishes the stream with the 302 status.
        assertThrows(IOException.class, () -> readAll(open(slots(base + "/hop/4"))));
        assertEquals(new String(TEXT), readAll(open(slots(base + "/deflate"))));
        assertThrows(IOException.class, () -> readAll(open(slots(base + "/cut"))));
        // A path with no context gets a 404 from the server, which is outside 2xx, so the stream
        // finishes with that status.
        assertThrows(IOException.class, () -> readAll(open(slots(base + "/missing"))));
    }
}
