/*
 * Mirrors this node's neighbour links to an external HTTP visualization server. init reads the
 * server address, port and a graph id from the properties, then subscribes to neighbour-up and
 * neighbour-down notifications. Each notification POSTs an edge between this node's IP address and
 * the peer's IP address to /add_edge or /remove_edge, then issues a GET to /save_graph. The
 * handlers rely on the baseURL, port and id fields that init fills in, so init must run before any
 * notification arrives.
 */
package pt.unl.fct.di.novasys.babel.utils.visualization;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.network.data.Host;

public class VisualizationProtocol extends GenericProtocol {

    public static final short PROTO_ID = 8008;
    public static final String PROTO_NAME = "VisualizationProtocol";
    private Logger logger = LogManager.getLogger(VisualizationProtocol.class);

    public static final String DEFAULT_ID = "Membership";
    public static final String PAR_VISUALIZATION_ID = "Visualization.id";

    public static final String PAR_VISUALIZATION_ADDRESS = "Visualization.address";
    public static final String PAR_VISUALIZATION_PORT = "Visualization.port";

    private Host myself;
    private String baseURL;
    private int port;
    private String id;

    public VisualizationProtocol(Host myself) {
        super(PROTO_NAME, PROTO_ID);
        this.myself = myself;
    }

    @Override
    public void init(Properties props) throws HandlerRegistrationException, IOException {
        // Both keys are required, and a missing one ends the whole process with status 1. A port
        // value that is not an integer makes parseInt throw NumberFormatException out of init.
        if(props.containsKey(PAR_VISUALIZATION_ADDRESS) && props.containsKey(PAR_VISUALIZATION_PORT)) {
            baseURL = props.getProperty(PAR_VISUALIZATION_ADDRESS);
            port = Integer.parseInt(props.getProperty(PAR_VISUALIZATION_PORT));
        } else {
            logger.error("Missing visualization tool configuration");
            System.exit(1);
        }
        // This id travels in every request, as the POST body's "id" field and the GET query's id
        // parameter; it falls back to DEFAULT_ID when absent.
        id = props.getProperty(PAR_VISUALIZATION_ID, DEFAULT_ID);
        // 401 and 402 are the membership NeighborUp and NeighborDown notification ids
        subscribeNotification((short) 401, (notification, sourceProto) ->handleNeighborUp((NeighborUp) notification, sourceProto));
        subscribeNotification((short) 402, (notification, sourceProto) ->handleNeighborDown((NeighborDown) notification, sourceProto));
    }

    public static void sendGetRequest(String baseUrl, int port, String path, String id, String filename) throws Exception {
        // For example, id "Membership" with filename "g.json" gives
        // "id=Membership&filename=g.json"; with a null filename the query is just "id=Membership".
        String query = "id=" + id;
        if(filename != null)
            query += "&filename=" + filename;
        // The multi-argument URI constructor quotes characters that are illegal in the host, path
        // or query, so spaces in id or filename become percent-escapes.
        URI uri = new URI("http", null, baseUrl, port, path, query, null);
        URL fullUrl = uri.toURL();
        HttpURLConnection connection = (HttpURLConnection) fullUrl.openConnection();
        connection.setRequestMethod("GET");
        // getResponseCode is what actually sends the request and blocks until the status line
        // arrives.
        int responseCode = connection.getResponseCode();
        System.out.println("Response Code: " + responseCode);
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String inputLine;
                StringBuilder response = new StringBuilder();
                // readLine strips line terminators, so a multi-line body is printed joined into a
                // single line.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                System.out.println("Response: " + response.toString());
            }
        } else {
            System.out.println("GET request failed");
        }

        connection.disconnect();
    }

    public void sendPostRequest(String url, int port, String path, String id, String node, String neighbour) throws Exception {
        URL fullUrl = new URI("http", null, url, port, path, null, null).toURL();
        String jsonPayload = String.format("{\"id\": \"%s\", \"node\": \"%s\", \"neighbour\": \"%s\"}", id, node, neighbour);
        HttpURLConnection connection = (HttpURLConnection) fullUrl.openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");

        // The body must be fully written and the stream closed before getResponseCode, which
        // completes the exchange.
        try (OutputStream os = connection.getOutputStream()) {
            byte[] input = jsonPayload.getBytes("utf-8");
            os.write(input, 0, input.length);
        }

        int responseCode = connection.getResponseCode();
        System.out.println("Response Code: " + responseCode);
        connection.disconnect();
    }

    public void handleNeighborUp(NeighborUp n, short proto) {
        // Only the peer's IP is used and its port is dropped, so two peers on one IP map to the
        // same graph node.
        String neighbour = n.getPeer().getAddress().getHostAddress();
        try {
            sendPostRequest(baseURL, port, "/add_edge", id, myself.getAddress().getHostAddress(), neighbour);
            // The save runs only after the edge update returns; if the POST throws, the save is
            // skipped.
            sendGetRequest(baseURL, port, "/save_graph", id, null);
        } catch (Exception e) {
            // Errors are printed and swallowed, so one failed request does not stop later
            // notifications from being handled.
            e.printStackTrace();
        }
    }

    public void handleNeighborDown(NeighborDown n, short proto) {
        String neighbour = n.getPeer().getAddress().getHostAddress();
        try {
            sendPostRequest(baseURL, port, "/remove_edge", id, myself.getAddress().getHostAddress(), neighbour);
            sendGetRequest(baseURL, port, "/save_graph", id, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
