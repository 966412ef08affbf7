import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** Each valid fix of the GPS is posted to the tracking server, a failed post is sent again. */
public class TrackingTest {

    static final String LOG =
        "$GPGGA,101500.00,5540.4500,N,01234.5600,E,1,07,1.2,12.5,M,41.0,M,,*5C\n"
        + "$GPGSA,A,3,04,05,09,12,17,24,28,,,,,,2.1,1.2,1.7*35\n"
        + "$GPRMC,101500.00,A,5540.4500,N,01234.5600,E,10.0,90.0,121226,,,A*55\n\n"
        + "$GPGGA,101505.00,,,,,0,00,,,M,,M,,*4C\n"
        + "$GPRMC,101505.00,V,,,,,,,121226,,,N*7D\n\n"
        + "$GPGGA,101510.00,5540.4600,N,01234.6400,E,1,06,1.2,12.9,M,41.0,M,,*57\n"
        + "$GPGSA,A,2,04,05,09,12,,,,,,,,,2.1,1.2,1.7*35\n"
        + "$GPRMC,101510.00,A,5540.4600,N,01234.6400,E,10.4,88.0,121226,,,A*5F\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Map<String, String> fields(String line) {
        Map<String, String> map = new HashMap<>();
        String[] parts = line.split("\t");
        map.put("method", parts[0]);
        map.put("path", parts[1]);
        for (int n = 2; n < parts.length; n++) {
            map.put(parts[n].substring(0, parts[n].indexOf('=')), parts[n].substring(parts[n].indexOf('=') + 1));
        }
        return map;
    }

    @Test
    public void validFixesArePostedAndAFailedPostIsSentAgain() throws Exception {
        File log = tmp.newFile("track.nmea");
        Files.write(log.toPath(), LOG.getBytes());
        System.setProperty("nmea.log", log.getPath());
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));

        Phone.start();
        Phone.waitFor("PosiPlot vejledning");
        Phone.press("Ok");
        Phone.waitFor("PosiPlot");
        ((TextField) Phone.item("Din ID")).setString("Ann \u00D8ster");
        ((ChoiceGroup) Phone.item("Log interval")).setSelectedIndex(0, true);
        ((TextField) Phone.item("Arrangementskode")).setString("L\u00F8b & co=7");
        Phone.press("Start");

        // No server yet: the first fix fails and stays queued until it is sent again.
        Phone.waitForText("Sendestatus", "Fejl", 5);
        assertEquals("1", Phone.text("Positioner i k\u00F8"));
        assertEquals("3D", Phone.text("Fix type"));
        assertEquals("7", Phone.text("Satellitter"));
        assertTrue(Phone.text("Bredde").startsWith("55.674166"));

        ByteArrayOutputStream received = new ByteArrayOutputStream();
        HttpServer server = TrackingServer.start(port, new PrintStream(received, true, "UTF-8"));
        try {
            for (int n = 0; n < 200 && received.toString("UTF-8").split("\n").length < 2; n++) {
                Thread.sleep(100);
            }
            String[] posts = received.toString("UTF-8").split("\n");
            assertEquals(2, posts.length);
            Map<String, String> first = fields(posts[0]);
            assertEquals("POST", first.get("method"));
            assertEquals("/posiplot/post.php", first.get("path"));
            assertEquals(LocalDevice.getLocalDevice().getBluetoothAddress(), first.get("ID"));
            assertEquals("55.67417", first.get("la"));
            assertEquals("12.5", first.get("al"));
            assertEquals("18.5", first.get("sp"));
            assertEquals("90", first.get("co"));
            assertEquals("7", first.get("ns"));
            assertEquals("3", first.get("ft"));
            assertEquals("Ann \u00D8ster", first.get("name"));
            assertEquals("L\u00F8b & co=7", first.get("ev"));
            assertEquals("1.0.0", first.get("v"));
            assertTrue(Long.parseLong(first.get("t")) > 0);
            Map<String, String> second = fields(posts[1]);
            assertEquals("55.67433", second.get("la"));
            assertEquals("2", second.get("ft"));
            Phone.waitForText("Sendestatus", "Ok", 5);
            assertEquals("0", Phone.text("Positioner i k\u00F8"));
        } finally {
            server.stop(0);
        }
    }
}
