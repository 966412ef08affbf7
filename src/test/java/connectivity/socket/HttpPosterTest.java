package connectivity.socket;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** A segmented post, a GET and a failed post, against a server that refuses a whole post (411) and the first segment. */
public class HttpPosterTest {

    private HttpServer server;
    private String host;
    private final List<Map<String, String>> requests = new ArrayList<>();
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    private final HttpPostListener listener = new HttpPostListener() {
        public void onHttpPostStatus(int id, String status) {
        }
        public void onHttpPostError(int id, String error) {
            events.add("error " + id + " " + error);
        }
        public void onHttpReply(int id, String reply) {
            events.add("reply " + id + " " + reply);
        }
        public void onHttpPostCompleted(int id, boolean success) {
            events.add("completed " + id + " " + success);
        }
    };

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), "US-ASCII");
            if (exchange.getRequestURI().getRawQuery() != null) {
                form = exchange.getRequestURI().getRawQuery();
            }
            Map<String, String> request = new HashMap<>();
            request.put("method", exchange.getRequestMethod());
            request.put("path", exchange.getRequestURI().getPath());
            for (String field : form.split("&")) {
                String[] kv = field.split("=", 2);
                request.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            int rc;
            synchronized (requests) {
                requests.add(request);
                rc = request.get("path").equals("/down.php") ? 500
                    : request.get("path").equals("/posiplot/post.php") || requests.size() == 2 ? 411 : 200;
            }
            byte[] reply = "OK".getBytes();
            exchange.sendResponseHeaders(rc, rc == 200 ? reply.length : -1);
            OutputStream os = exchange.getResponseBody();
            if (rc == 200) {
                os.write(reply);
            }
            os.close();
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String next() throws InterruptedException {
        String event = events.poll(10, TimeUnit.SECONDS);
        return event == null ? "nothing" : event;
    }

    @Test
    public void refusedPostIsSentInSegmentsThatShrinkOn411() throws Exception {
        StringBuilder payload = new StringBuilder("ID=0B1000000000&name=");
        while (payload.length() < 2500) {
            payload.append("a&b=c ");
        }
        HttpPoster poster = new HttpPoster(listener, null);
        poster.post(1, host + "/posiplot/post.php", payload.toString());
        assertEquals("reply 1 ", next()); // the 411 of the whole post
        assertEquals("reply 1 ", next()); // the 411 of the first segment
        assertEquals("reply 1 OK", next());
        assertEquals("reply 1 OK", next());
        assertEquals("completed 1 true", next());
        assertEquals(0, poster.getQueueSize());

        assertEquals(4, requests.size());
        Map<String, String> refused = requests.get(1), first = requests.get(2), last = requests.get(3);
        assertEquals("/api/segpost.php", refused.get("path"));
        assertEquals(1500, refused.get("PAYLOAD").length());
        assertEquals("0", first.get("SEGNO"));
        assertEquals("/posiplot/post.php", first.get("PATH"));
        assertEquals(1400, first.get("PAYLOAD").length());
        assertEquals(null, first.get("LASTSEG"));
        assertEquals("1", last.get("SEGNO"));
        assertEquals(null, last.get("PATH"));
        assertEquals("1", last.get("LASTSEG"));
        assertEquals(first.get("KEY"), last.get("KEY"));
        assertEquals(payload.toString(), first.get("PAYLOAD") + last.get("PAYLOAD"));
    }

    @Test
    public void failedPostStaysQueuedAndWaitsBeforeItIsSentAgain() throws Exception {
        HttpPoster poster = new HttpPoster(listener, null);
        poster.post(3, host + "/down.php", "ID=0B1000000000");
        assertEquals("reply 3 ", next());
        assertEquals("completed 3 false", next());
        Thread.sleep(1000);
        assertEquals(1, requests.size());
        assertEquals(1, poster.getQueueSize());
        poster.destroy();
    }

    @Test
    public void getSendsTheRequestAsTheQuery() throws Exception {
        HttpPoster poster = new HttpPoster(listener, null);
        poster.get(2, host + "/status.php", "id=105&name=Marie%20Curie");
        assertEquals("reply 2 OK", next());
        assertEquals("completed 2 true", next());
        assertEquals("GET", requests.get(0).get("method"));
        assertEquals("105", requests.get(0).get("id"));
        assertEquals("Marie Curie", requests.get(0).get("name"));
    }
}
