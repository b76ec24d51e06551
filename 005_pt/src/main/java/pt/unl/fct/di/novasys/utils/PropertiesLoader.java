package pt.unl.fct.di.novasys.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Utility class for loading and manipulating properties from a configuration file.
 *
 * <p>This class provides methods to load properties from a file and to overwrite
 * orbital position properties with specific values.
 */
public final class PropertiesLoader {
    /**
     * These are the only keys that overwritePosition replaces. Every other property keeps its
     * loaded value.
     */
    private static final String INITIAL_POSITION_X_PROP = "rk_initial_position_x";
    private static final String INITIAL_POSITION_Y_PROP = "rk_initial_position_y";
    private static final String INITIAL_POSITION_Z_PROP = "rk_initial_position_z";

    /**
     * Private constructor to prevent instantiation of this utility class.
     */
    private PropertiesLoader() {
    }

    /**
     * Loads properties from a configuration file.
     *
     * @param configPath The path to the configuration file.
     * @return A {@link Properties} object containing the loaded properties.
     */
    public static Properties load(String configPath) {
        Properties props = new Properties();
        // Any read failure ends the JVM with status 1. The method therefore never returns a partly
        // loaded Properties object.
        try (FileInputStream fileInputStream = new FileInputStream(configPath)) {
            props.load(fileInputStream);
        } catch(IOException e) {
            System.err.println("Failed to load configuration file: " + configPath);
            e.printStackTrace();
            System.exit(1);
        }

        return props;
    }

    /**
     * Overwrites the orbital position properties (initial position X, Y, Z) with specified values.
     *
     * @param props The {@link Properties} object to modify.
     * @param x The new value for the X position in the orbital system.
     * @param y The new value for the Y position in the orbital system.
     * @param z The new value for the Z position in the orbital system.
     * @return The modified {@link Properties} object with updated position values.
     */
    public static Properties overwritePosition(Properties props, double x, double y, double z) {
        // The given object is changed and returned as the same instance, so every holder of it
        // sees the new values. String.valueOf writes 1.0E7 as "1.0E7", which Double.parseDouble
        // reads back unchanged.
        props.setProperty(INITIAL_POSITION_X_PROP, String.valueOf(x));
        props.setProperty(INITIAL_POSITION_Y_PROP, String.valueOf(y));
        props.setProperty(INITIAL_POSITION_Z_PROP, String.valueOf(z));
        return props;
    }
}
