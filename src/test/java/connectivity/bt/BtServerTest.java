package connectivity.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import connectivity.socket.SocketListener;

/** The SPP log server on BlueCove's emulated Bluetooth, with a client on a second emulated device. */
public class BtServerTest {

    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    private final SocketListener reader = new SocketListener() {
        public void onSocketOpen(int id) {
        }
        public void onSocketClose(int id) {
        }
        public void onSocketDataRx(int id, String data) {
            events.add("rx " + id + " " + data);
        }
        public void onSocketDataTxDone(int id) {
        }
        public void onSocketError(int id, String error) {
        }
        public void onSocketProgress(int id, int nbytes, String status) {
        }
    };

    /** The test's threads and the server's share one emulated device; each client gets another. */
    @BeforeClass
    public static void emulatedDevice() throws Exception {
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
    }

    private String next() throws InterruptedException {
        String event = events.poll(20, TimeUnit.SECONDS);
        return event == null ? "nothing" : event;
    }

    /** Runs a client on its own emulated device: it finds the SPP service and connects (and may drop at once), or says why not. */
    private StreamConnection[] connect(boolean dropAtOnce) throws Exception {
        StreamConnection[] conn = new StreamConnection[1];
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE); // later clients look past it
                DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
                String url = agent.selectService(new UUID(0x1101), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                conn[0] = url == null ? null : (StreamConnection) Connector.open(url);
                if (dropAtOnce) {
                    conn[0].close();
                }
            } catch (IOException e) {
                events.add("client " + e);
            }
        }).join();
        return conn;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        while (!line.toString().endsWith("\r\n")) {
            line.append((char) in.read());
        }
        return line.toString();
    }

    @Test
    public void logLinesReachTheClientAndWhatItSendsReachesTheReader() throws Exception {
        BtLog log = new BtLog("PosiPlot");
        log.btserver.setReader(reader);
        StreamConnection client = connect(false)[0];
        InputStream in = client.openInputStream();
        String greeting = readLine(in);
        assertTrue(greeting, greeting.startsWith("PosiPlot ") && greeting.length() > 20);
        assertTrue(log.isOpen());
        log.log("fix 55.67416");
        assertEquals("fix 55.67416\r\n", readLine(in));

        OutputStream out = client.openOutputStream();
        out.write("hello".getBytes());
        out.flush();
        String received = "";
        while (received.length() < 5) {
            received += next().substring("rx 0 ".length()); // the first byte comes alone
        }
        assertEquals("hello", received);

        log.close();
        assertEquals(false, log.isOpen());
        assertEquals(null, connect(false)[0]);
    }

    @Test
    public void readerHandsOnDataAlreadyBufferedAndEndsWithTheStream() throws Exception {
        BtServer.ReaderThread thread = new BtServer.ReaderThread(null, 3, new ByteArrayInputStream("hello".getBytes()), reader);
        thread.start();
        thread.join(5000);
        assertEquals("rx 3 hello", next());
        assertFalse(thread.isAlive());
    }

    @Test
    public void aClientGoneBeforeItsGreetingLeavesTheServerRunning() throws Exception {
        char[] greeting = new char[9000]; // more than the emulated link holds, so the server waits on the client
        Arrays.fill(greeting, 'g');
        BtServer server = new BtServer(new String(greeting), "PosiPlot", msg -> events.add(msg));
        server.start();
        assertEquals("listening...", next());
        connect(true);
        assertEquals("0 clients connected", next());
        server.stopServer();
    }

    @Test
    public void statusListenerHearsClientsComeAndGoAndTheStop() throws Exception {
        BtServer server = new BtServer("PosiPlot", "PosiPlot", msg -> events.add(msg));
        server.start();
        assertEquals("listening...", next());
        StreamConnection client = connect(false)[0];
        assertEquals("1 clients connected", next());
        client.close();
        for (int n = 0; n < 50 && server.write("fix", true); n++) {
            Thread.sleep(100);
        }
        assertEquals("0 clients connected", next());
        server.stopServer();
        String status = "";
        while (!status.equals("stopped") && !status.equals("nothing")) {
            status = next();
        }
        assertEquals("stopped", status);
    }
}
