// Stands in for the log server that ShareSaveSipLogActivity uploads a SIP log to.
package siplog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An HTTP server on loopback taking POST /SIPLog/upload.php with a text/plain body: it keeps the
 * body and its User-Agent and answers 200 "OK". Another method answers 405, another path 404.
 * Run alone: java stubs/siplog/SipLogServer.java [port].
 */
public class SipLogServer {
    private static final String PATH = "/SIPLog/upload.php";
    private final HttpServer mServer;
    private final List<String> mLogs = new ArrayList<>();
    private final List<String> mAgents = new ArrayList<>();

    public SipLogServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** The address to give the app as SIP_LOG_URL. */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + PATH;
    }

    /** The logs received, oldest first. */
    public synchronized List<String> getLogs() {
        return new ArrayList<>(mLogs);
    }

    /** The User-Agent of each log received. */
    public synchronized List<String> getAgents() {
        return new ArrayList<>(mAgents);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        if (!PATH.equals(exchange.getRequestURI().getPath())) {
            code = 404;
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            code = 405;
        } else {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            synchronized (this) {
                mLogs.add(body.toString(StandardCharsets.UTF_8));
                mAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            }
            code = 200;
        }
        byte[] reply = (code == 200 ? "OK" : "Error " + code).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        SipLogServer server = new SipLogServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(server.getUrl());
    }
}
