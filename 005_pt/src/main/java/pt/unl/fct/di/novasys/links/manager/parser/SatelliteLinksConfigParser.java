/*
 * Reads the link configuration JSON into a concurrent map from Host to SatelliteLinkInfo.
 * loadConfig walks the "satellites" array, turns each entry's "host:port" text into a Host through
 * parseHost, and copies the position, antenna alignment, beam width and maximum distance values
 * into a new SatelliteLinkInfo. Any failure while reading or parsing becomes an
 * IllegalArgumentException.
 */
package pt.unl.fct.di.novasys.links.manager.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pt.unl.fct.di.novasys.links.manager.SatelliteLinkInfo;
import pt.unl.fct.di.novasys.network.data.Host;

public final class SatelliteLinksConfigParser {

    public static final String DEFAULT_CONFIG_PATH = "./config-links.json";

    // Json keys
    private static final String SATELLITES_KEY = "satellites";
    private static final String HOST_KEY = "host";
    private static final String POSITION_KEY = "position";
    private static final String LATITUDE_KEY = "latitude";
    private static final String LONGITUDE_KEY = "longitude";
    private static final String ALTITUDE_KEY = "altitude";
    private static final String ANTENNA_ALIGNMENT_KEY = "antenna_alignment";
    private static final String AZIMUTH_KEY = "azimuth";
    private static final String ELEVATION_KEY = "elevation";
    private static final String BEAM_WIDTH_KEY = "beam_width";
    private static final String MAX_COMM_DISTANCE_KEY = "max_comm_distance";

    private static final String HOST_DELIMITER = ":";

    private SatelliteLinksConfigParser() {
    }

    private static Host parseHost(String hostStr) {
        try {
            var parts = hostStr.split(HOST_DELIMITER);
            if (parts.length != 2) {
                throw new IllegalArgumentException("Invalid host format: " + hostStr);
            }
            return new Host(InetAddress.getByName(parts[0]), Integer.parseInt(parts[1]));
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid host format: " + hostStr);
        }
    }

    /**
     * A missing key makes get return null and the next call on it throw, which the catch turns
     * into IllegalArgumentException carrying that exception's message. Two entries with the same
     * host leave only the later one in the map.
     */
    public static Map<Host, SatelliteLinkInfo> loadConfig(String linksConfigPath) {
        var satellites = new ConcurrentHashMap<Host, SatelliteLinkInfo>();
        try {
            var mapper = new ObjectMapper();
            var root = mapper.readTree(new File(linksConfigPath));

            // If the key is absent, iterating null throws and the whole load fails; no partial map
            // is returned.
            for(JsonNode node : root.get(SATELLITES_KEY)) {
                var hostStr = node.get(HOST_KEY).asText();
                var position = node.get(POSITION_KEY);
                var alignment = node.get(ANTENNA_ALIGNMENT_KEY);

                // Create a new instance of the host
                var host = parseHost(hostStr);

                // Insert the parameters into the satellites map
                satellites.put(host, new SatelliteLinkInfo(
                        host,
                        position.get(LATITUDE_KEY).asDouble(),
                        position.get(LONGITUDE_KEY).asDouble(),
                        position.get(ALTITUDE_KEY).asDouble(),
                        alignment.get(AZIMUTH_KEY).asDouble(),
                        alignment.get(ELEVATION_KEY).asDouble(),
                        node.get(BEAM_WIDTH_KEY).asDouble(),
                        node.get(MAX_COMM_DISTANCE_KEY).asDouble()
                ));
            }
            return satellites;
        } catch (Exception e) {
            throw new IllegalArgumentException("Error parsing configuration file: " + e.getMessage());
        }
    }
}
