package pt.unl.fct.di.novasys.sumo.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

import pt.unl.fct.di.novasys.sumo.dataset.TrajectoryDatasetParser;
import pt.unl.fct.di.novasys.sumo.dataset.TrajectoryEntry;
import pt.unl.fct.di.novasys.sumo.edges.EdgeData;
import pt.unl.fct.di.novasys.sumo.edges.client.EdgeLocatorClient;
import pt.unl.fct.di.novasys.sumo.edges.client.NearestEdgeResponse;
import pt.unl.fct.di.novasys.sumo.vehicle.VehicleDistribution;

/**
 * This class provides utility methods for manipulating XML files using the JDOM2 library.
 */
public final class XmlJDOM2Utils {

    /**
     * The ID attribute for various elements.
     */
    private static final String ID_ATTRIBUTE = "id";


    private XmlJDOM2Utils() {}

    /**
     * Creates a SAXBuilder that does not resolve external entities or external DTDs.
     */
    private static SAXBuilder createSaxBuilder() {
        SAXBuilder saxBuilder = new SAXBuilder();
        // External general and parameter entities are not expanded and external DTDs are not
        // loaded, so parsing pulls in no outside resources through entities or DTDs.
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return saxBuilder;
    }

    public static void main(String[] args) {

        // Create a map of vehicle types and their respective quantities
        Map<String, Integer> vehicleCounts = new HashMap<>();

        for(VehicleDistribution vehicleDistribution : VehicleDistribution.values()) {
            // Scales each probability to a count out of 1000, so 0.25 becomes 250. Rounding can
            // make the total differ slightly from 1000.
            vehicleCounts.put(vehicleDistribution.getFormattedName(), (int) Math.round(vehicleDistribution.getProbability()*1000));
        }

        // The last argument is the simulation time, so departures fall between 0 and 1000
        // inclusive.
        generateTripsFromNetFile("network.net.xml", "trips.trips.xml", vehicleCounts, 1000);
    }

    /**
     * Merges multiple SUMO route files into a single route file. This is useful for consolidating
     * different route definitions (e.g., cars, pedestrians) for use in a simulation.
     *
     * @param inputFiles A list of paths to input route files.
     * @param outputFile The path to the resulting merged route file.
     */
    public static void mergeRouteFiles(List<String> inputFiles, String outputFile) {
        try {
            // Create the root element and namespace for the merged route file
            Element root = new Element("routes");
            Namespace xsi = Namespace.getNamespace(XSI_ATTRIBUTE, XSI_ATTRIBUTE_VALUE);
            root.addNamespaceDeclaration(xsi);
            // Declares the xsi prefix on the root and points xsi:noNamespaceSchemaLocation at the
            // SUMO routes schema, the same header the trips generators write.
            root.setAttribute(XSI_SCHEMA_LOCATION_ATTRIBUTE, XSI_SCHEMA_LOCATION_VALUE, xsi);

            // Initialize a document to hold the merged content
            Document mergedDoc = new Document(root);

            // Use SAXBuilder to parse each input file
            SAXBuilder saxBuilder = createSaxBuilder();

            // Process each file and merge its contents
            for (String inputFile : inputFiles) {
                // A parse failure here is rethrown as RuntimeException and caught below, which
                // abandons the whole merge before the output file is opened.
                mergeRouteFile(inputFile, saxBuilder, root);
            }

            // Write the merged document to the output file
            try (FileWriter writer = new FileWriter(outputFile)) {
                XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
                outputter.output(mergedDoc, writer);
                System.out.println("Merged route file, written to: " + outputFile);
            }
        } catch (Exception e) {
            System.err.println("Error while merging route files: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Merges an individual route file's contents into the main root element.
     *
     * @param inputFile The path to the input route file.
     * @param saxBuilder The SAXBuilder to parse the file.
     * @param root The root element of the merged document.
     */
    private static void mergeRouteFile(String inputFile, SAXBuilder saxBuilder, Element root) {
        try {
            // Parse the input XML file
            File file = new File(inputFile);
            Document doc = saxBuilder.build(file);
            Element docRoot = doc.getRootElement();

            // Iterate through each child element of the route file and add it to the root
            for (Element child : docRoot.getChildren()) {
                // The element is cloned because a JDOM element can have only one parent, and the
                // copy leaves the source document intact. Only child elements are copied; the
                // input root's own attributes, comments and text are not carried over.
                root.addContent(child.clone());
            }
        } catch (IOException | JDOMException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Ensures that all vehicle IDs within a route file are unique. This is achieved by
     * modifying their ID numbers to be sequential.
     *
     * @param routeFilePath The path to the route file to modify.
     */
    public static void uniquifyVehicleIds(String routeFilePath) {
        try {
            // Parse the route file
            SAXBuilder saxBuilder = createSaxBuilder();
            File file = new File(routeFilePath);
            // Parsing completes before the same file is reopened for writing below, so a malformed
            // file is reported and left unchanged.
            Document doc = saxBuilder.build(file);
            Element root = doc.getRootElement();

            // Iterate through each vehicle, assigning it a unique ID
            int counter = 1;
            // Only direct <vehicle> children are renumbered, as 1, 2, 3 in document order; <trip>,
            // <person> and nested elements keep their ids.
            for (Element child : root.getChildren()) {
                String childName = child.getName();
                if (childName.equals(VEHICLE_TAG)) { // Assuming trips are labeled as "vehicle"
                    child.setAttribute(ID_ATTRIBUTE, String.valueOf(counter++));
                }
            }

            // Write the updated XML back to the file
            try (FileWriter writer = new FileWriter(file)) {
                XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
                outputter.output(doc, writer);
            }

            System.out.println("Uniquified vehicle IDs in route file: " + routeFilePath);
        } catch (Exception e) {
            System.err.println("Error while uniquifying vehicle IDs: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The departure attribute.
     */
    private static final String DEPARTURE_ATTRIBUTE = "depart";
    /**
     * Default departure time.
     */
    private static final String DEPARTURE_DEFAULT = "1.0";
    /**
     * The vehicle tag name.
     */
    private static final String VEHICLE_TAG = "vehicle";
    private static final String PERSON_TAG = "person";



    /**
     * Sorts all <vehicle> and <person> elements in the route file by their `depart` attribute
     * in ascending order, ensuring chronological order for simulation execution.
     *
     * @param filePath The path to the route file to be sorted.
     */
    public static void sortRoutesByDepartureTime(String filePath) {
        sortByDepartureTime(filePath, new String[]{VEHICLE_TAG, PERSON_TAG});
    }

    private static final String TRIP_TAG = "trip";
    private static final String TRIPS_TAG = "trips";

    /**
     * Sorts all <trip> and <person> elements in the route file by their `depart` attribute
     * in ascending order, ensuring chronological order for simulation execution.
     *
     * @param filePath The path to the route file to be sorted.
     */
    public static void sortTripsByDepartureTime(String filePath) {
        sortByDepartureTime(filePath, new String[]{TRIP_TAG, PERSON_TAG});
    }

    /**
     * Sorts the specified elements in the XML file by their departure time.
     *
     * This method is a generic helper used by both <code>sortRoutesByDepartureTime</code>
     * and <code>sortTripsByDepartureTime</code>.
     *
     * @param filePath      The path to the file to modify.
     * @param sortingTags   An array of tag names to be sorted (e.g., ["vehicle", "person"]).
     */
    public static void sortByDepartureTime(String filePath, String[] sortingTags) {
        try {
            // Parse the route file
            SAXBuilder saxBuilder = createSaxBuilder();
            File file = new File(filePath);
            Document doc = saxBuilder.build(file);
            Element root = doc.getRootElement();

            // Filter and sort elements using the provided sortingTags
            List<Element> toSort = root.getChildren().stream()
                    .filter(el -> {
                        // An element is kept if its name equals any of the sorting tags. Only
                        // direct children of root are considered.
                        for(String sortingTag : sortingTags) {
                            if (el.getName().equals(sortingTag)) {
                                return true;
                            }
                        }
                        return false;
                    })
                    .sorted((e1, e2) -> {
                        // A missing depart counts as 1.0, so it sorts after "0.5" and before "5".
                        // A non-numeric depart throws NumberFormatException, which the outer catch
                        // reports before the file is reopened, so the file stays unchanged. Stream
                        // sorting is stable, so equal departures keep document order.
                        double d1 = Double.parseDouble(e1.getAttributeValue(DEPARTURE_ATTRIBUTE, DEPARTURE_DEFAULT));
                        double d2 = Double.parseDouble(e2.getAttributeValue(DEPARTURE_ATTRIBUTE, DEPARTURE_DEFAULT));
                        return Double.compare(d1, d2);
                    })
                    .toList();

            // Remove all sorted elements from their original positions
            for(String sortingTag : sortingTags) {
                // This must run before the sorted elements are added back. Until they are removed
                // here they still have root as parent, and JDOM refuses to add an element that is
                // already attached. Re-added elements go after all remaining children, so any
                // other elements that followed them now come first.
                root.removeChildren(sortingTag);
            }

            // Add the sorted elements back to the root
            root.addContent(toSort);

            // Write the updated XML back to the file
            try (FileWriter writer = new FileWriter(file)) {
                XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
                outputter.output(doc, writer);
            }

            // The count covers every sorted tag, persons included.
            System.out.printf("Sorted %d vehicle/trip elements in %s by departure time.%n", toSort.size(), filePath);
        } catch (Exception e) {
            System.err.println("Error while sorting file: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Generates a SUMO trips file based on a trajectory dataset.
     *
     * @param netFilePath      The path to the SUMO network file.
     * @param tripsFilePath    The path to the trips file to generate.
     * @param datasetPath      The path to the input trajectory dataset file.
     */
    public static void generateTripsFromNetFileAndDataset(String netFilePath, String tripsFilePath, String datasetPath) {
        try {

            // Parse the .net.xml file
            SAXBuilder sax = createSaxBuilder();
            Document netDoc = sax.build(new File(netFilePath));
            Element root = netDoc.getRootElement();

            // Map to store allowed edges per vehicle type
            Map<String, List<String>> allowedEdgesPerVehicleType = new HashMap<>();

            // Iterate through each edge and determine allowed vehicle types
            computeAllowedEdgesPerVehicleType(root, allowedEdgesPerVehicleType);

            // Create root element for trips file
            Element tripsRoot = new Element(ROUTES_ROOT_TAG);
            Namespace xsi = Namespace.getNamespace(XSI_ATTRIBUTE, XSI_ATTRIBUTE_VALUE);
            tripsRoot.addNamespaceDeclaration(xsi);
            tripsRoot.setAttribute(XSI_SCHEMA_LOCATION_ATTRIBUTE, XSI_SCHEMA_LOCATION_VALUE, xsi);
            Document tripsDoc = new Document(tripsRoot);

            // Generate trips based on the dataset
            dataset_generateAllTrips( tripsRoot, datasetPath);

            // Write the trips file to disk
            try (FileWriter writer = new FileWriter(tripsFilePath)) {
                new XMLOutputter(Format.getPrettyFormat()).output(tripsDoc, writer);
            }
            System.out.println("Generated trips file (based on dataset): " + tripsFilePath);
        } catch (Exception e) {
            System.err.println("Error while generating trips (based on dataset): " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Generates trips for all vehicles based on the trajectory dataset entries.
     *
     * @param tripsRoot    The root element of the trips file.
     * @param datasetPath  The path to the trajectory dataset file.
     */
    private static void dataset_generateAllTrips( Element tripsRoot, String datasetPath) {
        // Global counter for unique trip IDs
        AtomicInteger tripId = new AtomicInteger(INITIAL_TRIP_ID);

        // Parse the dataset
        List<TrajectoryEntry> trajectoryEntries = TrajectoryDatasetParser.parseDataset(datasetPath);

        // Create the EdgeLocatorClient
        EdgeLocatorClient edgeLocatorClient = new EdgeLocatorClient();

        // Generate trips for each trajectory entry
        for (TrajectoryEntry entry : trajectoryEntries) {
            // Each entry yields exactly one trip or aborts the whole generation with an exception.
            dataset_generateSingleTrip(entry, edgeLocatorClient, tripId, tripsRoot);
        }
    }

    /**
     * Generates trips for a single trajectory entry.
     *
     * @param entry           The trajectory entry.
     * @param edgeLocatorClient The EdgeLocatorClient instance.
     * @param tripId          The global trip ID counter.
     * @param tripsRoot       The root element of the trips file.
     */
    private static void dataset_generateSingleTrip(TrajectoryEntry entry, EdgeLocatorClient edgeLocatorClient,
                                                   AtomicInteger tripId, Element tripsRoot) {
        // Create a new trip element
        Element trip = new Element(TRIP_TAG);
        // Ids are sequential from INITIAL_TRIP_ID in dataset order, one per entry.
        trip.setAttribute(ID_ATTRIBUTE, String.valueOf(tripId.getAndIncrement()));
        trip.setAttribute(VEHICLE_TYPE_ATTRIBUTE, VehicleDistribution.getDefaultVehicleType());
        // Departure is the entry's epoch-millisecond timestamp as given, with no conversion to
        // seconds and no offset from the first entry.
        trip.setAttribute(DEPARTURE_ATTRIBUTE, String.valueOf(entry.getTimestampEpochMillis()));

        Vector2D source = entry.getSource();
        Vector2D target = entry.getTarget();

        // Find the source edge
        Optional<NearestEdgeResponse> sourceEdge = edgeLocatorClient.findNearestEdge(source.getX(), source.getY());
        // Find the target edge
        Optional<NearestEdgeResponse> targetEdge = edgeLocatorClient.findNearestEdge(target.getX(), target.getY());

        // The trip is attached only when both edges resolve.
        if (sourceEdge.isPresent() && targetEdge.isPresent()) {
            // Set the from and to attributes
            trip.setAttribute(FROM_ATTRIBUTE, sourceEdge.get().getEdgeId());
            trip.setAttribute(TO_ATTRIBUTE, targetEdge.get().getEdgeId());
            // Add the trip to the root
            tripsRoot.addContent(trip);
        } else {
            // Can't find edges
            // Abort generation
            System.err.println("Error: Unable to find edges for source or target coordinates.");
            // Throws on the first unmatched entry, so the caller's catch reports it and no trips
            // file is written.
            throw new IllegalStateException("Unable to find edges for source or target coordinates.");
        }

    }

    /**
     * Parses the .net.xml file and generates a .trips.xml file with trips for each vehicle type.
     * @param vehicleTypeCounts Map of vehicle type to number of trips to generate.
     */
    public static void generateTripsFromNetFile(String netFilePath, String tripsFilePath, Map<String, Integer> vehicleTypeCounts, int simulationTime) {
        try {
            // Parse the .net.xml file
            SAXBuilder sax = createSaxBuilder();
            Document netDoc = sax.build(new File(netFilePath));
            Element root = netDoc.getRootElement();

            // Map to store allowed edges per vehicle type
            Map<String, List<String>> allowedEdgesPerVehicleType = new HashMap<>();

            // Iterate through each edge and determine allowed vehicle types
            computeAllowedEdgesPerVehicleType(root, allowedEdgesPerVehicleType);

            // Create root element for trips file
            Element tripsRoot = new Element(ROUTES_ROOT_TAG);
            Namespace xsi = Namespace.getNamespace(XSI_ATTRIBUTE, XSI_ATTRIBUTE_VALUE);
            tripsRoot.addNamespaceDeclaration(xsi);
            tripsRoot.setAttribute(XSI_SCHEMA_LOCATION_ATTRIBUTE, XSI_SCHEMA_LOCATION_VALUE, xsi);
            Document tripsDoc = new Document(tripsRoot);

            // The file is written only after trips for all types have been appended.
            generateAllTrips(vehicleTypeCounts, allowedEdgesPerVehicleType, simulationTime, tripsRoot);

            // Write the trips file to disk
            try (FileWriter writer = new FileWriter(tripsFilePath)) {
                new XMLOutputter(Format.getPrettyFormat()).output(tripsDoc, writer);
            }
            System.out.println("Generated trips file: " + tripsFilePath);
        } catch (Exception e) {
            System.err.println("Error while generating trips: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Computes the mapping of allowed edges for each vehicle type.
     *
     * @param root                      The root element of the .net.xml file.
     * @param allowedEdgesPerVehicleType Map to store allowed edges per vehicle type.
     */
    private static void computeAllowedEdgesPerVehicleType(Element root, Map<String, List<String>> allowedEdgesPerVehicleType) {
        // Iterate through each edge and determine allowed vehicle types
        for (Element edge : root.getChildren("edge")) {
            // Skip edges that have a function attribute (e.g. internal or walkingarea)
            if (edge.getAttributeValue(FUNCTION_ATTRIBUTE) != null) {
                continue;
            }
            // Record allowed vehicle types for the edge
            updateAllowedEdgesPerVehicleType(edge, allowedEdgesPerVehicleType);
        }
    }

    /**
     * Generates trips for all vehicle types.
     *
     * @param vehicleTypeCounts         Number of trips to generate for each vehicle type.
     * @param allowedEdgesPerVehicleType Allowed edges for each vehicle type.
     * @param simulationTime            Maximum departure time for trips.
     * @param tripsRoot                 Root element to append trips.
     */
    private static void generateAllTrips(Map<String, Integer> vehicleTypeCounts, Map<String, List<String>> allowedEdgesPerVehicleType, int simulationTime, Element tripsRoot) {
        // Global counter for unique trip IDs
        AtomicInteger tripId = new AtomicInteger(INITIAL_TRIP_ID);
        // Random generator for departure times and edge selection
        Random random = new Random();

        // Generate trips for each vehicle type
        for (Map.Entry<String, Integer> entry : vehicleTypeCounts.entrySet()) {
            // The map's iteration order decides which vehicle type receives the lower trip ids.
            String vehicleType = entry.getKey();
            // A null count throws NullPointerException on unboxing, and the caller's catch then
            // skips writing the file. A count of zero or less generates nothing.
            int count = entry.getValue();

            List<String> validEdges = allowedEdgesPerVehicleType.get(vehicleType);
            // Edge ids repeat once per lane, so at least two distinct edges are needed
            if (validEdges == null || validEdges.stream().distinct().count() < 2) {
                System.err.println("Skipping vehicle type " + vehicleType + ": not enough valid edges.");
                continue;
            }

            // Only reached with at least two distinct edge ids, which is what lets the retry loop
            // in generateSingleTrip end.
            generateSingleTrip(count, validEdges, random, tripId, vehicleType, simulationTime, tripsRoot);
        }
    }

    /**
     * Generates the trips for a specific vehicle type.
     *
     * @param count       Number of trips to generate.
     * @param validEdges  List of valid edges for the vehicle type.
     * @param random      Random generator for departure times and edge selection.
     * @param tripId      Atomic counter for trip IDs.
     * @param vehicleType Vehicle type (e.g., "car", "pedestrian").
     * @param simulationTime Maximum departure time.
     * @param tripsRoot   Root element to append trips.
     */
    private static void generateSingleTrip(int count, List<String> validEdges, Random random, AtomicInteger tripId, String vehicleType, int simulationTime, Element tripsRoot) {
        for (int i = 0; i < count; i++) {
            String fromEdge;
            String toEdge;

            // Randomly select from and to edges (ensure they're not the same)
            do {
                // Picks are uniform over list entries, not over distinct edges: with [A, A, B],
                // edge A is drawn two times in three.
                fromEdge = validEdges.get(random.nextInt(validEdges.size()));
                toEdge = validEdges.get(random.nextInt(validEdges.size()));
            } while (fromEdge.equals(toEdge));

            // Only the pedestrian type becomes a <person> with a <walk>; every other type becomes
            // a <trip> carrying its type.
            if (vehicleType.equals(VehicleDistribution.PEDESTRIAN.getFormattedName())) {
                // Generate a <person> tag with a <walk> sub-element
                Element person = new Element(PERSON_TAG);
                // Persons and trips share one counter, so ids are unique across both element kinds
                // and run contiguously from INITIAL_TRIP_ID.
                person.setAttribute(ID_ATTRIBUTE, String.valueOf(tripId.getAndIncrement()));
                // Departure is uniform over 0..simulationTime inclusive, for example 0 to 1000 for
                // 1000. A simulationTime below 0, or Integer.MAX_VALUE (whose +1 overflows), makes
                // nextInt throw IllegalArgumentException. Elements are appended in generation
                // order, not departure order.
                person.setAttribute(DEPARTURE_ATTRIBUTE, String.valueOf(random.nextInt(simulationTime + 1)));

                Element walk = new Element(WALK_TAG);
                walk.setAttribute(FROM_ATTRIBUTE, fromEdge);
                walk.setAttribute(TO_ATTRIBUTE, toEdge);

                person.addContent(walk);
                tripsRoot.addContent(person);
            } else {
                // Generate a <trip> tag
                Element trip = new Element(TRIP_TAG);
                trip.setAttribute(ID_ATTRIBUTE, String.valueOf(tripId.getAndIncrement()));
                trip.setAttribute(VEHICLE_TYPE_ATTRIBUTE, vehicleType);
                trip.setAttribute(DEPARTURE_ATTRIBUTE, String.valueOf(random.nextInt(simulationTime + 1)));
                trip.setAttribute(FROM_ATTRIBUTE, fromEdge);
                trip.setAttribute(TO_ATTRIBUTE, toEdge);

                tripsRoot.addContent(trip);
            }
        }
    }

    /**
     * Updates the allowed edges mapping for an edge based on its lanes' allow/disallow attributes.
     *
     * @param edge                      The edge element to process.
     * @param allowedEdgesPerVehicleType Map to store allowed edges per vehicle type.
     */
    private static void updateAllowedEdgesPerVehicleType(Element edge, Map<String, List<String>> allowedEdgesPerVehicleType) {
        Set<String> allVehicleTypes = VehicleDistribution.getVehicleTypes();
        String edgeId = edge.getAttributeValue(ID_ATTRIBUTE);

        // Each lane adds the edge id separately, so a two-lane edge with no restrictions appears
        // twice in every type's list. This weights random selection towards edges with more lanes.
        for (Element lane : edge.getChildren(LANE_TAG)) {
            String allowAttr = lane.getAttributeValue(ALLOW_ATTRIBUTE);
            String disallowAttr = lane.getAttributeValue(DISALLOW_ATTRIBUTE);

            // When a lane has both attributes, allow wins and disallow is ignored.
            if (allowAttr != null) {
                // If allow is present, only add the edge for the specified vehicle types
                String[] allowedTypes = allowAttr.split(SPACE_REGEX);
                for (String type : allowedTypes) {
                    // Allowed names are taken verbatim, so a name outside VehicleDistribution's
                    // types still gets its own map entry.
                    allowedEdgesPerVehicleType.computeIfAbsent(type, k -> new ArrayList<>()).add(edgeId);
                }
            }
            else if (disallowAttr != null) {
                // If disallow is present, add the edge for all types except the disallowed ones
                Set<String> disallowed = new HashSet<>(List.of(disallowAttr.split(SPACE_REGEX)));
                for (String type : allVehicleTypes) {
                    if (!disallowed.contains(type)) {
                        allowedEdgesPerVehicleType.computeIfAbsent(type, k -> new ArrayList<>()).add(edgeId);
                    }
                }
            }
            else {
                // If neither attribute is present, add the edge for all vehicle types
                for (String type : allVehicleTypes) {
                    allowedEdgesPerVehicleType.computeIfAbsent(type, k -> new ArrayList<>()).add(edgeId);
                }
            }
        }
    }

    /**
     * Parses a SUMO .net.xml file and returns a mapping from each edge ID to its shape and its lanes' shapes.
     * This method extracts the 'shape' attribute for each <edge> and <lane> element in the network file.
     *
     * @param netFilePath The path to the SUMO network file (.net.xml).
     * @return A map where each key is an edge ID and the value is an {@link EdgeData} object,
     *         containing the edge's and its lanes' 2D coordinates.
     */
    public static Map<String, EdgeData> getSumoToGeoCoordsMapping(String netFilePath) {
        // On any error the map is returned with the edges collected so far, never null.
        Map<String, EdgeData> result = new HashMap<>();

        try {
            // Use JDOM2 to parse the XML file
            SAXBuilder saxBuilder = createSaxBuilder();
            Document doc = saxBuilder.build(new File(netFilePath));
            Element root = doc.getRootElement();

            // Iterate over all edge elements
            for (Element edgeElem : root.getChildren(EDGE_TAG)) {
                String edgeId = edgeElem.getAttributeValue(ID_ATTRIBUTE);
                // Edges without an id, and internal edges whose id starts with ":", are skipped.
                if (edgeId != null && !edgeId.startsWith(INTERNAL_EDGE_ID_PREFIX)) { // Skip internal edges ...
                    // An edge without a shape attribute gets an empty point list.
                    List<Vector2D> edgeShape = parseShapeAttribute(edgeElem.getAttributeValue(SHAPE_ATTRIBUTE));
                    Map<String, List<Vector2D>> lanesShapes = new HashMap<>();

                    // Iterate over lane elements
                    for (Element laneElem : edgeElem.getChildren(LANE_TAG)) {
                        String laneId = laneElem.getAttributeValue(ID_ATTRIBUTE);
                        String shapeAttr = laneElem.getAttributeValue(SHAPE_ATTRIBUTE);
                        // Lanes lacking an id or a shape are left out of the lane map.
                        if (laneId != null && shapeAttr != null) {
                            lanesShapes.put(laneId, parseShapeAttribute(shapeAttr));
                        }
                    }

                    // A repeated edge id replaces the earlier entry.
                    result.put(edgeId, new EdgeData(edgeId, edgeShape, lanesShapes));
                }
            }
        } catch (Exception e) {
            System.err.println("Error while mapping SUMO to geographic coordinates: " + e.getMessage());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Parses the 'shape' attribute string into a list of Vector2D points.
     * The shape attribute format is a space-separated list of "x,y" pairs.
     * @param shapeAttr The 'shape' attribute value from the XML.
     * @return List of Vector2D points.
     */
    private static List<Vector2D> parseShapeAttribute(String shapeAttr) {
        // The empty result is immutable; callers must not add points to it.
        if (shapeAttr == null || shapeAttr.isBlank()) {
            return List.of();
        }

        List<Vector2D> points = new ArrayList<>();
        // Points must be separated by single spaces: "0.0,1.5 10.0,1.5" gives (0.0, 1.5) and
        // (10.0, 1.5). A double space yields an empty token and a NumberFormatException, which
        // makes the caller return only the edges gathered so far. Values after the second comma,
        // such as a z coordinate, are ignored.
        for (String pair : shapeAttr.trim().split(SHAPE_DELIMITER)) {
            String[] coords = pair.split(SHAPE_COORDINATES_DELIMITER);
            points.add(new Vector2D(Double.parseDouble(coords[0]), Double.parseDouble(coords[1])));
        }

        return points;
    }

    /**
     * The routes file root tag.
     */
    private static final String ROUTES_ROOT_TAG = "routes";
    /**
     * The schema attribute.
     */
    private static final String XSI_ATTRIBUTE = "xsi";
    /**
     * The schema attribute value.
     */
    private static final String XSI_ATTRIBUTE_VALUE = "http://www.w3.org/2001/XMLSchema-instance";
    /**
     * The schema location attribute.
     */
    private static final String XSI_SCHEMA_LOCATION_ATTRIBUTE = "noNamespaceSchemaLocation";
    /**
     * The schema location attribute value.
     */
    private static final String XSI_SCHEMA_LOCATION_VALUE = "http://sumo.dlr.de/xsd/routes_file.xsd";
    /**
     * The edge tag name.
     */
    private static final String EDGE_TAG = "edge";
    /**
     * The lane tag name.
     */
    private static final String LANE_TAG = "lane";
    /**
     * The allow attribute.
     */
    private static final String ALLOW_ATTRIBUTE = "allow";
    /**
     * The disallow attribute.
     */
    private static final String DISALLOW_ATTRIBUTE = "disallow";
    /**
     * Regex used to split space-separated values when parsing edge allow/disallow attributes.
     */
    private static final String SPACE_REGEX = "\\s+";
    /**
     * The function attribute.
     */
    private static final String FUNCTION_ATTRIBUTE = "function";
    /**
     * The from attribute.
     */
    private static final String FROM_ATTRIBUTE = "from";
    /**
     * The to attribute.
     */
    private static final String TO_ATTRIBUTE = "to";
    /**
     * The vehicle type attribute.
     */
    private static final String VEHICLE_TYPE_ATTRIBUTE = "type";
    /**
     * The walk tag name.
     */
    private static final String WALK_TAG = "walk";
    /**
     * Prefix used by SUMO to identify internal (non-user) edges in the network file (e.g. junctions).
     */
    private static final String INTERNAL_EDGE_ID_PREFIX = ":";
    /**
     * The shape attribute for edges and lanes.
     */
    private static final String SHAPE_ATTRIBUTE = "shape";
    /**
     * Delimiter used to separate individual points in a SUMO shape attribute string.
     * A shape is a space-separated list of coordinate pairs.
     */
    private static final String SHAPE_DELIMITER = " ";
    /**
     * Delimiter used to separate the x and y components of a single coordinate point within a shape string.
     */
    private static final String SHAPE_COORDINATES_DELIMITER = ",";

    /**
     * The id of the first generated trip.
     */
    private static final int INITIAL_TRIP_ID = 1;
}
