/*
 * Converts the shipped Monte Caparica OSM map into a SUMO net and builds CoordinateProjection from
 * it. It checks that the map's south-west node projects to about (0, 0). It also checks that a
 * network point converted to lon/lat and back returns within 1 cm, and that the lon/lat lies about
 * 300 m east and 150 m north of that node.
 */
package pt.unl.fct.di.novasys.sumo.projection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pt.unl.fct.di.novasys.sumo.SumoTestFiles;
import pt.unl.fct.di.novasys.sumo.simulation.SimulationUtils;

class CoordinateProjectionTest {

    @TempDir
    Path dir;

    @Test
    void lonLatAndNetworkXYRoundTrip() {
        String net = dir.resolve("network.net.xml").toString();
        SimulationUtils.osmToNetXml(SumoTestFiles.shipped("maps/monte_caparica.osm").toString(), net);
        CoordinateProjection projection = new CoordinateProjection(net);

        // the map's south-west node is the network's origin
        Vector2D origin = projection.convertLonLatToXY(-9.203575, 38.660195);
        assertEquals(0.0, origin.getX(), 1.0);
        assertEquals(0.0, origin.getY(), 1.0);

        // Below, 300 / 86,950 and 150 / 111,000 turn metres into degrees of longitude and latitude
        // near this map, and the 2e-5 degree tolerance is about 2 m.
        Vector2D lonLat = projection.convertXYToLonLat(300.0, 150.0);
        Vector2D back = projection.convertLonLatToXY(lonLat.getX(), lonLat.getY());
        assertEquals(300.0, back.getX(), 0.01);
        assertEquals(150.0, back.getY(), 0.01);
        // about 300 m east and 150 m north of the origin
        assertEquals(-9.203575 + 300 / 86_950.0, lonLat.getX(), 2e-5);
        assertEquals(38.660195 + 150 / 111_000.0, lonLat.getY(), 2e-5);
    }
}
