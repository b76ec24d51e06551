/*
 * Builds a SUMO network from the shipped Monte Caparica OSM map. It checks that EdgeFinder, run
 * in-process, and EdgeLocatorService, queried through EdgeLocatorClient, pick the same nearest
 * edge for a point beside a street and for one beside a junction. It also checks that the service
 * finds nothing within 10 m of a point far from every street. The local finder is the reference
 * each remote answer is compared against.
 */
package pt.unl.fct.di.novasys.sumo.edges;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pt.unl.fct.di.novasys.sumo.SumoTestFiles;
import pt.unl.fct.di.novasys.sumo.edges.client.EdgeLocatorClient;
import pt.unl.fct.di.novasys.sumo.edges.client.NearestEdgeResponse;
import pt.unl.fct.di.novasys.sumo.edges.finder.ClosestEdge;
import pt.unl.fct.di.novasys.sumo.edges.finder.EdgeFinder;
import pt.unl.fct.di.novasys.sumo.simulation.SimulationUtils;
import pt.unl.fct.di.novasys.sumo.utils.XmlStAXUtils;

/**
 * EdgeLocatorClient has only the service's fixed address (localhost:9876), so the service runs
 * there.
 */
class EdgeLocationTest {

    @TempDir
    Path dir;

    @Test
    void finderAndServiceReturnTheSameClosestEdge() {
        String net = dir.resolve("monte_caparica.net.xml").toString();
        SimulationUtils.osmToNetXml(SumoTestFiles.shipped("maps/monte_caparica.osm").toString(), net);
        Map<String, EdgeData> edges = XmlStAXUtils.getSumoNetworkCoords(net);

        // a few metres north of the street between the two south-western nodes
        Vector2D nearStreet = new Vector2D(-9.2027, 38.66023);
        // The net file path and the parsed edge map are both passed, the same pair the service
        // side is compared against.
        ClosestEdge local = EdgeFinder.findClosestEdge(net, edges, nearStreet);
        // Makes sure the point really lies by a street, so a later match cannot be two methods
        // agreeing on a distant edge.
        assertTrue(local.getDistance() < 10, local.toString());

        EdgeLocatorService service = new EdgeLocatorService();
        service.startService(net, EdgeLocatorService.DEFAULT_ADDRESS, EdgeLocatorService.DEFAULT_PORT);
        try {
            // Waits on the address and port the service was started with, so the first query is
            // not sent before it can answer.
            service.waitUntilReady(EdgeLocatorService.DEFAULT_ADDRESS, EdgeLocatorService.DEFAULT_PORT);
            EdgeLocatorClient client = new EdgeLocatorClient();

            Optional<NearestEdgeResponse> remote = client.findNearestEdge(nearStreet.getX(), nearStreet.getY());
            assertTrue(remote.isPresent());
            assertEquals(local.getEdgeId(), remote.get().getEdgeId());
            // The edge id must match exactly, while the distance may differ by up to half a metre
            // between the two computations.
            assertEquals(local.getDistance(), remote.get().getDistance(), 0.5);

            // next to a junction, where the lanes of internal edges lie close by
            Vector2D nearJunction = new Vector2D(-9.200066, 38.662932);
            // Beside a junction several edges lie close together, so agreement here is a stricter
            // check than at the plain street point.
            assertEquals(client.findNearestEdge(nearJunction.getX(), nearJunction.getY()).get().getEdgeId(),
                    EdgeFinder.findClosestEdge(net, edges, nearJunction).getEdgeId());

            // the middle of the central block is ~70 m from every street
            assertTrue(client.findNearestEdge(-9.20098, 38.66222, 10.0).isEmpty());
        } finally {
            // Stopped in finally, so the service and its fixed port are released even when an
            // assertion above fails.
            service.stopService();
        }
    }
}
