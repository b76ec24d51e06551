/*
 * Runs the whole vehicle simulation with dataset trips turned on, then rebuilds the expected trips
 * itself. Each of the first TRIPS rows of the shipped CSV is mapped through EdgeFinder to a from
 * and to edge on the generated net. The test checks that every trip in the trips file is one of
 * those pairs, so it follows the mapping path rather than fixed edge ids. It also checks that the
 * positions output contains rows of the passenger type.
 */
package pt.unl.fct.di.novasys.sumo.main;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pt.unl.fct.di.novasys.sumo.SumoTestFiles;
import pt.unl.fct.di.novasys.sumo.dataset.TrajectoryDatasetParser;
import pt.unl.fct.di.novasys.sumo.dataset.TrajectoryEntry;
import pt.unl.fct.di.novasys.sumo.edges.EdgeData;
import pt.unl.fct.di.novasys.sumo.edges.finder.EdgeFinder;
import pt.unl.fct.di.novasys.sumo.utils.XmlStAXUtils;

class DatasetTripsTest {

    /**
     * Number of dataset rows turned into trips; the expected set below is built from exactly this
     * many rows.
     */
    private static final int TRIPS = 3;

    @TempDir
    Path dir;

    @Test
    void tripsComeFromTheDatasetThroughLocalEdgeFinding() throws Exception {
        // Only these three settings are given here; every other setting comes from
        // SumoTestFiles.vehicleConfig.
        Path config = SumoTestFiles.vehicleConfig(dir, Map.of(
                "use_dataset", "true",
                "dataset_num_trips", String.valueOf(TRIPS),
                "dataset_use_different_vehicle_types", "false"));

        // The net, trips and positions files read below are the ones this run writes into dir.
        VehicleSimulationMain.main(new String[]{config.toString()});

        // the edge pairs the dataset's first rows map to
        String net = dir.resolve("network.net.xml").toString();
        Map<String, EdgeData> edges = XmlStAXUtils.getSumoNetworkCoords(net);
        List<TrajectoryEntry> entries = TrajectoryDatasetParser.parseDataset(
                SumoTestFiles.shipped("porto_trajectories_dataset.csv").toString());
        Set<String> expected = new HashSet<>();
        // Each pair is built as a "from->to" string, so it compares directly with the pairs read
        // from the trips file.
        for (TrajectoryEntry e : entries.subList(0, TRIPS)) {
            expected.add(EdgeFinder.findClosestEdge(net, edges, e.getSource()).getEdgeId() + "->"
                    + EdgeFinder.findClosestEdge(net, edges, e.getTarget()).getEdgeId());
        }

        String trips = Files.readString(dir.resolve("trips.trips.xml"));
        // Captures the from and to attributes of each trip element, and only matches when from
        // comes before to inside the tag.
        Matcher m = Pattern.compile("<trip [^>]*from=\"([^\"]+)\" to=\"([^\"]+)\"").matcher(trips);
        Set<String> written = new HashSet<>();
        while (m.find()) {
            written.add(m.group(1) + "->" + m.group(2));
        }
        // Without this check, an empty trips file would pass the containsAll check trivially.
        assertFalse(written.isEmpty());
        // This is a subset check, not equality: a dataset row whose trip was not written still
        // passes, but any trip not derived from the dataset fails.
        assertTrue(expected.containsAll(written), written + " not in " + expected);

        List<String> csv = Files.readAllLines(dir.resolve("positions.csv"));
        // skip(1) drops the header line.
        assertTrue(csv.stream().skip(1).anyMatch(l -> l.contains(",passenger,")));
    }
}
