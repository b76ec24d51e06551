package pt.unl.fct.di.novasys.sumo.main;

import pt.unl.fct.di.novasys.sumo.simulation.VehicleSimulation;
import pt.unl.fct.di.novasys.sumo.utils.ArgsChecker;
import pt.unl.fct.di.novasys.sumo.utils.PropertiesLoader;

public class VehicleSimulationMain {

    /**
     * Passed unchanged to every VehicleSimulation built here; no command-line argument or config
     * entry can change it.
     */
    private static final boolean GENERATE_INPUT_FILES = true;

    public static void main(String[] args) {

        // check if config file is provided
        if (!ArgsChecker.check(args, 1)) {
            System.err.println("Usage: java " + VehicleSimulation.class.getSimpleName() + " <path-to-config-file>");
            // Stop before args[0] is read below, so a failed argument check never reaches
            // PropertiesLoader.
            System.exit(1);
        }

        // load the properties file
        VehicleSimulation vehicleSimulation = new VehicleSimulation(PropertiesLoader.load(args[0]), GENERATE_INPUT_FILES);

        // simulate the vehicle position and save to a file
        vehicleSimulation.simulatePositionToFile();

    }

}
