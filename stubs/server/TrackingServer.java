/*
 * Stand-in for the PosiPlot tracking server. It prints a line for each request that reaches it
 * (method, path, then each form field of the body or query, URL-decoded, tab separated) and
 * answers 200 with "OK". Run it as it is: java stubs/server/TrackingServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class TrackingServer implements HttpHandler {

    private PrintStream out;

    private TrackingServer(PrintStream out) {
        this.out = out;
    }

    public static HttpServer start(int port, PrintStream out) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new TrackingServer(out));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), System.out);
        System.out.println("Tracking server stand-in on port " + args[0]);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), "US-ASCII");
        if (form.length() == 0 && exchange.getRequestURI().getRawQuery() != null) {
            form = exchange.getRequestURI().getRawQuery();
        }
        StringBuffer line = new StringBuffer(exchange.getRequestMethod());
        line.append('\t').append(exchange.getRequestURI().getPath());
        String[] fields = form.split("&");
        for (int n = 0; n < fields.length; n++) {
            if (fields[n].length() > 0) {
                line.append('\t').append(URLDecoder.decode(fields[n], "UTF-8"));
            }
        }
        out.println(line);
        byte[] reply = "OK".getBytes();
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream os = exchange.getResponseBody();
        os.write(reply);
        os.close();
    }
}
