package pt.unl.fct.di.novasys.sumo.utils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Utility class for running the SUMO tools and helper services as child processes.
 */
public final class ShellUtils {

    private static final long STOP_TIMEOUT_SECONDS = 5;

    private ShellUtils() {
    }

    /**
     * Runs the command with this process's standard streams and waits for it. A start failure or
     * a non-zero exit status throws.
     */
    public static void run(String... command) {
        try {
            Process process = new ProcessBuilder(command).inheritIO().start();
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new IllegalStateException("Command " + String.join(" ", command) + " exited with " + exitCode);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to run " + String.join(" ", command), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while running " + String.join(" ", command), e);
        }
    }

    /**
     * Starts the command without waiting for it; its output goes to this process's streams.
     */
    public static Process startDetachedProcess(String... command) {
        try {
            return new ProcessBuilder(command).inheritIO().start();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to start " + String.join(" ", command), e);
        }
    }

    /**
     * Asks the process to end, and kills it if it has not ended after a few seconds.
     */
    public static void stopProcess(Process process) {
        if (process == null || !process.isAlive()) {
            return;
        }
        process.destroy();
        try {
            if (!process.waitFor(STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
