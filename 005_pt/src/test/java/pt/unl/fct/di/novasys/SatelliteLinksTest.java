/*
 * Checks which satellite pairs SatelliteLinksManager reports as able to communicate, under the LOS
 * and SIMPLE visibility calculators, and that updatePosition changes the answer. The first two
 * tests use the shipped five-satellite config. The third writes a two-satellite JSON file to
 * target, to test an antenna whose beam spans azimuth 0/360. host builds loopback hosts by port,
 * and byPort orders hosts so that link lists can be compared regardless of order.
 */
package pt.unl.fct.di.novasys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.links.manager.SatelliteLinkInfo;
import pt.unl.fct.di.novasys.links.manager.SatelliteLinksManager;
import pt.unl.fct.di.novasys.links.manager.visibility.VisibilityCalculatorType;
import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.utils.CoordinatesUtils;

/**
 * The shipped config-links.json has five satellites 1500 km above the equator at
 * longitudes 0, 60, 120, -60 and 180 (ports 12345..12349).
 */
class SatelliteLinksTest {

    /**
     * Ports 12345..12349 stand for satellites 1..5 in the order listed in the class comment.
     */
    private static Host host(int port) throws UnknownHostException {
        return new Host(InetAddress.getByName("127.0.0.1"), port);
    }

    @Test
    void lineOfSightLinksFollowPositions() throws UnknownHostException {
        var manager = new SatelliteLinksManager("./config-links.json", VisibilityCalculatorType.LOS);
        Host h1 = host(12345), h2 = host(12346), h3 = host(12347), h4 = host(12348), h5 = host(12349);

        // 60 degrees apart: in sight; 120 or 180 degrees apart: the Earth is in the way
        assertTrue(manager.canCommunicate(h1, h2));
        assertTrue(manager.canCommunicate(h2, h3));
        assertTrue(manager.canCommunicate(h3, h5));
        // Satellites 1 and 3 are at longitudes 0 and 120, and satellites 2 and 4 are at 60 and
        // -60, so both pairs are 120 degrees apart.
        assertFalse(manager.canCommunicate(h1, h3));
        assertFalse(manager.canCommunicate(h2, h4));
        // computePossibleLinks for satellite 1 is filtered to drop satellite 1 itself, and both
        // lists are sorted by port. The expected neighbours of longitude 0 are the satellites at
        // 60 and -60.
        assertEquals(List.of(h2, h4).stream().sorted(this::byPort).toList(),
                manager.computePossibleLinks(h1).stream().filter(h -> !h.equals(h1)).sorted(this::byPort).toList());

        // Satellite 3 moves next to satellite 1 (longitude 20, positions in metres)
        manager.updatePosition(h3, CoordinatesUtils.geographicToCartesian(0, 20, 1500e3));
        // updatePosition takes Cartesian metres (1500e3), yet getAltitude reads back 1500, so the
        // stored position is converted back to geographic kilometres.
        SatelliteLinkInfo moved = manager.getSatellites().get(h3);
        assertEquals(20, moved.getLongitude(), 1e-6);
        assertEquals(1500, moved.getAltitude(), 1e-3);
        // Longitudes 0 and 20 are 20 degrees apart, which is within line of sight.
        assertTrue(manager.canCommunicate(h1, h3));
        // Longitudes 20 and 180 are 160 degrees apart, so the Earth now blocks a link that existed
        // at 120 and 180.
        assertFalse(manager.canCommunicate(h3, h5));
    }

    @Test
    void simpleLinksFollowDistanceAndAntennaBeam() throws UnknownHostException {
        var manager = new SatelliteLinksManager("./config-links.json", VisibilityCalculatorType.SIMPLE);
        Host h1 = host(12345), h2 = host(12346), h4 = host(12348);

        // Antennas point east (azimuth 90, beam 180): 1 sees 2 to its east, 2 does not see 1 to its west
        assertTrue(manager.canCommunicate(h1, h2));
        // SIMPLE visibility depends on the sender's antenna, so canCommunicate is not symmetric.
        assertFalse(manager.canCommunicate(h2, h1));
        // Satellite 4 is at -60, so satellite 1 at 0 lies to its east, inside its east-pointing
        // beam.
        assertTrue(manager.canCommunicate(h4, h1));
        // A satellite asked about itself is reported as able to communicate.
        assertTrue(manager.canCommunicate(h1, h1));

        // Satellite 2 moves 100 degrees east: 9 900 km away, beyond the 8 000 km limit
        manager.updatePosition(h2, CoordinatesUtils.geographicToCartesian(0, 100, 1500e3));
        assertFalse(manager.canCommunicate(h1, h2));
    }

    @Test
    void simpleAntennaBeamAcrossNorth() throws IOException {
        // Satellite 1 points at azimuth 350 with a 60 degree beam; satellite 2 lies north-north-east, at azimuth about 5
        Path config = Files.createDirectories(Path.of("target")).resolve("config-links-north.json");
        // The file is rewritten on each run. Altitude and max_comm_distance are given in the same
        // kilometre units as the shipped config.
        Files.writeString(config, """
                {"satellites": [
                  {"host": "127.0.0.1:12345", "position": {"latitude": 0, "longitude": 0, "altitude": 1500.0},
                   "antenna_alignment": {"azimuth": 350.0, "elevation": -20.0}, "beam_width": 60.0, "max_comm_distance": 8000.0},
                  {"host": "127.0.0.1:12346", "position": {"latitude": 45, "longitude": 5, "altitude": 1500.0},
                   "antenna_alignment": {"azimuth": 180.0, "elevation": -20.0}, "beam_width": 60.0, "max_comm_distance": 8000.0}
                ]}
                """);
        var manager = new SatelliteLinksManager(config.toString(), VisibilityCalculatorType.SIMPLE);
        // A 60-degree beam centred on 350 covers 320 up to 20 through north. Satellite 2 at about
        // azimuth 5 is visible only if the beam check wraps past 360.
        assertTrue(manager.canCommunicate(host(12345), host(12346)));
    }

    /**
     * Compares by port only, which is enough to order these hosts since they all share the
     * loopback address.
     */
    private int byPort(Host a, Host b) {
        return Integer.compare(a.getPort(), b.getPort());
    }
}
