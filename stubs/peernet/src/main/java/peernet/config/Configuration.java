// Stand-in for PeerNet's peernet.config.Configuration (the simulator's settings), not served anywhere:
// holds the "key value" lines of a config file and answers typed look-ups with defaults.
package peernet.config;

import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class Configuration {

	private static final Properties props = new Properties();

	/** Adds the "key value" lines read from r (# starts a comment); later keys override earlier ones. */
	public static void load(Reader r) throws IOException {
		props.load(r);
	}

	public static void clear() {
		props.clear();
	}

	public static String getString(String key, String def) {
		String v = props.getProperty(key);
		return v == null ? def : v.trim();
	}

	public static int getInt(String key, int def) {
		return Integer.parseInt(getString(key, Integer.toString(def)));
	}

	public static long getLong(String key, long def) {
		return Long.parseLong(getString(key, Long.toString(def)));
	}

	public static double getDouble(String key, double def) {
		return Double.parseDouble(getString(key, Double.toString(def)));
	}

	/** Keys that start with the given prefix, for finding the protocol entry. */
	public static Iterable<String> keys(String prefix) {
		return props.stringPropertyNames().stream().filter(k -> k.startsWith(prefix)).sorted().toList();
	}
}
