package pt.unl.fct.di.novasys.sumo.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Utility class for the file operations of the simulation input generation.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Deletes the file if it exists.
     */
    public static void deleteFile(String filePath) {
        try {
            Files.deleteIfExists(Paths.get(filePath));
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to delete file: " + filePath, e);
        }
    }

    /**
     * Moves from to to, replacing any existing file.
     */
    public static void renameFile(String from, String to) {
        try {
            Files.move(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to rename file: " + from + " to " + to, e);
        }
    }

    public static void createDirectoryIfNotExists(String dirPath) {
        try {
            Files.createDirectories(Paths.get(dirPath));
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to create directory: " + dirPath, e);
        }
    }

    /**
     * Deletes the directory and everything below it; a missing directory is ignored.
     */
    public static void deleteDirectory(String dirPath) {
        Path dir = Paths.get(dirPath);
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> deleteFile(p.toString()));
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to delete directory: " + dirPath, e);
        }
    }
}
