/*
 * Stand-in for the broker's server (test source root), the program the app talks to: plain HTTP on
 * 127.0.0.1 (port 443 by default, the port TelnetThread probes), every path that the app's screens
 * call, replies computed from each request, state in memory, fixed data from stubs/server/server-data.json.
 *
 *   in-process:  int port = StubServer.start(443); ... StubServer.stop();
 *   standalone:  java -cp <test-classes>:<gson>:<bcprov>:<bcpkix>:<bcutil> stub.server.StubServer [port]
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    /** One path's handler. */
    interface Handler {
        Reply handle(Req r) throws Exception;
    }

    /** Thrown by a handler to answer {"success":false,"note":message}. */
    static final class Note extends RuntimeException {
        Note(String note) {
            super(note);
        }
    }

    private static HttpServer server;
    private static ExecutorService pool;
    private static boolean verbose;

    private final State state;
    private final Map<String, Handler> routes = new HashMap<>();
    private final int port;

    private StubServer(State state, int port) {
        this.state = state;
        this.port = port;
        new WskhHandlers(state).register(routes);
        new EckhHandlers(state).register(routes);
        new PortalHandlers(state).register(routes);
    }

    /**
     * Starts the server on 127.0.0.1:port with fresh state (port 0 picks a free port); a server
     * already running is stopped first. Returns the port it listens on.
     */
    public static synchronized int start(int port) throws IOException {
        stop();
        State state = new State(Data.load());
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        StubServer app = new StubServer(state, s.getAddress().getPort());
        s.createContext("/", app::exchange);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(pool);
        s.start();
        server = s;
        return s.getAddress().getPort();
    }

    /** Stops the server if it runs; its state is dropped. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            pool.shutdownNow();
            pool = null;
        }
    }

    public static void main(String[] args) throws IOException {
        verbose = true;
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
        System.out.println("server stand-in listening on http://127.0.0.1:" + port);
    }

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        String path = ex.getRequestURI().getRawPath();
        try {
            Handler h = routes.get(path);
            if (h == null) {
                reply = new Reply(404, "application/json; charset=UTF-8",
                        Reply.GSON.toJson(Reply.fail("未知的请求路径:" + path)).getBytes(StandardCharsets.UTF_8));
            } else {
                Req req = new Req(ex, port);
                synchronized (state) {
                    reply = h.handle(req);
                }
            }
        } catch (Note n) {
            reply = Reply.json(Reply.fail(n.getMessage()));
        } catch (Exception | Error e) {
            reply = new Reply(500, "application/json; charset=UTF-8",
                    Reply.GSON.toJson(Reply.fail("服务器处理异常:" + e)).getBytes(StandardCharsets.UTF_8));
        }
        if (verbose) {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }
}
