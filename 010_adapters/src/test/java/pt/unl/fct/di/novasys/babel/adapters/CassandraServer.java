package pt.unl.fct.di.novasys.babel.adapters;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The Cassandra server the Cassandra and C3 tests use: the one cassandra/start.sh runs on
 * 127.0.0.1:9042. When none answers there, the tests start it with that script and stop it with
 * cassandra/stop.sh when the test JVM ends.
 */
public final class CassandraServer {

    private static boolean checked;

    private CassandraServer() {
    }

    public static synchronized void ensureRunning() throws IOException, InterruptedException {
        if (checked)
            return;
        if (!answers()) {
            run("cassandra/start.sh");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    run("cassandra/stop.sh");
                } catch (IOException | InterruptedException ignored) {
                }
            }));
        }
        checked = true;
    }

    private static boolean answers() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 9042), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void run(String script) throws IOException, InterruptedException {
        Process p = new ProcessBuilder("bash", script).directory(new File(".")).inheritIO().start();
        if (p.waitFor() != 0)
            throw new IOException(script + " failed");
    }
}
