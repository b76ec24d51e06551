package pt.unl.fct.di.novasys.sumo.edges;

import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryConfig;
import io.github.resilience4j.retry.RetryRegistry;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.apache.hc.core5.util.TimeValue;

import pt.unl.fct.di.novasys.sumo.utils.ShellUtils;

/**
 * EdgeLocatorService is responsible for managing the lifecycle of the SUMO road network edge locator service.
 */
public class EdgeLocatorService {

    /**
     * The default address for the edge locator service.
     */
    public static final String DEFAULT_ADDRESS = "localhost";

    /**
     * The default port for the edge locator service.
     */
    public static final int DEFAULT_PORT = 9876;

    // Python script executable
    private static final String PYTHON_EXEC = "python";
    private static final String EDGE_LOCATOR_SERVICE_SCRIPT_PATH = "./python/edge_locator_service.py";

    // Command line arguments
    private static final String NET_FILE_PATH_FLAG = "--net";
    private static final String ADDRESS_FLAG = "--address";
    private static final String PORT_FLAG = "--port";

    // Health check and timeout constants
    private static final String HEALTH_CHECK_URL = "http://%s:%d/nearest-edge?lon=0.0&lat=0.0";
    private static final int MAX_RETRIES = 1000;
    private static final int RETRY_INTERVAL_MS = 5000;
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int RESPONSE_TIMEOUT_MS = 3000;

    // HTTP status codes
    private static final int HTTP_OK = 200;
    private static final int HTTP_NOT_FOUND = 404;
    private static final int HTTP_INTERNAL_SERVER_ERROR = 500;

    private static final String RETRY_NAME = "health_check_retry";

    private Process process;

    /**
     * Main method to run the EdgeLocatorService.
     *
     * @param args Command line arguments.
     */
    public static void main(String[] args) {
        // Stand-alone run: start the service, block until a line is read from standard input, then
        // stop it.
        final EdgeLocatorService service = new EdgeLocatorService();
        service.startService("monte_caparica.net.xml", DEFAULT_ADDRESS, DEFAULT_PORT);

        final Scanner scanner = new Scanner(System.in);
        System.out.println("Press any key to stop the service...");
        scanner.nextLine();

        service.stopService();
    }

    /**
     * Starts the edge locator service with the specified network file path, address and port.
     *
     * @param netFilePath The path to the SUMO network file.
     * @param address     The address to bind the service to.
     * @param port        The port to bind the service to.
     */
    public void startService(String netFilePath, String address, int port) {
        // Only one live child process per instance. A previous process that has already exited is
        // simply replaced.
        if (process != null && process.isAlive()) {
            throw new IllegalStateException("Service is already running");
        }

        // Returns as soon as the script is launched, before it accepts requests. Call
        // waitUntilReady before querying.
        process = ShellUtils.startDetachedProcess(PYTHON_EXEC, EDGE_LOCATOR_SERVICE_SCRIPT_PATH,
                NET_FILE_PATH_FLAG, netFilePath, ADDRESS_FLAG, address, PORT_FLAG, String.valueOf(port)
        );

        System.out.println("Edge locator service started with PID: " + process.pid() + " on address: " + address + ":" + port + " with net file: " + netFilePath);
    }

    /**
     * Stops the running edge locator service.
     */
    public void stopService() {
        ShellUtils.stopProcess(process);
        System.out.println("Edge locator service stopped.");
    }

    /**
     * Waits until the edge locator service is ready by checking its health endpoint.
     *
     * @param address The address of the service.
     * @param port    The port of the service.
     */
    public void waitUntilReady(String address, int port) {
        final String url = String.format(HEALTH_CHECK_URL, address, port);

        // With 1000 attempts 5 s apart, readiness can take about 999 × 5 s ≈ 83 minutes before
        // giving up. Only IOException is retried, so an InterruptedException ends the wait at
        // once.
        final RetryConfig retryConfig = RetryConfig.custom()
                .maxAttempts(MAX_RETRIES) // Try up to 1000 times
                .waitDuration(TimeValue.ofMilliseconds(RETRY_INTERVAL_MS).toDuration()) // Wait 5 seconds before retrying
                .retryExceptions(IOException.class) // Retry on I/O access errors
                .build();

        final RetryRegistry retryRegistry = RetryRegistry.of(retryConfig);
        final Retry retry = retryRegistry.retry(RETRY_NAME);

        // A new request and client are built on every attempt.
        final Callable<Void> healthCheckTask = () -> {
            try {
                final HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .build();

                final HttpClient client = HttpClient.newBuilder()
                        .connectTimeout(Duration.ofMillis(CONNECT_TIMEOUT_MS)) // Set connection timeout
                        .build();

                final HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

                // A 404 counts as ready. The probe point (0,0) may have no nearby edge, and "not
                // found" still proves the server is answering.
                if (response.statusCode() == HTTP_OK || response.statusCode() == HTTP_NOT_FOUND) {
                    System.out.println("Edge locator service is operational.");
                    return null;
                } else {
                    // Any other status becomes an IOException, so it is retried like a connection
                    // failure.
                    throw new IOException("Unexpected HTTP response: " + response.statusCode());
                }
            } catch (IOException | InterruptedException e) {
                System.out.println("Service not ready yet. Retrying...");
                throw e; // Let the retry mechanism trigger
            }
        };


        // Once attempts run out, the last failure is wrapped in a RuntimeException.
        try {
            retry.executeCallable(healthCheckTask);
        } catch (final Exception e) {
            System.err.println("Failed to check service readiness: " + e.getMessage());
            throw new RuntimeException("Service readiness check failed", e);
        }
    }

}
