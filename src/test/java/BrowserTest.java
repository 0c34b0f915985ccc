/*
 * Runs the MIDlet end to end in MicroEmulator without a window. start writes a temporary JAD,
 * adding a Home line where one is given, and launches it; text polls the emulator's display for a
 * new Form and returns the text of its first item; server answers /home with a fixed body and
 * counts its requests. One test takes the MIDlet through pause, resume and the controller's Exit
 * command. The other checks that a live page comes first, then its stored copy, then the bundled
 * start page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a window, as a user would with a JAD, against a
 * page server on 127.0.0.1.
 */
public class BrowserTest {

    static String start(String home) throws IOException {
        File jad = File.createTempFile("Browser", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            // MIDlet-1 gives the name, an empty icon and the class; the Home line is what the main
            // task reads through getAppProperty.
            out.write("MIDlet-1: Browser, , Browser\nMIDlet-Name: Browser\nMIDlet-Vendor: Browser\nMIDlet-Version: 1.0\n");
            if (home != null) {
                out.write("Home: " + home + "\n");
            }
        }
        Headless.main(new String[] {"--propertiesjad", jad.getPath(), "Browser"});
        // With null as the previous page any Form matches, so start returns the first page the
        // MIDlet shows.
        return text(null);
    }

    // The text of the first Form shown other than previous.
    static String text(Form previous) {
        // The page is set by the main task's thread once loading ends, not by the call that starts
        // the MIDlet, so this loop polls for up to ten seconds.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            MIDletAccess access = MIDletBridge.getMIDletAccess();
            Displayable current = access == null ? null : access.getDisplayAccess().getCurrent();
            if (current instanceof Form && current != previous) {
                // Form.append of a String adds a StringItem, and the main task appends exactly
                // one, so item 0 holds the page text.
                return ((StringItem) ((Form) current).get(0)).getText();
            }
            Thread.yield();
        }
        throw new AssertionError("no page shown");
    }

    static HttpServer server(AtomicInteger requests) throws IOException {
        // Port 0 lets the system choose a free port, which the tests read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/home", exchange -> {
            requests.incrementAndGet();
            byte[] body = "home page".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void startsPausesResumesAndExits() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = server(requests);
        try {
            start("http://127.0.0.1:" + server.getAddress().getPort() + "/home");
            MIDletAccess access = MIDletBridge.getMIDletAccess();
            Field paused = access.midlet.getClass().getDeclaredField("paused");
            paused.setAccessible(true);
            access.pauseApp();
            assertTrue(paused.getBoolean(access.midlet));
            access.startApp();
            assertFalse(paused.getBoolean(access.midlet));
            // The pause gives a resumed MIDlet time to make another request; the count of 1 shows
            // the test expects resuming not to load Home again.
            Thread.sleep(200);
            assertEquals(1, requests.get());

            CommandListener controller = (CommandListener) access.midlet.getClass().getField("controller").get(null);
            controller.commandAction(new Command("Exit", Command.EXIT, 1), access.getDisplayAccess().getCurrent());
            // Exit goes through AppController to handler.exit, and the test takes a null context
            // to mean that the MIDlet has ended.
            assertNull(MIDletBridge.getMIDletContext(access.midlet));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void showsThePageElseItsStoredCopyElseTheStartPage() throws Exception {
        HttpServer server = server(new AtomicInteger());
        String home = "http://127.0.0.1:" + server.getAddress().getPort() + "/home";
        assertEquals("home page", start(home));
        // With the server stopped, the next start fails to load Home and falls back to the copy
        // that the first load stored.
        server.stop(0);
        Form page = (Form) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        MIDletBridge.getMIDletAccess().destroyApp(true);
        // Started again in the same emulator, which keeps its record stores.
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Passing the old Form makes text wait for the page of the restarted MIDlet rather than
        // return the one still shown.
        assertEquals("home page", text(page));

        // This new headless start has no stored copy and no server, so load ends in its last
        // fallback.
        assertEquals("Could not load " + home, start(home));
        // Without Home, the main task inflates resource entry 0 and shows it as the start page.
        assertTrue(start(null).startsWith("No home page is set."));
    }
}
