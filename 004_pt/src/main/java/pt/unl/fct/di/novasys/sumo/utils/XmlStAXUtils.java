/*
 * Streams SUMO route, trip and network XML through StAX readers and writers to merge, renumber and
 * sort route files, to generate trips, and to pull edge geometry and projection data out of a net
 * file. Route-file rewrites go to a sibling ".tmp" file that then replaces the original, so two of
 * them must not run on the same path at once. Trips are generated either by drawing random edge
 * pairs from a per-vehicle-type edge table built from lane allow/disallow rules, or by mapping
 * dataset trajectory endpoints to their nearest edges, through a remote locator or a local edge
 * map. The local map is built by splitting the net file into chunk files under ./tmp and parsing
 * those chunks in parallel into one concurrent map. Most copy loops drop whitespace-only text, so
 * rewritten files lose their indentation.
 */
package pt.unl.fct.di.novasys.sumo.utils;

import com.ctc.wstx.stax.WstxInputFactory;
import com.ctc.wstx.stax.WstxOutputFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;
import org.apache.commons.math3.util.Pair;

import pt.unl.fct.di.novasys.sumo.dataset.TrajectoryDatasetParser;
import pt.unl.fct.di.novasys.sumo.dataset.TrajectoryEntry;
import pt.unl.fct.di.novasys.sumo.edges.EdgeData;
import pt.unl.fct.di.novasys.sumo.edges.client.EdgeLocatorClient;
import pt.unl.fct.di.novasys.sumo.edges.client.NearestEdgeResponse;
import pt.unl.fct.di.novasys.sumo.edges.finder.ClosestEdge;
import pt.unl.fct.di.novasys.sumo.edges.finder.EdgeFinder;
import pt.unl.fct.di.novasys.sumo.projection.ProjectionInfo;
import pt.unl.fct.di.novasys.sumo.trips.TripInfo;
import pt.unl.fct.di.novasys.sumo.vehicle.VehicleDistribution;

/**
 * Every field is a static constant and every method is static, so calls share no in-memory state;
 * they interact only through the files and the ./tmp directory they read and write.
 */
public final class XmlStAXUtils {

    /**
     * The private constructor blocks instantiation; the class is used only through its static
     * methods.
     */
    private XmlStAXUtils() {

    }

    public static void main(String[] args) {
    }

    /**
     * Serves three roles: the root written by each generator, the wrapper skipped per input during
     * a merge, and the end tag that triggers the flush of sorted elements.
     */
    private static final String ROUTES_ROOT_TAG = "routes";
    /**
     * The prefix, namespace URI, attribute name and schema location below are always written
     * together on a generated root, as xmlns:xsi plus xsi:noNamespaceSchemaLocation.
     */
    private static final String XSI_ATTRIBUTE = "xsi";
    private static final String XSI_ATTRIBUTE_VALUE = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XSI_SCHEMA_LOCATION_ATTRIBUTE = "noNamespaceSchemaLocation";
    private static final String XSI_SCHEMA_LOCATION_VALUE = "http://sumo.dlr.de/xsd/routes_file.xsd";
    private static final String VEHICLE_TAG = "vehicle";
    private static final String ID_ATTRIBUTE = "id";
    private static final String DEPARTURE_ATTRIBUTE = "depart";
    /**
     * Departure written for every trip when sameDepartureTime is set, so that all of them start at
     * time zero.
     */
    private static final String DEPARTURE_DEFAULT = "0";
    private static final String EDGE_TAG = "edge";
    private static final String LANE_TAG = "lane";
    private static final String ALLOW_ATTRIBUTE = "allow";
    private static final String DISALLOW_ATTRIBUTE = "disallow";
    /**
     * Splits allow/disallow lists on runs of whitespace, so "bus  taxi" with two spaces still
     * gives the two types bus and taxi.
     */
    private static final String SPACE_REGEX = "\\s+";
    private static final String FUNCTION_ATTRIBUTE = "function";
    private static final String TRIPS_TAG = "trips";
    private static final String TRIP_TAG = "trip";
    private static final String FROM_ATTRIBUTE = "from";
    private static final String TO_ATTRIBUTE = "to";
    private static final String VEHICLE_TYPE_ATTRIBUTE = "type";
    private static final String PERSON_TAG = "person";
    private static final String WALK_TAG = "walk";
    /**
     * During coordinate extraction an edge whose id starts with this prefix counts as internal,
     * even when it has no function attribute.
     */
    private static final String INTERNAL_EDGE_ID_PREFIX = ":";
    private static final String SHAPE_ATTRIBUTE = "shape";
    /**
     * Shape strings hold points as "x,y" separated by one space, for example "0.00,1.50
     * 10.00,1.50".
     */
    private static final String SHAPE_DELIMITER = " ";
    private static final String SHAPE_COORDINATES_DELIMITER = ",";

    /**
     * First number handed out by the renumbering and generation counters, so the first vehicle or
     * trip gets id "1".
     */
    private static final int INITIAL_TRIP_ID = 1;

    private static final String DOCUMENT_ENCODING = "UTF-8";
    private static final String DOCUMENT_VERSION = "1.0";

    /**
     * Appended to the full path, so that "a.rou.xml" is rewritten through "a.rou.xml.tmp".
     */
    private static final String TMP_FILE_SUFFIX = ".tmp";

    private static final String NEW_LINE = "\n";
    private static final String DOUBLE_SPACE = "  ";

    /**
     * Upper limit of edges per chunk file; a net with 400,000 edges splits into chunks of 175,000,
     * 175,000 and 50,000.
     */
    private static final int EDGES_PER_CHUNK = 175000;
    /**
     * Relative path, so the chunk directory is resolved against the process's working directory.
     */
    private static final String TMP_DIR_PATH = "./tmp";
    private static final String NET_TAG = "net";
    /**
     * Zero-pads the chunk index to three digits: index 0 gives chunk_000.net.xml and index 12
     * gives chunk_012.net.xml.
     */
    private static final String CHUNK_FILENAME_FORMAT = "chunk_%03d.net.xml";

    private static final String LOCATION_TAG = "location";
    private static final String NET_OFFSET_ATTRIBUTE = "netOffset";
    private static final String PROJ_PARAMETER_ATTRIBUTE = "projParameter";

    /**
     * Starting value for the edge and chunk counters and for the progress counter of the
     * sequential dataset generator.
     */
    private static final int INITIAL_COUNT = 0;

    /*
     * ----------------------------- ROUTE FILE METHODS ----------------------------
     */

    public static void mergeRouteFiles(List<String> inputFiles, String outputFile) {
        // The output file is opened, and so truncated, before any input is read; a failure in any
        // input surfaces here as the RuntimeException from mergeRouteFile and is only logged,
        // leaving whatever was written so far.
        try (FileWriter writer = new FileWriter(outputFile)) {

            XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();
            XMLStreamWriter xmlWriter = xmlOutputFactory.createXMLStreamWriter(writer);

            // Start the document
            xmlWriter.writeStartDocument(DOCUMENT_ENCODING, DOCUMENT_VERSION);
            // One shared <routes> root wraps everything; each input contributes only the children
            // of its own root.
            xmlWriter.writeStartElement(ROUTES_ROOT_TAG); // Root element

            // Write the xmlns:xsi and xsi:noNamespaceSchemaLocation attributes
            xmlWriter.writeNamespace(XSI_ATTRIBUTE, XSI_ATTRIBUTE_VALUE);
            // The xsi prefix is declared first so that the prefixed schema-location attribute
            // binds to it; each trip generator below writes the same pair.
            xmlWriter.writeAttribute(XSI_ATTRIBUTE, XSI_ATTRIBUTE_VALUE, XSI_SCHEMA_LOCATION_ATTRIBUTE,
                                    XSI_SCHEMA_LOCATION_VALUE);

            // Process each input file and merge their contents
            for (String inputFile : inputFiles) {
                // Inputs are appended in list order with no sorting or renumbering, so ids
                // repeated across files stay repeated; uniquifyVehicleIds can renumber vehicles
                // afterwards.
                mergeRouteFile(inputFile, xmlWriter);
            }

            // End the <routes> element and the document
            xmlWriter.writeEndElement(); // End routes
            xmlWriter.writeEndDocument();

            System.out.println("Merged route file, written to: " + outputFile);

        } catch (Exception e) {
            System.err.println("Error while merging route files: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // Helper method to merge contents of a single route file
    private static void mergeRouteFile(String inputFile, XMLStreamWriter xmlWriter) {
        try (FileInputStream fis = new FileInputStream(inputFile)) {

            XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
            XMLStreamReader xmlReader = xmlInputFactory.createXMLStreamReader(fis);

            // depth stays 0 until the root <routes> appears and then counts open elements:
            // <routes><vehicle><route/></vehicle></routes> gives 1, 2, 3, 2, 1, and the closing
            // root is matched at depth 1 and skipped. A file with no <routes> root keeps depth 0
            // and is copied whole.
            int depth = 0;

            while (xmlReader.hasNext()) {
                int event = xmlReader.next();

                switch (event) {
                case XMLStreamReader.START_ELEMENT:
                    String startElementName = xmlReader.getLocalName();
                    // The depth == 0 test means only the outermost <routes> is skipped; a <routes>
                    // nested deeper would be copied like any other element.
                    if (startElementName.equals(ROUTES_ROOT_TAG) && depth == 0) {
                        // Ignore the outer <routes> element of the input files
                        depth++;
                        break;
                    }

                    if (depth > 0) {
                        depth++;
                    }

                    xmlWriter.writeStartElement(startElementName);
                    // Attributes are copied by local name only, so any namespace prefix on them is
                    // not carried over.
                    for (int i = 0; i < xmlReader.getAttributeCount(); i++) {
                        String attributeName = xmlReader.getAttributeLocalName(i);
                        String attributeValue = xmlReader.getAttributeValue(i);
                        xmlWriter.writeAttribute(attributeName, attributeValue);
                    }
                    break;

                case XMLStreamReader.END_ELEMENT:
                    String endElementName = xmlReader.getLocalName();
                    if (endElementName.equals(ROUTES_ROOT_TAG) && depth == 1) {
                        // Ignore the outer </routes> element of the input files
                        depth--;
                        break;
                    }
                    if (depth > 0) {
                        depth--;
                    }
                    xmlWriter.writeEndElement();
                    break;

                case XMLStreamReader.CHARACTERS:
                    String text = xmlReader.getText();
                    // Whitespace-only text is discarded, which strips the input's indentation; the
                    // merged output has no line breaks between elements.
                    if (!text.trim().isEmpty()) {
                        xmlWriter.writeCharacters(text);
                    }
                    break;

                default:
                    break;
                }
            }

            // Close the reader
            xmlReader.close();

        } catch (IOException | XMLStreamException e) {
            throw new RuntimeException("Error while merging route file: " + inputFile, e);
        }
    }

    /**
     * Renumbers the id of every <vehicle> element to 1, 2, 3 in document order and copies
     * everything else. Example: three vehicles with ids "a", "x", "a" become "1", "2", "3".
     * Vehicles without an id attribute take no number. The result is built in a temp file that
     * then replaces the original. Errors are logged, not rethrown.
     */
    public static void uniquifyVehicleIds(String routeFilePath) {
        File inputFile = new File(routeFilePath);
        File tempFile = new File(routeFilePath + TMP_FILE_SUFFIX); // Temporary file

        try (FileInputStream fis = new FileInputStream(inputFile);
             FileOutputStream fos = new FileOutputStream(tempFile)) {

            // Create XML input and output factories
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            XMLStreamReader reader = inputFactory.createXMLStreamReader(fis);

            XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
            // The output encoding is fixed to UTF-8, whatever the input declares.
            XMLStreamWriter writer = outputFactory.createXMLStreamWriter(fos, DOCUMENT_ENCODING); // keep UTF-8

            // Start the document to preserve input file metadata
            writer.writeStartDocument(reader.getEncoding(), reader.getVersion());

            // Counter for unique vehicle IDs
            int vehicleCounter = INITIAL_TRIP_ID;

            while (reader.hasNext()) {
                int event = reader.next();

                switch (event) {
                case XMLStreamConstants.START_ELEMENT:
                    String name = reader.getLocalName();
                    writer.writeStartElement(name);

                    // Copy namespace declarations
                    for (int i = 0; i < reader.getNamespaceCount(); i++) {
                        writer.writeNamespace(reader.getNamespacePrefix(i),
                                              reader.getNamespaceURI(i));
                    }

                    // Copy attributes, modifying "id" for "vehicle" elements
                    for (int i = 0; i < reader.getAttributeCount(); i++) {
                        String attrName = reader.getAttributeLocalName(i);
                        String attrValue = reader.getAttributeValue(i);

                        // Modify the "id" attribute for "vehicle" elements
                        if (name.equals(VEHICLE_TAG) && attrName.equals(ID_ATTRIBUTE)) {
                            attrValue = String.valueOf(vehicleCounter++);
                        }

                        // Handle namespaces of the attributes
                        String attrNamespace = reader.getAttributeNamespace(i);
                        String attrPrefix = reader.getAttributePrefix(i);
                        // Attributes that belong to a namespace keep their prefix and URI;
                        // attributes with no namespace are written by local name alone.
                        if (attrNamespace != null && !attrNamespace.isEmpty()) {
                            writer.writeAttribute(attrPrefix, attrNamespace, attrName,
                                                  attrValue);
                        } else {
                            writer.writeAttribute(attrName, attrValue);
                        }
                    }
                    break;

                case XMLStreamConstants.END_ELEMENT:
                    writer.writeEndElement();
                    break;

                case XMLStreamConstants.CHARACTERS:
                    String text = reader.getText();
                    if (!text.trim().isEmpty()) {
                        writer.writeCharacters(text);
                    }
                    break;

                case XMLStreamConstants.START_DOCUMENT:
                    writer.writeStartDocument(DOCUMENT_ENCODING, DOCUMENT_VERSION);
                    break;

                case XMLStreamConstants.END_DOCUMENT:
                    writer.writeEndDocument();
                    break;

                default:
                    break;
                }
            }

            // Close resources to ensure data is flushed to the temp file
            writer.flush();
            writer.close();
            reader.close();
            fis.close();
            fos.close();

            // Replace the original file with the processed file
            FileUtils.deleteFile(routeFilePath);
            FileUtils.renameFile(tempFile.getAbsolutePath(), routeFilePath);

        } catch (Exception e) {
            System.err.println("Error while uniquifying vehicle IDs: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Vehicles and persons go into one sequence sorted together, not two separate ones.
     */
    public static void sortRoutesByDepartureTime(String filePath) {
        sortByDepartureTime(filePath, new String[] { VEHICLE_TAG, PERSON_TAG });
    }

    /**
     * Trips and persons are sorted together in one sequence.
     */
    public static void sortTripsByDepartureTime(String filePath) {
        sortByDepartureTime(filePath, new String[] { TRIP_TAG, PERSON_TAG });
    }

    // Helper inner class to store element and its depart value
    private static class ElementWithDepart implements Comparable<ElementWithDepart> {
        String xmlContent; // The entire XML of the element as a string
        double depart; // The value of the "depart" attribute

        ElementWithDepart(String xmlContent, double depart) {
            this.xmlContent = xmlContent;
            this.depart = depart;
        }

        @Override
        public int compareTo(ElementWithDepart other) {
            return Double.compare(this.depart, other.depart);
        }
    }

    /**
     * Pulls out every element whose local name is in sortingTags, keeps each one whole as text,
     * and writes them all again in ascending depart order just before </routes>; everything else
     * is streamed through where it was. Example: vehicles with depart 30, 5, 5 come out as 5, 5,
     * 30, the two 5s in their original order. As a result the sorted elements end up after any
     * unsorted siblings, such as route or type definitions. The whole sortable set is held in
     * memory. Errors are rethrown as RuntimeException.
     */
    public static void sortByDepartureTime(String filePath, String[] sortingTags) {
        File inputFile = new File(filePath);
        File tempFile = new File(filePath + TMP_FILE_SUFFIX); // Temporary file

        try (FileInputStream fis = new FileInputStream(inputFile);
             FileOutputStream fos = new FileOutputStream(tempFile)) {

            // Create XML input and output factories
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            XMLStreamReader reader = inputFactory.createXMLStreamReader(fis);

            XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
            XMLStreamWriter writer = outputFactory.createXMLStreamWriter(fos, DOCUMENT_ENCODING);

            // Start the document to preserve input file metadata
            writer.writeStartDocument(reader.getEncoding(), reader.getVersion());

            List<ElementWithDepart> toSort = new ArrayList<>();

            while (reader.hasNext()) {
                int event = reader.next();

                switch (event) {
                case XMLStreamConstants.START_ELEMENT:
                    String name = reader.getLocalName();
                    // Tag names are matched at any depth, so a matching element nested inside an
                    // unmatched one is also lifted out and written at root level.
                    if (!Arrays.asList(sortingTags).contains(name)) {
                        writer.writeStartElement(name);

                        // Copy namespace declarations
                        for (int i = 0; i < reader.getNamespaceCount(); i++) {
                            writer.writeNamespace(reader.getNamespacePrefix(i),
                                                  reader.getNamespaceURI(i));
                        }

                        for (int i = 0; i < reader.getAttributeCount(); i++) {
                            String attrName = reader.getAttributeLocalName(i);
                            String attrValue = reader.getAttributeValue(i);

                            // Handle namespaces of the attributes
                            String attrNamespace = reader.getAttributeNamespace(i);
                            String attrPrefix = reader.getAttributePrefix(i);
                            if (attrNamespace != null && !attrNamespace.isEmpty()) {
                                writer.writeAttribute(attrPrefix, attrNamespace, attrName,
                                                    attrValue);
                            } else {
                                writer.writeAttribute(attrName, attrValue);
                            }
                        }
                    } else {
                        // Read the entire element and store it
                        ElementWithDepart fullElement = readFullElement(reader);
                        toSort.add(fullElement);
                    }

                    break;

                case XMLStreamConstants.END_ELEMENT:
                    String textEnd = reader.getLocalName();
                    // Only the closing root triggers the flush; each sorted element goes on its
                    // own line with a two-space indent, before the writer closes <routes>.
                    if (textEnd.equals(ROUTES_ROOT_TAG)) {
                        // Sort the elements by depart time
                        Collections.sort(toSort);

                        // Write the sorted elements
                        for (ElementWithDepart element : toSort) {
                            writer.writeCharacters(NEW_LINE);
                            writer.writeCharacters(DOUBLE_SPACE);
                            writeFullElement(writer, element.xmlContent);
                        }
                    }
                    writer.writeEndElement();
                    break;

                case XMLStreamConstants.CHARACTERS:
                    String text = reader.getText();
                    if (!text.trim().isEmpty()) {
                        writer.writeCharacters(text);
                    }
                    break;

                case XMLStreamConstants.START_DOCUMENT:
                    writer.writeStartDocument(DOCUMENT_ENCODING, DOCUMENT_VERSION);
                    break;

                case XMLStreamConstants.END_DOCUMENT:
                    writer.writeEndDocument();
                    break;

                default:
                    break;
                }
            }

            writer.writeEndDocument();

            // Close resources to ensure data is flushed to the temp file
            writer.flush();
            writer.close();
            reader.close();
            fis.close();
            fos.close();

            // Replace the original file with the processed file
            FileUtils.deleteFile(filePath);
            FileUtils.renameFile(tempFile.getAbsolutePath(), filePath);

            System.out.println("Sorted routes by departure time, written to: " + filePath);

        } catch (XMLStreamException | IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Serializes the element at the reader's current START_ELEMENT, with all its descendants and
     * non-blank text, into a string without an XML declaration, and returns it with the depart
     * value found. depth counts open elements: <vehicle depart="5"><route edges="a b"/></vehicle>
     * gives 1, 2, 1, 0, and the loop ends. Each depart attribute in the subtree overwrites the
     * previous one, so the last one read wins. If there is none the value is 0.0, which places the
     * element ahead of every positive depart. A non-numeric depart throws NumberFormatException.
     */
    private static ElementWithDepart readFullElement(XMLStreamReader reader) throws XMLStreamException {
        StringWriter stringWriter = new StringWriter();
        XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
        XMLStreamWriter streamWriter = outputFactory.createXMLStreamWriter(stringWriter);

        int depth = 0;
        double departValue = 0.0;

        do {
            switch (reader.getEventType()) {
            case XMLStreamConstants.START_ELEMENT:
                depth++;
                String tagName = reader.getLocalName();
                streamWriter.writeStartElement(tagName);

                // Copy namespace declarations
                for (int i = 0; i < reader.getNamespaceCount(); i++) {
                    streamWriter.writeNamespace(reader.getNamespacePrefix(i),
                                                reader.getNamespaceURI(i));
                }

                for (int i = 0; i < reader.getAttributeCount(); i++) {
                    String attrName = reader.getAttributeLocalName(i);
                    String attrValue = reader.getAttributeValue(i);

                    // Handle namespaces of the attributes
                    String attrNamespace = reader.getAttributeNamespace(i);
                    String attrPrefix = reader.getAttributePrefix(i);

                    // Extract the depart value if this is the depart attribute
                    if (attrName.equals(DEPARTURE_ATTRIBUTE)) {
                        departValue = Double.parseDouble(attrValue);
                    }

                    if (attrNamespace != null && !attrNamespace.isEmpty()) {
                        streamWriter.writeAttribute(attrPrefix, attrNamespace, attrName,
                                                    attrValue);
                    } else {
                        streamWriter.writeAttribute(attrName, attrValue);
                    }
                }
                break;
            case XMLStreamConstants.END_ELEMENT:
                streamWriter.writeEndElement();
                depth--;
                break;
            case XMLStreamConstants.CHARACTERS:
                String text = reader.getText();
                if (!text.trim().isEmpty()) {
                    streamWriter.writeCharacters(text);
                }
                break;
            }
            // The reader advances while inside the element and also right after a start tag. After
            // the final end tag brings depth to 0 it stays where it is, so the caller's next()
            // resumes after the element. An empty element such as <person/> yields a start and
            // then an end, and also finishes at depth 0.
            if (depth > 0 || reader.getEventType() == XMLStreamConstants.START_ELEMENT) {
                reader.next();
            }
        } while (depth > 0);

        streamWriter.flush();
        streamWriter.close();
        return new ElementWithDepart(stringWriter.toString(), departValue);
    }

    /**
     * Replays a serialized fragment into an existing writer by parsing it with a fresh reader. The
     * loop handles the current event before advancing, so it begins on the fragment's
     * START_DOCUMENT, which is ignored, and stops on END_DOCUMENT after the last end tag has been
     * copied. The fragment must be one well-formed element. Parse errors are logged, not thrown.
     */
    public static void writeFullElement(XMLStreamWriter writer, String xmlContent) {

        try {
            // Create a stream reader to read the full XML content
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            XMLStreamReader reader = inputFactory
                    .createXMLStreamReader(new StringReader(xmlContent));

            // Copy all start elements, attributes, characters, etc.
            while (reader.hasNext()) {
                int event = reader.getEventType();
                switch (event) {
                case XMLStreamConstants.START_ELEMENT:
                    writer.writeStartElement(reader.getLocalName());

                    // Copy namespace declarations
                    for (int i = 0; i < reader.getNamespaceCount(); i++) {
                        writer.writeNamespace(reader.getNamespacePrefix(i),
                                              reader.getNamespaceURI(i));
                    }

                    // Copy attributes
                    for (int i = 0; i < reader.getAttributeCount(); i++) {
                        String attrName = reader.getAttributeLocalName(i);
                        String attrValue = reader.getAttributeValue(i);

                        // Handle attribute namespaces
                        String attrNamespace = reader.getAttributeNamespace(i);
                        String attrPrefix = reader.getAttributePrefix(i);

                        if (attrNamespace != null && !attrNamespace.isEmpty()) {
                            writer.writeAttribute(attrPrefix, attrNamespace, attrName,
                                                  attrValue);
                        } else {
                            writer.writeAttribute(attrName, attrValue);
                        }
                    }
                    break;

                case XMLStreamConstants.END_ELEMENT:
                    writer.writeEndElement();
                    break;

                case XMLStreamConstants.CHARACTERS:
                    String text = reader.getText();
                    if (!text.trim().isEmpty()) {
                        writer.writeCharacters(text);
                    }
                    break;
                }
                reader.next();
            }

            reader.close();

        } catch (XMLStreamException e) {
            System.err.println("Error while writing full element: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /*
     * ----------------------------- NET FILE METHODS ----------------------------
     */

    private static Map<String, List<String>> computeAllowedEdgesPerVehicleType(String netFilePath) {
        Map<String, List<String>> allowedEdgesPerVehicleType = new HashMap<>();

        // NOTE: Get all vehicle types by default
        Set<String> allVehicleTypes = VehicleDistribution.getVehicleTypes();

        File inputFile = new File(netFilePath);

        try (FileInputStream fis = new FileInputStream(inputFile)) {

            // Create XML input factory and reader
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            XMLStreamReader reader = inputFactory.createXMLStreamReader(fis);

            boolean skipCurrentEdge = false;
            String currentEdgeId = null;

            // Read the XML file
            while (reader.hasNext()) {
                int event = reader.next();

                switch (event) {
                case XMLStreamReader.START_ELEMENT:
                    String name = reader.getLocalName();

                    if (name.equals(EDGE_TAG)) {
                        // Any function attribute marks the edge as skipped; what keeps its lanes
                        // out is setting currentEdgeId to null, since the lane branch tests
                        // currentEdgeId.
                        String functionAttr = reader.getAttributeValue(null, FUNCTION_ATTRIBUTE);
                        skipCurrentEdge = functionAttr != null;
                        if (skipCurrentEdge) {
                            currentEdgeId = null;
                            break; // Skip internal edges
                        }
                        currentEdgeId = reader.getAttributeValue(null, ID_ATTRIBUTE);
                    } else if (name.equals(LANE_TAG)) {
                        // Handle lane
                        String allowAttr = reader.getAttributeValue(null, ALLOW_ATTRIBUTE);
                        String disallowAttr = reader.getAttributeValue(null, DISALLOW_ATTRIBUTE);

                        if (currentEdgeId != null) {
                            // Example: allow="bus taxi" adds the edge to bus and taxi only;
                            // disallow="pedestrian" adds it to every known type except pedestrian.
                            if (allowAttr != null) {
                                // If allow is specified, only use specified vehicle types
                                for (String vehicleType : allowAttr.split(SPACE_REGEX)) {
                                    allowedEdgesPerVehicleType
                                            .computeIfAbsent(vehicleType,
                                                             k -> new ArrayList<>())
                                            .add(currentEdgeId);
                                }
                            } else if (disallowAttr != null) {
                                // If disallow is specified, exclude the disallowed types
                                Set<String> disallowed = new HashSet<>(
                                        List.of(disallowAttr.split(SPACE_REGEX)));
                                for (String vehicleType : allVehicleTypes) {
                                    if (!disallowed.contains(vehicleType)) {
                                        allowedEdgesPerVehicleType
                                                .computeIfAbsent(vehicleType,
                                                                 k -> new ArrayList<>())
                                                .add(currentEdgeId);
                                    }
                                }
                            } else {
                                // If neither is specified, allow all vehicle types
                                for (String vehicleType : allVehicleTypes) {
                                    allowedEdgesPerVehicleType
                                            .computeIfAbsent(vehicleType,
                                                             k -> new ArrayList<>())
                                            .add(currentEdgeId);
                                }
                            }
                        }
                    }
                    break;

                case XMLStreamReader.END_ELEMENT:
                    String endName = reader.getLocalName();
                    // Clears the skip flag at the end of a skipped edge; the next edge start sets
                    // it again in any case.
                    if (endName.equals(EDGE_TAG) && skipCurrentEdge)
                        skipCurrentEdge = false;
                    break;
                }
            }

            // Close the reader
            reader.close();

        } catch (Exception e) {
            System.err.println("Error while computing allowed edges per vehicle type: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }

        return allowedEdgesPerVehicleType;
    }

    // Compute the allowed vehicle types per edge
    private static Map<String, List<String>> computeAllowedVehicleTypesPerEdge(String netFilePath) {
        Map<String, List<String>> allowedEdgesPerVehicleType = computeAllowedEdgesPerVehicleType(netFilePath);

        Map<String, List<String>> allowedVehicleTypesPerEdge = new HashMap<>();

        for (Map.Entry<String, List<String>> entry : allowedEdgesPerVehicleType.entrySet()) {
            String vehicleType = entry.getKey();
            for (String edge : entry.getValue()) {
                allowedVehicleTypesPerEdge.computeIfAbsent(edge, k -> new ArrayList<>())
                        .add(vehicleType);
            }
        }

        return allowedVehicleTypesPerEdge;
    }

    /**
     * Reads every <trip> from the trips file and then gives each one a vehicle type that both its
     * from-edge and its to-edge admit, within per-type quotas. Assignment is greedy in trip order:
     * the first eligible type that still has quota is taken. Example: with counts {bus=1, car=5}
     * and two trips whose edges admit both types, the first trip gets bus or car depending on set
     * iteration order, and once bus reaches 1 only car is chosen. A trip with no fitting type gets
     * the default type, outside any quota. Failure ends the process.
     */
    public static List<TripInfo> computeVehicleTypedTrips(String netFilePath,
                                                          String tripsFilePath,
                                                          Map<String, Integer> vehicleTypeCounts) {
        Map<String, List<String>> allowedVehicleTypesPerEdge = computeAllowedVehicleTypesPerEdge(netFilePath);
        List<TripInfo> trips = new ArrayList<>();


        File inputFile = new File(tripsFilePath);

        try (FileInputStream fis = new FileInputStream(inputFile)) {
            // Create XML reader
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            XMLStreamReader reader = inputFactory.createXMLStreamReader(fis);

            // Read trips
            while (reader.hasNext()) {
                int event = reader.next();
                if (event == XMLStreamReader.START_ELEMENT) {
                    String name = reader.getLocalName();
                    if (name.equals(TRIP_TAG)) {
                        String id = reader.getAttributeValue(null, ID_ATTRIBUTE);
                        // depart must be an integer string; a missing value or a decimal such as
                        // "12.5" throws, and the catch then ends the process.
                        int departure = Integer.parseInt(reader.getAttributeValue(null, DEPARTURE_ATTRIBUTE));
                        String fromEdge = reader.getAttributeValue(null, FROM_ATTRIBUTE);
                        String toEdge = reader.getAttributeValue(null, TO_ATTRIBUTE);
                        trips.add(new TripInfo(id, departure, fromEdge, toEdge));
                    }
                }
            }

            reader.close();

            Map<String, Integer> assignedCounts = new HashMap<>();
            // Each requested type starts at zero. Types absent from vehicleTypeCounts have a
            // target of 0 and are never chosen by the loop below.
            for (String vt : vehicleTypeCounts.keySet())
                assignedCounts.put(vt, 0);

            // Assign vehicle types to trips
            for (TripInfo tripInfo : trips) {
                List<String> fromAllowedVehicleTypes = allowedVehicleTypesPerEdge.getOrDefault(tripInfo.getFromEdgeId(),
                                                                            Collections.emptyList());
                List<String> toAllowedVehicleTypes = allowedVehicleTypesPerEdge.getOrDefault(tripInfo.getToEdgeId(),
                                                                          Collections.emptyList());

                // Intersecting as a set also removes the repeats that multi-lane edges create. An
                // edge missing from the map contributes an empty list, which makes the
                // intersection empty.
                Set<String> fromToVehicleTypeIntersection = new HashSet<>(fromAllowedVehicleTypes);
                fromToVehicleTypeIntersection.retainAll(toAllowedVehicleTypes);

                String selectedType = null;

                // HashSet iteration order decides which eligible type is tried first; it is not
                // tied to the order of vehicleTypeCounts.
                for (String type : fromToVehicleTypeIntersection) {
                    int currentCount = assignedCounts.getOrDefault(type, 0);
                    int targetCount = vehicleTypeCounts.getOrDefault(type, 0);
                    if (currentCount < targetCount) {
                        selectedType = type;
                        assignedCounts.put(type, currentCount + 1);
                        break;
                    }
                }

                if (selectedType == null) {
                    // Fallback to the default vehicle type
                    selectedType = VehicleDistribution.getDefaultVehicleType();
                    System.out.println("Warning: No allowed vehicle type found for trip " + tripInfo.getId() +
                                        ". Using default vehicle type: " + selectedType);
                }

                tripInfo.setType(selectedType);
                System.out.println("Trip " + tripInfo.getId() + " assigned vehicle type: " + selectedType);
                    
            }

            return trips;
        } catch (Exception e) {
            System.err.println("Error while adding vehicle types to trips: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }

        // Reached only if the System.exit in the catch did not stop the process; a normal run
        // returns from inside the try.
        return null;
    }

    /**
     * Rewrites the trips file in place with the types chosen by computeVehicleTypedTrips. The old
     * file has been read fully into memory before it is deleted. Only its <trip> elements are
     * carried over: pedestrian trips become a <person> with a nested <walk> and no type attribute,
     * and all others become a <trip> with a type. Write errors are logged, not rethrown.
     */
    public static void addVehicleTypesToTrips(String netFilePath, String tripsFilePath, Map<String, Integer> vehicleTypeCounts) {
        List<TripInfo> trips = computeVehicleTypedTrips(netFilePath, tripsFilePath, vehicleTypeCounts);

        FileUtils.deleteFile(tripsFilePath);

        // Write modified trips to output file
        try (FileWriter writer = new FileWriter(tripsFilePath)) {
            XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();
            XMLStreamWriter xmlWriter = xmlOutputFactory.createXMLStreamWriter(writer);

            xmlWriter.writeStartDocument(DOCUMENT_ENCODING, DOCUMENT_VERSION);
            xmlWriter.writeStartElement(ROUTES_ROOT_TAG);

            // Write the xmlns:xsi and xsi:noNamespaceSchemaLocation attributes
            xmlWriter.writeNamespace(XSI_ATTRIBUTE, XSI_ATTRIBUTE_VALUE);
            xmlWriter.writeAttribute(XSI_ATTRIBUTE, XSI_ATTRIBUTE_VALUE, XSI_SCHEMA_LOCATION_ATTRIBUTE,
                                     XSI_SCHEMA_LOCATION_VALUE);

            for (TripInfo tripInfo : trips) {
                String vehicleType = tripInfo.getType();
                // Pedestrians are detected by comparing the type string with the formatted
                // pedestrian name; any other type, the default included, takes the trip branch.
                if (vehicleType.equals(VehicleDistribution.PEDESTRIAN.getFormattedName())) {
                    xmlWriter.writeStartElement(PERSON_TAG); // Person
                    xmlWriter.writeAttribute(ID_ATTRIBUTE, tripInfo.getId());
                    xmlWriter.writeAttribute(DEPARTURE_ATTRIBUTE, String.valueOf(tripInfo.getDepartureTime()));
                    xmlWriter.writeStartElement(WALK_TAG); // Walk
                    xmlWriter.writeAttribute(FROM_ATTRIBUTE, tripInfo.getFromEdgeId());
                    xmlWriter.writeAttribute(TO_ATTRIBUTE, tripInfo.getToEdgeId());
                    xmlWriter.writeEndElement();
                    xmlWriter.writeEndElement();

                } else {
                    // Write the new trip with type attribute
                    xmlWriter.writeStartElement(TRIP_TAG);
                    xmlWriter.writeAttribute(ID_ATTRIBUTE, tripInfo.getId());
                    xmlWriter.writeAttribute(VEHICLE_TYPE_ATTRIBUTE, vehicleType);
                    xmlWriter.writeAttribute(DEPARTURE_ATTRIBUTE, String.valueOf(tripInfo.getDepartureTime()));
                    xmlWriter.writeAttribute(FROM_ATTRIBUTE, tripInfo.getFromEdgeId());
                    xmlWriter.writeAttribute(TO_ATTRIBUTE, tripInfo.getToEdgeId());
                    xmlWriter.writeEndElement();
                }
            }

            xmlWriter.writeEndElement(); 
            xmlWriter.writeEndDocument();

            System.out.println("Added vehicle types to trips, written to: " + tripsFilePath);

        } catch (Exception e) {
            System.err.println("Error while adding vehicle types to trips: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Writes a trips file whose trips come from dataset trajectories instead of random edges: the
     * root and schema attributes are written here, the trips by dataset_generateAllTripsParallel,
     * and then the root is closed. Every trip uses the default vehicle type. Errors are logged,
     * not rethrown.
     */
    public static void generateTripsFromNetFileAndDataset(String netFilePath,
                                                           String tripsFilePath,
                                                           String datasetPath,
                                                           int datasetNumTrips,
                                                           int simulationTime,
                                                           boolean useRemoteService,
                                                           boolean sameDepartureTime) {

        try (FileWriter writer = new FileWriter(tripsFilePath)) {
            XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();
            XMLStreamWriter xmlWriter = xmlOutputFactory.createXMLStreamWriter(writer);

            xmlWriter.writeStartDocument(DOCUMENT_ENCODING, DOCUMENT_VERSION);
            xmlWriter.writeStartElement(ROUTES_ROOT_TAG);

            // Write the xmlns:xsi and xsi:noNamespaceSchemaLocation attributes
            xmlWriter.writeNamespace(XSI_ATTRIBUTE, XSI_ATTRIBUTE_VALUE);
            xmlWriter.writeAttribute(XSI_ATTRIBUTE, XSI_ATTRIBUTE_VALUE, XSI_SCHEMA_LOCATION_ATTRIBUTE,
                                     XSI_SCHEMA_LOCATION_VALUE);

            dataset_generateAllTripsParallel(xmlWriter, netFilePath, datasetPath, datasetNumTrips, simulationTime, useRemoteService, sameDepartureTime);

            xmlWriter.writeEndElement(); 
            xmlWriter.writeEndDocument();

            System.out.println("Generated trips file (based on dataset): " + tripsFilePath);

        } catch (Exception e) {
            System.err.println("Error while generating trips from net file and dataset: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Turns the first size trajectory entries into trips on a worker pool. The producer submits
     * the entries, and each consumer builds one <trip> as a string with its own writer and adds it
     * to a concurrent queue; the file writer is used only on the calling thread. Ids come from a
     * shared atomic counter at processing time, and the queue keeps the order in which items are
     * added, so output follows completion order and is not sorted by id or depart. An entry that
     * fails after taking an id leaves a gap in the numbering.
     */
    private static void dataset_generateAllTripsParallel(XMLStreamWriter xmlWriter,
                                                        String netFilePath,
                                                        String datasetPath,
                                                        int datasetNumTrips,
                                                        int simulationTime,
                                                        boolean useRemoteService,
                                                        boolean sameDepartureTime) throws Exception {

        List<TrajectoryEntry> trajectoryEntries = TrajectoryDatasetParser.parseDataset(datasetPath);
        // size is capped by what the dataset holds: asking for 500 trips from 320 entries yields
        // 320.
        int size = Math.min(datasetNumTrips, trajectoryEntries.size());
        Pair<Long, Long> minMaxTimestamp = TrajectoryDatasetParser.getMinMaxTimestamp(datasetPath, size);

        // One worker per available processor. The second argument is size divided by that count,
        // with a floor of 1: 1000 entries on 8 processors give 125, and 5 entries on 8 give 1.
        int numThreads = Runtime.getRuntime().availableProcessors();
        ConcurrencyEngine<TrajectoryEntry> engine = new ConcurrencyEngine<>(numThreads, Math.max(1, size / numThreads),
                                                                            TrajectoryEntry.getPoisonPill());

        Queue<String> xmlStringBuffer = new ConcurrentLinkedQueue<>();

        Runnable producer = () -> {
            try {
                for (int i = 0; i < size; i++) {
                    engine.submit(trajectoryEntries.get(i));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };

        AtomicInteger tripId = new AtomicInteger(INITIAL_TRIP_ID);
        // Exactly one lookup backend is built: a remote client, or a local edge map, which first
        // requires splitting and parsing the whole net file.
        EdgeLocatorClient edgeLocatorClient = (useRemoteService ? new EdgeLocatorClient() : null);
        Map<String, EdgeData> edgeDataMap = (useRemoteService ? null : getSumoNetworkCoords(netFilePath));

        Consumer<TrajectoryEntry> consumer = entry -> {
            try {

                StringWriter stringWriter = new StringWriter();
                XMLStreamWriter localWriter = XMLOutputFactory.newInstance()
                        .createXMLStreamWriter(stringWriter);

                localWriter.writeStartElement(TRIP_TAG);
                localWriter.writeAttribute(ID_ATTRIBUTE, String.valueOf(tripId.getAndIncrement()));
                localWriter.writeAttribute(VEHICLE_TYPE_ATTRIBUTE, VehicleDistribution.getDefaultVehicleType());
                // With sameDepartureTime every trip departs at 0; otherwise the entry's timestamp
                // is normalized using the dataset's min/max pair and simulationTime.
                if (sameDepartureTime) {
                    localWriter.writeAttribute(DEPARTURE_ATTRIBUTE, DEPARTURE_DEFAULT);
                } else {
                    localWriter.writeAttribute(DEPARTURE_ATTRIBUTE,
                                            String.valueOf(entry.getNormalizedTimestamp(minMaxTimestamp, simulationTime)));
                }

                Vector2D source = entry.getSource();
                Vector2D target = entry.getTarget();

                String sourceEdgeId;
                String targetEdgeId;

                if (useRemoteService) {
                    Optional<NearestEdgeResponse> sourceEdge = edgeLocatorClient.findNearestEdge(source.getX(),
                                                                                                source.getY());
                    Optional<NearestEdgeResponse> targetEdge = edgeLocatorClient.findNearestEdge(target.getX(),
                                                                                                target.getY());
                    if (sourceEdge.isEmpty() || targetEdge.isEmpty()) {
                        System.err.println("Error: Unable to find edges for source or target coordinates.");
                        // A failed remote lookup, like other errors here, drops only the trip.
                        throw new IllegalStateException("Unable to find edges for source or target coordinates.");
                    }
                    sourceEdgeId = sourceEdge.get().getEdgeId();
                    targetEdgeId = targetEdge.get().getEdgeId();
                } else {
                    ClosestEdge sourceEdge = EdgeFinder.findClosestEdge(netFilePath, edgeDataMap, source);
                    ClosestEdge targetEdge = EdgeFinder.findClosestEdge(netFilePath, edgeDataMap, target);

                    sourceEdgeId = sourceEdge.getEdgeId();
                    targetEdgeId = targetEdge.getEdgeId();
                }

                localWriter.writeAttribute(FROM_ATTRIBUTE, sourceEdgeId);
                localWriter.writeAttribute(TO_ATTRIBUTE, targetEdgeId);
                localWriter.writeEndElement();
                localWriter.flush();
                localWriter.close();

                xmlStringBuffer.add(stringWriter.toString());

            } catch (Exception e) {
                System.err.println("Error processing trip: " + e.getMessage());
            }
        };

        engine.start(producer, consumer);

        // The queue is drained on the calling thread after start returns; each fragment goes on a
        // new line with a two-space indent and is replayed through writeFullElement.
        for (String xmlString : xmlStringBuffer) {
            // Write the trip XML content to the output file
            xmlWriter.writeCharacters(NEW_LINE);
            xmlWriter.writeCharacters(DOUBLE_SPACE);
            writeFullElement(xmlWriter, xmlString);
        }
    }

    /**
     * Sequential form of the dataset generator, with the same size cap, id counter and backends,
     * but each trip is written straight to xmlWriter in dataset order, so ids rise with the
     * entries. In remote mode an IllegalStateException from a failed lookup propagates and stops
     * the loop; in local mode progress is printed after each trip.
     */
    private static void dataset_generateAllTrips(XMLStreamWriter xmlWriter, String netFilePath,
                                         String datasetPath, int datasetNumTrips,
                                         int simulationTime, boolean useRemoteService,
                                         boolean sameDepartureTime) throws XMLStreamException {

        AtomicInteger tripId = new AtomicInteger(INITIAL_TRIP_ID);

        List<TrajectoryEntry> trajectoryEntries = TrajectoryDatasetParser.parseDataset(datasetPath);

        int size = Math.min(datasetNumTrips, trajectoryEntries.size());
        Pair<Long, Long> minMaxTimestamp = TrajectoryDatasetParser.getMinMaxTimestamp(datasetPath, size);

        if (useRemoteService) {
            EdgeLocatorClient edgeLocatorClient = new EdgeLocatorClient();

            for (int i = 0; i < size; i++) {
                dataset_generateSingleTrip(trajectoryEntries.get(i), edgeLocatorClient, tripId, xmlWriter,
                                         simulationTime, minMaxTimestamp, sameDepartureTime);
            }

        } else {
            int count = INITIAL_COUNT;
            Map<String, EdgeData> edgeDataMap = getSumoNetworkCoords(netFilePath);
            for (int i = 0; i < size; i++) {
                dataset_generateSingleTrip(trajectoryEntries.get(i), edgeDataMap, netFilePath, tripId, xmlWriter,
                                        simulationTime, minMaxTimestamp, sameDepartureTime);
                System.out.println("Generate trip: " + ++count);

            }
        }
    }

    /**
     * Writes one complete trip using the remote locator. If either end has no edge, it throws an
     * IllegalStateException.
     */
    private static void dataset_generateSingleTrip(TrajectoryEntry entry, EdgeLocatorClient edgeLocatorClient,
                                           AtomicInteger tripId, XMLStreamWriter xmlWriter, int simulationTime,
                                           Pair<Long, Long> minMaxTimestamp, boolean sameDepartureTime) throws XMLStreamException {

        // Attributes that do not depend on the lookups are written first; the from/to pair and the
        // end tag follow only when both edges are found.
        xmlWriter.writeStartElement(TRIP_TAG);
        xmlWriter.writeAttribute(ID_ATTRIBUTE, String.valueOf(tripId.getAndIncrement()));
        xmlWriter.writeAttribute(VEHICLE_TYPE_ATTRIBUTE, VehicleDistribution.getDefaultVehicleType());

        if (sameDepartureTime) {
            xmlWriter.writeAttribute(DEPARTURE_ATTRIBUTE, DEPARTURE_DEFAULT);
        } else {
            xmlWriter.writeAttribute(DEPARTURE_ATTRIBUTE,
                                     String.valueOf(entry.getNormalizedTimestamp(minMaxTimestamp, simulationTime)));
        }

        // Get source and target coordinates
        Vector2D source = entry.getSource();
        Vector2D target = entry.getTarget();

        // Find edges corresponding to these coordinates using the remote service
        Optional<NearestEdgeResponse> sourceEdge = edgeLocatorClient.findNearestEdge(source.getX(), source.getY());
        Optional<NearestEdgeResponse> targetEdge = edgeLocatorClient.findNearestEdge(target.getX(), target.getY());

        if (sourceEdge.isPresent() && targetEdge.isPresent()) {
            String sourceEdgeId = sourceEdge.get().getEdgeId();
            String targetEdgeId = targetEdge.get().getEdgeId();
            xmlWriter.writeAttribute(FROM_ATTRIBUTE, sourceEdgeId);
            xmlWriter.writeAttribute(TO_ATTRIBUTE, targetEdgeId);
            xmlWriter.writeEndElement();
        } else {
            System.err.println("Error: Unable to find edges for source or target coordinates.");
            throw new IllegalStateException("Unable to find edges for source or target coordinates.");
        }
    }

    /**
     * Local-lookup form of the single-trip writer: same attribute order, but the edges come from
     * EdgeFinder.findClosestEdge over the precomputed map. It has no not-found branch, so whatever
     * edge ids the finder returns are written.
     */
    private static void dataset_generateSingleTrip(TrajectoryEntry entry, Map<String, EdgeData> edgeDataMap,
                                           String netFilePath, AtomicInteger tripId, XMLStreamWriter xmlWriter, int simulationTime,
                                           Pair<Long, Long> minMaxTimestamp, boolean sameDepartureTime) throws XMLStreamException {

        xmlWriter.writeStartElement(TRIP_TAG);
        xmlWriter.writeAttribute(ID_ATTRIBUTE, String.valueOf(tripId.getAndIncrement()));
        xmlWriter.writeAttribute(VEHICLE_TYPE_ATTRIBUTE, VehicleDistribution.getDefaultVehicleType());

        if (sameDepartureTime) {
            xmlWriter.writeAttribute(DEPARTURE_ATTRIBUTE, DEPARTURE_DEFAULT);
        } else {
            xmlWriter.writeAttribute(DEPARTURE_ATTRIBUTE,
                                     String.valueOf(entry.getNormalizedTimestamp(minMaxTimestamp, simulationTime)));
        }

        // Get source and target coordinates
        Vector2D source = entry.getSource();
        Vector2D target = entry.getTarget();

        // Find the closest edges to these coordinates in the precomputed edge data
        ClosestEdge sourceEdge = EdgeFinder.findClosestEdge(netFilePath, edgeDataMap, source);
        ClosestEdge targetEdge = EdgeFinder.findClosestEdge(netFilePath, edgeDataMap, target);

        String sourceEdgeId = sourceEdge.getEdgeId();
        String targetEdgeId = targetEdge.getEdgeId();
        xmlWriter.writeAttribute(FROM_ATTRIBUTE, sourceEdgeId);
        xmlWriter.writeAttribute(TO_ATTRIBUTE, targetEdgeId);
        xmlWriter.writeEndElement();
    }

    /**
     * Writes a trips file of random trips: for each requested type, count trips between two
     * different edges that lane permissions allow for that type. The permission table is built
     * before the header is written, and a parse failure while building it ends the process. Errors
     * while writing are logged, not rethrown.
     */
    public static void generateTripsFromNetFile(String netFilePath, String tripsFilePath,
                                                Map<String, Integer> vehicleTypeCounts,
                                                int simulationTime,
                                                boolean sameDepartureTime) {
        try (FileWriter writer = new FileWriter(tripsFilePath)) {

            Map<String, List<String>> allowedEdgesPerVehicleType = computeAllowedEdgesPerVehicleType(netFilePath);

            XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();
            XMLStreamWriter xmlWriter = xmlOutputFactory.createXMLStreamWriter(writer);

            xmlWriter.writeStartDocument(DOCUMENT_ENCODING, DOCUMENT_VERSION);
            xmlWriter.writeStartElement(ROUTES_ROOT_TAG);

            // Write the xmlns:xsi and xsi:noNamespaceSchemaLocation attributes
            xmlWriter.writeNamespace(XSI_ATTRIBUTE, XSI_ATTRIBUTE_VALUE);
            xmlWriter.writeAttribute(XSI_ATTRIBUTE, XSI_ATTRIBUTE_VALUE, XSI_SCHEMA_LOCATION_ATTRIBUTE,
                                     XSI_SCHEMA_LOCATION_VALUE);

            generateAllTrips(xmlWriter, vehicleTypeCounts, allowedEdgesPerVehicleType, simulationTime, sameDepartureTime);

            xmlWriter.writeEndElement(); 
            xmlWriter.writeEndDocument();

            System.out.println("Generated trips file: " + tripsFilePath);

        } catch (Exception e) {
            System.err.println("Error while generating trips from net file: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private static void generateAllTrips(XMLStreamWriter writer, Map<String, Integer> vehicleTypeCounts,
                           Map<String, List<String>> allowedEdgesPerVehicleType,
                           int simulationTime,
                           boolean sameDepartureTime) {

        // One id counter and one Random are shared by all types, so ids continue from one type to
        // the next: counts {car=2, bus=1} give ids 1–2 and then 3, in the iteration order of
        // vehicleTypeCounts.
        AtomicInteger tripId = new AtomicInteger(INITIAL_TRIP_ID);
        Random random = new Random();

        for (Map.Entry<String, Integer> entry : vehicleTypeCounts.entrySet()) {
            String vehicleType = entry.getKey();
            int count = entry.getValue();

            List<String> validEdges = allowedEdgesPerVehicleType.get(vehicleType);
            // A type needs at least two distinct edges in its edge list to draw a from/to pair.
            // Types without enough edges are reported and get no trips.
            if (validEdges == null || new HashSet<>(validEdges).size() < 2) {
                System.err.println("Skipping vehicle type " + vehicleType + ": not enough valid edges.");
                continue;
            }

            generateSingleTrip(writer, count, validEdges, random, tripId, vehicleType, simulationTime, sameDepartureTime);
        }
    }

    /**
     * Writes count trips for one type. Endpoints are drawn uniformly from validEdges, repeats
     * included, so an edge listed once per lane is picked in proportion to its lanes: a two-lane
     * edge is twice as likely as a one-lane edge. The do/while retries until from and to differ,
     * which ends because the caller guarantees at least two distinct edges. Departures are uniform
     * over 0 to simulationTime inclusive; a simulationTime below 0 makes nextInt throw, and the
     * catch then skips the remaining trips of this type.
     */
    private static void generateSingleTrip(XMLStreamWriter writer, int count, List<String> validEdges, Random random,
                                   AtomicInteger tripId, String vehicleType, int simulationTime, boolean sameDepartureTime) {

        try {
            for (int i = 0; i < count; i++) {
                String fromEdge, toEdge;
                do {
                    fromEdge = validEdges.get(random.nextInt(validEdges.size()));
                    toEdge = validEdges.get(random.nextInt(validEdges.size()));
                } while (fromEdge.equals(toEdge)); // Ensure from and to edges are different

                // Pedestrian trips are written as a <person> with a nested <walk> carrying the
                // edges, and with no type attribute.
                if (vehicleType.equals(VehicleDistribution.PEDESTRIAN.getFormattedName())) {
                    writer.writeStartElement(PERSON_TAG); // Person
                    writer.writeAttribute(ID_ATTRIBUTE, String.valueOf(tripId.getAndIncrement()));

                    // Randomly assign a departure time (up to simulationTime)
                    if (sameDepartureTime) {
                        writer.writeAttribute(DEPARTURE_ATTRIBUTE, DEPARTURE_DEFAULT);
                    } else {
                        writer.writeAttribute(DEPARTURE_ATTRIBUTE, String.valueOf(random.nextInt(simulationTime + 1)));
                    }

                    writer.writeStartElement(WALK_TAG); // Walk
                    writer.writeAttribute(FROM_ATTRIBUTE, fromEdge);
                    writer.writeAttribute(TO_ATTRIBUTE, toEdge);
                    writer.writeEndElement();
                    writer.writeEndElement();

                } else {
                    writer.writeStartElement(TRIP_TAG); // Trip
                    writer.writeAttribute(ID_ATTRIBUTE, String.valueOf(tripId.getAndIncrement()));
                    writer.writeAttribute(VEHICLE_TYPE_ATTRIBUTE, vehicleType);
                    // Randomly assign a departure time (up to simulationTime)
                    if (sameDepartureTime) {
                        writer.writeAttribute(DEPARTURE_ATTRIBUTE, DEPARTURE_DEFAULT);
                    } else {
                        writer.writeAttribute(DEPARTURE_ATTRIBUTE, String.valueOf(random.nextInt(simulationTime + 1)));
                    }
                    writer.writeAttribute(FROM_ATTRIBUTE, fromEdge);
                    writer.writeAttribute(TO_ATTRIBUTE, toEdge);
                    writer.writeEndElement();
                }
            }
        } catch (Exception e) {
            System.err.println("Error while generating single trip: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /* ----------------------------- SUMO TO GEO COORDINATES ----------------------------- */

    public static List<String> splitNetFileInChunks(String netFilePath) {
        // Copies only the <edge> subtrees of the net file, in order, into chunk files of at most
        // EDGES_PER_CHUNK edges, each with its own <net> root; junctions, location and other
        // elements are not copied. Returns the chunk paths in order. Example: 400,000 edges give
        // chunk_000 and chunk_001 with 175,000 each and chunk_002 with 50,000. On error, the paths
        // of the chunks written so far are returned.
        List<String> chunks = new ArrayList<>();

        try (FileInputStream fis = new FileInputStream(netFilePath)) {
            // Create temp directory for chunks
            FileUtils.createDirectoryIfNotExists(TMP_DIR_PATH);

            // Initialize Woodstox XML parser
            XMLInputFactory inputFactory = initWoodstoxInputFactory();
            XMLStreamReader reader = inputFactory.createXMLStreamReader(fis);

            // Prepare to write chunks
            StringWriter chunkBuffer = new StringWriter();
            XMLOutputFactory outputFactory = initWoodstoxOutputFactory();
            XMLStreamWriter chunkWriter = initChunkWriter(outputFactory, chunkBuffer);

            // Track state
            int edgeCount = INITIAL_COUNT;
            int chunkIndex = INITIAL_COUNT;

            // Parse SUMO file
            while (reader.hasNext()) {
                int event = reader.next();

                // Matches any <edge> start tag. copyEdgeElement then consumes everything through
                // that edge's end tag, so its lanes never reach this loop as separate events.
                if (event == XMLStreamReader.START_ELEMENT && reader.getLocalName().equals(EDGE_TAG)) {
                    copyEdgeElement(reader, chunkWriter);
                    chunkWriter.flush();
                    edgeCount++;

                    // When the limit is reached the chunk is closed and written at once, and a new
                    // buffer and writer begin, so memory holds at most one chunk's text.
                    if (edgeCount >= EDGES_PER_CHUNK) {
                        // Write current chunk and start a new one
                        finishAndWriteChunk(chunkWriter, chunkBuffer, chunkIndex++, chunks);
                        edgeCount = 0;
                        chunkBuffer = new StringWriter();
                        chunkWriter = initChunkWriter(outputFactory, chunkBuffer);
                    }
                }
            }

            // Final chunk (if any leftover edges)
            if (edgeCount > 0) {
                finishAndWriteChunk(chunkWriter, chunkBuffer, chunkIndex, chunks);
            }

            reader.close();
            System.out.println("Splitting complete. Total chunks: " + (chunkIndex + 1));

        } catch (Exception e) {
            System.err.println("Error while splitting net file: " + e.getMessage());
            e.printStackTrace();
        }

        return chunks;
    }

    /**
     * Initializes the XML stream writer for a new chunk and writes the required XML header.
     */
    private static XMLStreamWriter initChunkWriter(XMLOutputFactory outputFactory,
                                                   StringWriter chunkBuffer) throws XMLStreamException {
        XMLStreamWriter chunkWriter = outputFactory.createXMLStreamWriter(chunkBuffer);
        // Each chunk is a standalone document whose <net> root stays open until
        // finishAndWriteChunk closes it.
        chunkWriter.writeStartDocument("UTF-8", "1.0");
        chunkWriter.writeStartElement(NET_TAG);
        chunkWriter.flush();
        return chunkWriter;
    }


    /**
     * Copies the complete `<edge>` element (including subelements and characters)
     * from the reader to the chunk writer.
     */
    private static void copyEdgeElement(XMLStreamReader reader, XMLStreamWriter writer) throws XMLStreamException {
        // The stack holds the names of elements open inside the edge. It lets the loop stop right
        // after the edge's own end tag and leave the reader there, so the caller's next() moves
        // past it.
        Deque<String> edgeElementStack = new ArrayDeque<>();

        // Called on any event other than a start tag, it copies nothing.
        if (reader.getEventType() != XMLStreamReader.START_ELEMENT)
            return;

        do {
            switch (reader.getEventType()) {
                case XMLStreamReader.START_ELEMENT:
                    String localName = reader.getLocalName();
                    edgeElementStack.push(localName);

                    writer.writeStartElement(localName);
                    for (int i = 0; i < reader.getAttributeCount(); i++) {
                        // Attributes are copied by name and value alone; no namespace declarations
                        // are written for them.
                        writer.writeAttribute(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
                    }
                    break;

                case XMLStreamReader.CHARACTERS:
                    // Unlike the route-file copy loops, text here is copied verbatim, including
                    // whitespace-only indentation.
                    writer.writeCharacters(reader.getText());
                    break;

                case XMLStreamReader.END_ELEMENT:
                    writer.writeEndElement();
                    edgeElementStack.pop();
                    break;
            }

            // The check runs before advancing, so the reader is not moved past the edge's closing
            // tag.
            if (edgeElementStack.isEmpty())
                break;

            reader.next();
        } while (reader.hasNext());
    }

    /**
     * Closes the XML writer for a chunk and saves it to a file.
     */
    private static void finishAndWriteChunk(XMLStreamWriter chunkWriter, StringWriter chunkBuffer,
                                            int index, List<String> chunks) throws Exception {
        // Closes <net> and the document, then writes the buffer to ./tmp/chunk_NNN.net.xml and
        // records the path; Files.newBufferedWriter truncates any file of that name from an
        // earlier run.
        chunkWriter.writeEndElement();  // </net>
        chunkWriter.writeEndDocument();
        chunkWriter.flush();
        chunkWriter.close();

        // Write chunk buffer to file
        Path chunkPath = Paths.get(TMP_DIR_PATH, String.format(CHUNK_FILENAME_FORMAT, index));
        // Files.newBufferedWriter writes UTF-8, which matches the declaration the chunk writer
        // emitted.
        try (BufferedWriter writer = Files.newBufferedWriter(chunkPath)) {
            writer.write(chunkBuffer.toString());
        }

        chunks.add(chunkPath.toString());
        System.out.println("Written chunk: " + chunkPath);
    }


    /**
     * Builds an edge-id to EdgeData map for the whole net by splitting it into chunk files and
     * parsing each chunk in a consumer. Both engine sizes are set to the chunk count. Consumers
     * write into the one shared map, hence a ConcurrentHashMap. A failure in the producer, a
     * consumer or the setup ends the process with status 1. The chunk files stay under ./tmp
     * afterwards.
     */
    public static Map<String, EdgeData> getSumoNetworkCoords(String netFilePath) {
        Map<String, EdgeData> result = new ConcurrentHashMap<>();
        List<String> chunks = splitNetFileInChunks(netFilePath);

        ConcurrencyEngine<String> concurrencyEngine =
                new ConcurrencyEngine<>(chunks.size(), chunks.size(), ConcurrencyEngine.STRING_POISON_PILL_SUPPLIER);

        try {
            Runnable producer = () -> {
                try {
                    for (String chunkPath : chunks) {
                        concurrencyEngine.submit(chunkPath);
                            
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    System.err.println("Producer interrupted: " + e.getMessage());
                    System.exit(1);
                }
            };

            Consumer<String> consumer = chunkPath -> {
                try {
                    System.out.println("Parsing: " + chunkPath + " by " + Thread.currentThread().getName());
                    internal_getSumoNetworkCoords(chunkPath, result);
                    System.out.println("Parsed: " + chunkPath + " by " + Thread.currentThread().getName());
                } catch (Exception e) {
                    System.err.println("Error parsing " + chunkPath + ": " + e.getMessage());
                    e.printStackTrace();
                    System.exit(1);
                }
            };

            concurrencyEngine.start(producer, consumer);

        } catch (Exception e) {
            System.err.println("Error while mapping SUMO to geographic coordinates:: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }

        return result;
    }


    /**
     * Parses one net or chunk file and stores into result one EdgeData per non-internal edge,
     * holding the edge's shape and a copy of its lanes' shapes keyed by lane id. An edge without a
     * shape attribute still gets an entry, with an empty point list, because parseShapeAttribute
     * returns an empty list, not null. Failure ends the process.
     */
    private static void internal_getSumoNetworkCoords(String netFilePath, Map<String, EdgeData> result) {
        
        File inputFile = new File(netFilePath);
        int edgeCounter = 0;

        try (FileInputStream fis = new FileInputStream(inputFile)) {

            // Create XML input factory and reader
            XMLInputFactory inputFactory = initWoodstoxInputFactory();
            XMLStreamReader reader = inputFactory.createXMLStreamReader(fis);

            boolean skipCurrentEdge = false;
            String currentEdgeId = null;
            List<Vector2D> currentEdgeShape = null;
            // Lane shapes build up here while inside an edge and are copied into the EdgeData and
            // cleared at its end tag, so each edge gets only its own lanes.
            Map<String, List<Vector2D>> currentLanesShapes = new HashMap<>();

            // Read the XML file
            while (reader.hasNext()) {
                int event = reader.next();

                switch (event) {
                    case XMLStreamReader.START_ELEMENT:
                        String name = reader.getLocalName();
                        if (name.equals(EDGE_TAG)) {
                            String functionAttr = reader.getAttributeValue(null, FUNCTION_ATTRIBUTE);
                            currentEdgeId = reader.getAttributeValue(null, ID_ATTRIBUTE);
                            // An edge counts as internal if it has any function attribute or an id
                            // such as ":J3_0"; its lanes are then ignored by the !skipCurrentEdge
                            // test on the lane branch.
                            skipCurrentEdge = functionAttr != null || (currentEdgeId != null && currentEdgeId.startsWith(INTERNAL_EDGE_ID_PREFIX));
                            if (skipCurrentEdge)
                                break; // NOTE: Skip internal ("function") edges
                            String shapeAttr = reader.getAttributeValue(null, SHAPE_ATTRIBUTE);
                            currentEdgeShape = parseShapeAttribute(shapeAttr);
                        } else if (name.equals(LANE_TAG) && !skipCurrentEdge) {
                            String laneId = reader.getAttributeValue(null, ID_ATTRIBUTE);
                            String shapeAttr = reader.getAttributeValue(null, SHAPE_ATTRIBUTE);
                            if (laneId != null && shapeAttr != null)
                                currentLanesShapes.put(laneId, parseShapeAttribute(shapeAttr));
                        }
                        break;

                    case XMLStreamReader.END_ELEMENT:
                        String endName = reader.getLocalName();
                        if (endName.equals(EDGE_TAG) && skipCurrentEdge) {
                            skipCurrentEdge = false;
                        } else if (endName.equals(EDGE_TAG) && currentEdgeId != null && currentEdgeShape != null) {
                            // Entries are keyed by edge id, and consumers handling other chunks
                            // write into the same map at the same time.
                            result.put(currentEdgeId,
                                       new EdgeData(currentEdgeId, currentEdgeShape, new HashMap<>(currentLanesShapes)));
                            currentLanesShapes.clear();
                            edgeCounter++;
                        }

                        break;
                }
            }

            // Close the reader
            reader.close();

        } catch (Exception e) {
            System.err.println("Error while mapping (internal) SUMO to geographic coordinates: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Woodstox input with namespace processing, validation and DTD support turned off; element
     * names are read as plain strings and any DTD is not processed.
     */
    private static XMLInputFactory initWoodstoxInputFactory() {

        // Use Woodstox (Wstx) parser
        XMLInputFactory factory = new WstxInputFactory();
        factory.setProperty("javax.xml.stream.isNamespaceAware", false);
        factory.setProperty("javax.xml.stream.isValidating", false);
        factory.setProperty("javax.xml.stream.supportDTD", false);
        return factory;
    }

    /**
     * Namespace repairing is off, so the writer emits only the declarations it is told to write,
     * and the chunk writers are told to write none.
     */
    public static XMLOutputFactory initWoodstoxOutputFactory() {

        // Use Woodstox (Wstx) writer
        XMLOutputFactory factory = new WstxOutputFactory();
        factory.setProperty("javax.xml.stream.isRepairingNamespaces", false);
        return factory;
    }

    // Helper method to parse the shape attribute
    private static List<Vector2D> parseShapeAttribute(String shapeAttr) {
        // A null or blank shape gives an immutable empty list, not null. Otherwise "x,y" pairs
        // separated by single spaces become points: "0.00,1.50 10.00,1.50" gives (0, 1.5) and (10,
        // 1.5). A third component, as in "x,y,z", is ignored; two spaces in a row produce an empty
        // token and a NumberFormatException.
        if (shapeAttr == null || shapeAttr.isBlank()) {
            return List.of();
        }

        List<Vector2D> points = new ArrayList<>();

        for (String pair : shapeAttr.trim().split(SHAPE_DELIMITER)) {
            String[] coords = pair.split(SHAPE_COORDINATES_DELIMITER);
            points.add(new Vector2D(Double.parseDouble(coords[0]), Double.parseDouble(coords[1])));
        }

        return points;
    }

    /**
     * Returns the netOffset and projParameter strings of the first <location> element and stops
     * scanning there. If either attribute is missing, the process ends; a file with no <location>
     * reaches the end of the loop and returns null. Parse errors also end the process.
     */
    public static ProjectionInfo parseProjectionInfo(String netFilePath) {
        File inputFile = new File(netFilePath);

        try (FileInputStream fis = new FileInputStream(inputFile)) {

            // Create XML input factory and reader
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            XMLStreamReader reader = inputFactory.createXMLStreamReader(fis);

            // Read the XML file
            while (reader.hasNext()) {
                int event = reader.next();

                if (event == XMLStreamReader.START_ELEMENT && reader.getLocalName().equals(LOCATION_TAG)) {
                    String netOffsetAttr = reader.getAttributeValue(null, NET_OFFSET_ATTRIBUTE);
                    String projParameterAttr = reader.getAttributeValue(null, PROJ_PARAMETER_ATTRIBUTE);

                    if (netOffsetAttr == null || projParameterAttr == null) {
                        System.err.println("Error: Missing netOffset or projParameter attributes in location tag.");
                        System.exit(1);
                    }

                    return new ProjectionInfo(netOffsetAttr, projParameterAttr);
                }
            }

            // Close the reader
            reader.close();

        } catch (Exception e) {
            System.err.println("Error while computing allowed edges per vehicle type: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }

        return null;
    }

}
