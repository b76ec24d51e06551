/*
 * Stand-in for the HTTP graph visualisation service that 028's VisualizationProtocol posts its
 * membership edges to. The real service is an outside host that can't be had here; this one keeps
 * the edges per graph id in memory and writes a saved graph as a Graphviz DOT file.
 */
package graphservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * POST /add_edge and /remove_edge with a JSON body {"id": .., "node": .., "neighbour": ..} add or
 * remove the edge node -> neighbour of graph id. GET /save_graph?id=..[&filename=..] writes graph
 * id to filename (default id.dot) in the output folder and answers with the file's path.
 *
 * <pre>
 * java -cp stubs/graph-service/target/classes graphservice.GraphService [address=127.0.0.1] [port=8000] [dir=.]
 * </pre>
 */
public class GraphService {

    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final HttpServer server;
    private final Path dir;
    /** graph id -> node -> neighbours */
    private final Map<String, Map<String, Set<String>>> graphs = new HashMap<>();

    public GraphService(InetSocketAddress address, Path dir) throws IOException {
        this.dir = dir;
        this.server = HttpServer.create(address, 0);
        server.createContext("/add_edge", ex -> edge(ex, true));
        server.createContext("/remove_edge", ex -> edge(ex, false));
        server.createContext("/save_graph", this::save);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void edge(HttpExchange ex, boolean add) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            answer(ex, 405, "POST only");
            return;
        }
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> f = new HashMap<>();
        Matcher m = FIELD.matcher(body);
        while (m.find())
            f.put(m.group(1), m.group(2));
        String id = f.get("id"), node = f.get("node"), neighbour = f.get("neighbour");
        if (id == null || node == null || neighbour == null) {
            answer(ex, 400, "id, node and neighbour are required");
            return;
        }
        synchronized (graphs) {
            Map<String, Set<String>> g = graphs.computeIfAbsent(id, k -> new TreeMap<>());
            if (add) {
                g.computeIfAbsent(node, k -> new TreeSet<>()).add(neighbour);
            } else if (g.containsKey(node)) {
                g.get(node).remove(neighbour);
            }
        }
        answer(ex, 200, (add ? "added " : "removed ") + node + " -> " + neighbour);
    }

    private void save(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null)
            for (String kv : query.split("&")) {
                String[] p = kv.split("=", 2);
                q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
        String id = q.get("id");
        if (id == null) {
            answer(ex, 400, "id is required");
            return;
        }
        // Only a plain file name is taken, so the file always lands in the output folder.
        String name = Path.of(q.getOrDefault("filename", id + ".dot")).getFileName().toString();
        StringBuilder dot = new StringBuilder("digraph \"" + id + "\" {\n");
        synchronized (graphs) {
            Map<String, Set<String>> g = graphs.getOrDefault(id, Map.of());
            for (Map.Entry<String, Set<String>> e : g.entrySet()) {
                dot.append("  \"").append(e.getKey()).append("\";\n");
                for (String n : e.getValue())
                    dot.append("  \"").append(e.getKey()).append("\" -> \"").append(n).append("\";\n");
            }
        }
        dot.append("}\n");
        Path file = dir.resolve(name);
        Path tmp = dir.resolve(name + ".tmp");
        Files.writeString(tmp, dot);
        Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        answer(ex, 200, "saved " + file.toAbsolutePath());
    }

    private static void answer(HttpExchange ex, int code, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> s = new HashMap<>(Map.of("address", "127.0.0.1", "port", "8000", "dir", "."));
        for (String a : args) {
            String[] kv = a.split("=", 2);
            if (kv.length == 2)
                s.put(kv[0], kv[1]);
        }
        GraphService g = new GraphService(new InetSocketAddress(s.get("address"), Integer.parseInt(s.get("port"))), Path.of(s.get("dir")));
        g.start();
        System.out.println("Graph service on " + s.get("address") + ":" + g.port() + ", saving to " + Path.of(s.get("dir")).toAbsolutePath());
    }
}
