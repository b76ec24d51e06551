/*
 * Defines the fixed set of vehicle classes for the traffic mix, each with a selection weight,
 * motion parameters and an RGB color string. The static helpers walk the constants in declaration
 * order. toDistributionString joins each lowercase name with its weight.
 * generateVTypesAdditionalFile writes one SUMO vType element per constant through toVTypeString,
 * and getVehicleTypes collects the names. main prints the distribution first and then writes the
 * file.
 */
package pt.unl.fct.di.novasys.sumo.vehicle;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public enum VehicleDistribution {
    /**
     * Arguments in order are probability, accel, decel, sigma, length, minGap, maxSpeed and color;
     * the last seven become vType attributes, while probability only feeds toDistributionString.
     */
    PASSENGER(0.35, 1.0, 4.5, 0.5, 5, 2.5, 13.89, "1,0,0"),      // Regular passenger car - Red
    PEDESTRIAN(0.2, 2, 2.0, 0.0, 0.5, 0.1, 1.34, "255,0,255"), // Pedestrians - Magenta
    BICYCLE(0.08, 1.0, 2.0, 0.5, 1.7, 0.5, 5.56, "0,0,255"),    // Bicycle - Blue
    BUS(0.05, 1.2, 4.0, 0.5, 12, 3, 11.11, "255,127,0"),         // Bus - Orange
    TRUCK(0.05, 0.8, 3.0, 0.5, 10, 3, 11.11, "102,102,0"),       // Truck - Olive
    DELIVERY(0.04, 1.0, 4.0, 0.5, 7.5, 2.5, 13.89, "255,204,0"), // Delivery van - Yellow-orange
    MOTORCYCLE(0.04, 2.5, 4.5, 0.5, 2, 1, 16.67, "255,0,255"),   // Motorcycle - Magenta
    MOPED(0.03, 2.0, 3.5, 0.5, 1.8, 0.8, 13.89, "255,102,255"),  // Moped - Light magenta
    TAXI(0.03, 1.0, 4.5, 0.5, 5, 2.5, 13.89, "255,255,0"),       // Taxi - Yellow
    HOV(0.02, 1.0, 4.5, 0.5, 5, 2.5, 13.89, "51,255,255"),       // High Occupancy Vehicle - Cyan
    EMERGENCY(0.015, 3.0, 6.0, 0.5, 5, 2.5, 22.22, "255,0,0"),   // Emergency vehicle - Red
    AUTHORITY(0.01, 2.5, 5.0, 0.5, 5, 2.5, 22.22, "0,255,0"),   // Authority vehicle - Green
    VIP(0.005, 1.2, 4.5, 0.5, 5, 2.5, 13.89, "0,0,0"),           // VIP vehicle - Black
    ARMY(0.005, 0.8, 3.0, 0.5, 7.5, 3, 11.11, "102,51,0"),      // Army vehicle - Dark Brown
    COACH(0.015, 1.2, 4.0, 0.5, 12, 3, 13.89, "255,102,0"),      // Coach - Darker Orange
    EVEHICLE(0.02, 1.2, 4.5, 0.5, 5, 2.5, 13.89, "0,255,255"),      // Generic e-vehicle - Cyan
    TRAILER(0.005, 0.6, 3.0, 0.5, 12, 3, 8.33, "153,76,0"),    // Trailer - Darker Orange
    TRAM(0.01, 1.0, 2.0, 0.0, 30, 1, 11.11, "128,128,128"),      // Tram - Dark Gray
    RAIL_URBAN(0.005, 1.0, 2.0, 0.0, 30, 1, 13.89, "100,100,100"),    // Suburban rail - Darker Gray
    RAIL(0.005, 0.5, 2.0, 0.0, 50, 1, 16.67, "64,64,64"),    // Railway - Very dark gray
    RAIL_ELECTRIC(0.005, 1.0, 2.0, 0.0, 50, 1, 19.44, "192,192,192"),    // Electric rail - Light Gray
    RAIL_FAST(0.002, 1.0, 2.0, 0.0, 60, 1, 27.78, "224,224,224"),    // Fast rail - Very light gray
    SHIP(0.003, 0.5, 1.0, 0.0, 100, 5, 8.33, "0,0,153");

    /**
     * SEPARATOR goes between name=weight pairs and EQUALS between a name and its weight.
     */
    private static final String SEPARATOR = ",";
    private static final String EQUALS = "=";

    /**
     * Prints the distribution string, then writes the vType file and reports its name; a write
     * failure ends the run with the UncheckedIOException thrown by the generator.
     */
    public static void main(String[] args) {
        System.out.println("Vehicle Distribution:");
        System.out.println(toDistributionString());

        generateVTypesAdditionalFile();
        System.out.println("VTypes additional file generated: " + VTYPES_ADDITIONAL_FILE_NAME);
    }

    public static String toDistributionString() {
        StringBuilder sb = new StringBuilder();

        for (VehicleDistribution vehicleType : VehicleDistribution.values()) {
            // The separator is added before every pair but the first, so there is no leading or
            // trailing comma, e.g. passenger=0.35,pedestrian=0.2,bicycle=0.08 and so on in
            // declaration order.
            if (!sb.isEmpty()) {
                sb.append(SEPARATOR);
            }
            sb.append(vehicleType.getFormattedName())
                    .append(EQUALS)
                    .append(vehicleType.getProbability());
        }

        return sb.toString();
    }

    private static final String VTYPES_ADDITIONAL_FILE_NAME = "vtypes.add.xml";

    /**
     * The relative path resolves against the working directory, and an existing file is
     * overwritten. An IOException is logged and rethrown as an UncheckedIOException, and the file
     * may be left partly written.
     */
    public static void generateVTypesAdditionalFile() {
        File file = new File(VTYPES_ADDITIONAL_FILE_NAME);

        // Try-with-resources closes the writer, flushing its buffer, on both success and failure.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            writer.write("<additional>\n");
            // Elements appear in declaration order, one per line, between the opening and closing
            // additional tags.
            for (VehicleDistribution vd : values()) {
                writer.write(vd.toVTypeString() + "\n");
            }
            writer.write("</additional>\n");
        } catch (IOException e) {
            System.err.println("Error writing to file '" + VTYPES_ADDITIONAL_FILE_NAME + "': " + e.getMessage());
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Builds a fresh set on each call, so callers may change it freely; its iteration order is
     * unspecified.
     */
    public static Set<String> getVehicleTypes() {
        Set<String> vehicleTypes = new HashSet<>();
        for (VehicleDistribution vehicleType : VehicleDistribution.values()) {
            vehicleTypes.add(vehicleType.getFormattedName());
        }
        return vehicleTypes;
    }

    /**
     * Gives passenger, the name of the constant with the largest weight.
     */
    public static String getDefaultVehicleType() {
        return PASSENGER.getFormattedName();
    }

    private final double probability;
    private final double accel;
    private final double decel;
    private final double sigma;
    private final double length;
    private final double minGap;
    private final double maxSpeed;
    private final String color;

    VehicleDistribution(double probability, double accel, double decel, double sigma, double length, double minGap, double maxSpeed, String color) {
        this.probability = probability;
        this.accel = accel;
        this.decel = decel;
        this.sigma = sigma;
        this.length = length;
        this.minGap = minGap;
        this.maxSpeed = maxSpeed;
        this.color = color;
    }

    public double getProbability() {
        return probability;
    }

    public double getAccel() {
        return accel;
    }

    public double getDecel() {
        return decel;
    }

    public double getSigma() {
        return sigma;
    }

    public double getLength() {
        return length;
    }

    public double getMinGap() {
        return minGap;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public String getColor() {
        return color;
    }

    /**
     * This lowercase name is the id used in every output, e.g. RAIL_URBAN becomes rail_urban.
     */
    public String getFormattedName() {
        return this.name().toLowerCase();
    }

    /**
     * Writes the same lowercase name into id and vClass and formats numbers with Locale.US, so
     * decimals always use a dot, rounded to two places; PASSENGER gives accel 1.00, decel 4.50,
     * sigma 0.50, length 5.00, minGap 2.50, maxSpeed 13.89 and color 1,0,0.
     */
    public String toVTypeString() {
        String formattedName = getFormattedName();
        return String.format(Locale.US,
                "<vType id=\"%s\" vClass=\"%s\" accel=\"%.2f\" decel=\"%.2f\" sigma=\"%.2f\" length=\"%.2f\" minGap=\"%.2f\" maxSpeed=\"%.2f\" color=\"%s\"/>",
                formattedName, formattedName, accel, decel, sigma, length, minGap, maxSpeed, color
        );
    }
}
