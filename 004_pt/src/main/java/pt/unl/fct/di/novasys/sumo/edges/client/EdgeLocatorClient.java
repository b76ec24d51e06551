package pt.unl.fct.di.novasys.sumo.edges.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import pt.unl.fct.di.novasys.sumo.edges.EdgeLocatorService;

/**
 * A client for querying the Edge Locator Service HTTP API.
 */
public class EdgeLocatorClient {

	private static final String BASE_URL_FMT = "http://%s:%d";
	private static final String NEAREST_EDGE_PATH_FMT = "/nearest-edge?lon=%f&lat=%f&radius=%f";

	private static final String GET_METHOD = "GET";

	private static final int HTTP_OK = 200;
	private static final int HTTP_NOT_FOUND = 404;
	private static final int HTTP_INTERNAL_SERVER_ERROR = 500;

	private static final String NEW_LINE = System.lineSeparator();

	private final String baseUrl;
	private final ObjectMapper objectMapper;

	/**
	 * Constructs an EdgeLocatorClient using the default address and port.
	 */
	public EdgeLocatorClient() {
		this.objectMapper = new ObjectMapper();
		this.baseUrl = String.format(BASE_URL_FMT, EdgeLocatorService.DEFAULT_ADDRESS, EdgeLocatorService.DEFAULT_PORT);
	}

	public static void main(final String[] args) {
		final EdgeLocatorClient client = new EdgeLocatorClient();
		final Optional<NearestEdgeResponse> response = client.findNearestEdge(-9.20098, 38.66222, Double.MAX_VALUE);
		response.ifPresent(System.out::println);
	}

	/**
	 * Queries the Edge Locator Service for the nearest edge to the given longitude and latitude within a specified radius.
	 *
	 * @param lon    The longitude of the point.
	 * @param lat    The latitude of the point.
	 * @param radius The search radius.
	 * @return An Optional containing the nearest edge response if found, otherwise empty.
	 */
	public Optional<NearestEdgeResponse> findNearestEdge(double lon, double lat, double radius) {
		try {
			// Locale.US keeps '.' as the decimal separator whatever the default locale is. %f
			// gives six decimals, e.g. 38.66222 -> "38.662220". Double.MAX_VALUE prints as a
			// 309-digit integer part.
			String query = baseUrl + String.format(Locale.US, NEAREST_EDGE_PATH_FMT, lon, lat, radius);

			URL url = new URL(query);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod(GET_METHOD);

			int code = conn.getResponseCode();
			// 200 carries a JSON body, 404 means no edge within the radius, and 500 carries its
			// message in the error stream.
			switch (code) {
				case HTTP_OK:
					try (InputStream is = conn.getInputStream()) {
						NearestEdgeResponse response = objectMapper.readValue(is, NearestEdgeResponse.class);
						return Optional.of(response);
					}
				case HTTP_NOT_FOUND:
					return Optional.empty();
				case HTTP_INTERNAL_SERVER_ERROR:
					try (BufferedReader reader = new BufferedReader(
							new InputStreamReader(conn.getErrorStream()))) {
						String error = reader.lines().collect(Collectors.joining(NEW_LINE));
						throw new RuntimeException("Server error: " + error);
					}
				default:
					throw new RuntimeException("Unexpected HTTP response code: " + code);
			}
		} catch (final Exception e) {
			throw new RuntimeException("Failed to get nearest edge", e);
		}
	}

	/**
	 * Queries the Edge Locator Service for the nearest edge to the given longitude and latitude with no radius limit.
	 *
	 * @param lon The longitude of the point.
	 * @param lat The latitude of the point.
	 * @return An Optional containing the nearest edge response if found, otherwise empty.
	 */
	public Optional<NearestEdgeResponse> findNearestEdge(double lon, double lat) {
		// Double.MAX_VALUE stands for an unlimited radius.
		return findNearestEdge(lon, lat, Double.MAX_VALUE);
	}

}
