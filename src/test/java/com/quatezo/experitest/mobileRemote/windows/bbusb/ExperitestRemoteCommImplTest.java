/*
 * Exercises ExperitestRemoteCommImpl through a channel opened before each test with the PIN below
 * and an empty password. Each sending method is checked against the last line of the log file
 * named by the BBUSB_STUB_LOG environment variable. That line must hold the content type, one
 * space, then the command with its query parameters in a fixed order. Reading methods are checked
 * on the bytes they return: a PNG decoded with ImageIO, and JSON text for the UI dump and locator.
 * Further tests cover the device list, use after close, bad credentials and the main entry point.
 */
package com.quatezo.experitest.mobileRemote.windows.bbusb;

import com.quatezo.experitest.mobileRemote.common.Commands;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

// Runs against the stand-in JNI library (stubs/), with the devices and log that the Surefire config sets.
public class ExperitestRemoteCommImplTest {

    static final long PIN = 0x2100000AL;
    /**
     * Prefix of every command logged with the default content type: the type followed by one
     * space.
     */
    static final String COMMAND = Commands.ContentTypes.COMMAND_CONTENT_TYPE + " ";

    /**
     * Opened in connect() before each test and closed in close() after it.
     */
    ExperitestRemoteCommImpl remoteComm;

    @Before
    public void connect() throws IOException {
        remoteComm = new ExperitestRemoteCommImpl(PIN, "");
    }

    @After
    public void close() {
        remoteComm.close();
    }

    /**
     * Returns only the final log line, so each assertion has to follow the single send it checks.
     */
    static String lastLogged() throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(System.getenv("BBUSB_STUB_LOG")));
        return lines.get(lines.size() - 1);
    }

    @Test
    public void listsConnectedDevices() throws IOException {
        // The static factory must return exactly these two PINs in this order, with the test's own
        // PIN first.
        assertEquals(Arrays.asList(PIN, 0x2100000BL), ExperitestUsbChannelFactory.GetPINs());
    }

    @Test
    public void sendsRawCommandWithDefaultContentType() throws IOException {
        // A null content type falls back to the command type, as the logged prefix shows, while an
        // explicit type replaces that prefix.
        remoteComm.sendCommand("commandString?text=hi", null);
        assertEquals(COMMAND + "commandString?text=hi", lastLogged());
        remoteComm.sendCommand("reset", Commands.ContentTypes.EXPERITEST_LIB_COMMAND_CONTENT_TYPE);
        assertEquals(Commands.ContentTypes.EXPERITEST_LIB_COMMAND_CONTENT_TYPE + " reset", lastLogged());
    }

    @Test
    public void takesScreenshot() throws IOException {
        // getScreenshot fills this buffer with the image's content type in addition to returning
        // the bytes.
        StringBuffer contentType = new StringBuffer();
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(remoteComm.getScreenshot(contentType)));
        assertEquals(Commands.ContentTypes.PNG_CONTENT_TYPE, contentType.toString());
        assertEquals(360, image.getWidth());
        assertEquals(480, image.getHeight());
    }

    @Test
    public void sendsKeyEvents() throws IOException {
        // The two-argument form logs status=0, and the three-argument form passes its status
        // through, here 1.
        remoteComm.sendKeyEvent(27, Commands.PropertiesValues.SIMULATE_KEYEVENT_TYPE_DOWN_VALUE);
        assertEquals(COMMAND + "simulateKey?key=27&status=0&type=keydown", lastLogged());
        remoteComm.sendKeyEvent(27, 1, Commands.PropertiesValues.SIMULATE_KEYEVENT_TYPE_UP_VALUE);
        assertEquals(COMMAND + "simulateKey?key=27&status=1&type=keyup", lastLogged());
    }

    @Test
    public void sendsTouchEvent() throws IOException {
        remoteComm.sendTouchEvent(new TouchEventImpl[] {new TouchEventImpl("fingerDown", 10, 20)});
        assertEquals(COMMAND + "simulateTouchEvent?x=10&y=20&type=fingerDown", lastLogged());
    }

    @Test
    public void sendsNavigationEvent() throws IOException {
        // The values appear as dx=3 and dy=-2 with the sign kept, followed by type and status=0.
        remoteComm.sendNavigationEvent("movement", 3, -2, 0);
        assertEquals(COMMAND + "simulateNavigation?dx=3&dy=-2&type=movement&status=0", lastLogged());
    }

    @Test
    public void sendsTrackwheelEvent() throws IOException {
        remoteComm.sendTrackwheelEvent("thumbDown", 5, 1);
        assertEquals(COMMAND + "simulateTrackwheel?twvalue=5&type=thumbDown&status=1", lastLogged());
    }

    @Test
    public void sendsSwipeEvent() throws IOException {
        remoteComm.sendSwipeEvent("swipe", 50, 200, 40, 20);
        assertEquals(COMMAND + "simulateSwipe?x=50&y=200&x2=40&y2=20&type=swipe", lastLogged());
    }

    @Test
    public void dumpsUi() throws IOException {
        String dump = new String(remoteComm.getUIDump(), "UTF-8");
        assertTrue(dump, dump.startsWith("{\"elements\":[{\"id\":\"title\",\"text\":\"Home\""));
        assertTrue(dump, dump.contains("\"text\":\"OK\"") && dump.contains("\"text\":\"Cancel\""));
    }

    /**
     * The timeout makes the test fail instead of hanging if a locator lookup never returns.
     */
    @Test(timeout = 10000)
    public void locatesMatchingElementsOnly() throws IOException {
        // A query must match both id and text: id=ok with text=OK yields one element with its
        // bounds, while id=ok with text=Cancel yields an empty list.
        assertEquals("{\"elements\":[{\"id\":\"ok\",\"text\":\"OK\",\"x\":40,\"y\":400,\"width\":120,\"height\":50}]}",
                new String(remoteComm.getLocator("?id=ok&text=OK"), "UTF-8"));
        assertEquals("{\"elements\":[]}", new String(remoteComm.getLocator("?id=ok&text=Cancel"), "UTF-8"));
    }

    @Test
    public void useAfterCloseFails() throws IOException {
        // close() runs here and again in the @After method, so a second close must not throw.
        remoteComm.close();
        try {
            remoteComm.sendCommand(Commands.UI_DUMP, null);
            fail("sent on a closed channel");
        } catch (IOException expected) {
        }
    }

    @Test
    public void wrongPinOrPasswordFails() throws IOException {
        // Constructing with an unknown PIN, or with the right PIN and a wrong password, does not
        // throw. The failure shows on first use, with a message starting "Invalid channel ID".
        for (ExperitestRemoteCommImpl comm : new ExperitestRemoteCommImpl[] {
                new ExperitestRemoteCommImpl(0x12345678L, ""), new ExperitestRemoteCommImpl(PIN, "wrong")}) {
            try {
                comm.getUIDump();
                fail("a wrong PIN or password connected");
            } catch (IOException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().startsWith("Invalid channel ID"));
            }
        }
    }

    @Test
    public void mainPrintsUiDumpAndSavesScreenshot() throws Exception {
        // main() writes the screenshot to filename.png in the working directory, and deleting the
        // file first means the read below only sees a file from this run.
        File png = new File("filename.png");
        png.delete();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped to capture the printed UI dump and is restored in finally even if
        // main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            ExperitestRemoteCommImpl.main();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("\"text\":\"Home\""));
        BufferedImage image = ImageIO.read(png);
        assertEquals(360, image.getWidth());
        assertEquals(480, image.getHeight());
    }
}
