package pt.unl.fct.di.novasys.sumo.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Utility class for loading properties from a configuration file.
 */
public final class PropertiesLoader {

    private PropertiesLoader() {
    }

    /**
     * Loads properties from a configuration file. Any read failure ends the JVM with status 1.
     *
     * @param configPath The path to the configuration file.
     * @return A {@link Properties} object containing the loaded properties.
     */
    public static Properties load(String configPath) {
        Properties props = new Properties();
        try (FileInputStream fileInputStream = new FileInputStream(configPath)) {
            props.load(fileInputStream);
        } catch (IOException e) {
            System.err.println("Failed to load configuration file: " + configPath);
            e.printStackTrace();
            System.exit(1);
        }

        return props;
    }
}
