/*
 * Builds five vehicles at random start points in a 100 by 100 metre area, each given ten random
 * points to follow, and hands them to a fixed-step simulator that prints every vehicle each tick.
 * Vehicles must be added before run is called, since run loops over the list it holds at that
 * moment. The printed last waypoint is the last point of the vehicle's route after spline
 * interpolation, not the last raw random point.
 */
package pt.unl.fct.di.novasys.custom.main;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;

import pt.unl.fct.di.novasys.custom.simulation.Simulator;
import pt.unl.fct.di.novasys.custom.vehicle.Vehicle;

public class Main {

    private static final double AREA_WIDTH = 100; // meters
    private static final double AREA_HEIGHT = 100; // meters

    public static void main(String[] args) {
        // A 0.1 s tick over 300 s gives roughly 3000 ticks.
        Simulator sim = new Simulator(0.1, 300.0);

        List<Vehicle> vehicles = generateRandomVehicles(5, 10);

        System.out.println("==========================");
        vehicles.forEach(v -> {
            System.out.println("Adding vehicle (last waypoint): " + v.getLastWaypoint());
            sim.addVehicle(v);
        });
        System.out.println("==========================");

        sim.run();
    }

    /**
     * Uses an unseeded Random, so every run differs; ids start at 1, and each coordinate falls in
     * [0, 100).
     */
    private static List<Vehicle> generateRandomVehicles(int numVehicles, int numWaypoints) {
        Random random = new Random();

        List<Vehicle> vehicles = new ArrayList<>();

        for (int i = 0; i < numVehicles; i++) {
            // Generate random starting position within the area
            Vector2D startPos = new Vector2D(
                    random.nextDouble() * AREA_WIDTH,
                    random.nextDouble() * AREA_HEIGHT);

            // Generate random waypoints
            List<Vector2D> waypoints = new ArrayList<>();
            for (int j = 0; j < numWaypoints; j++) {
                Vector2D wp = new Vector2D(
                        random.nextDouble() * AREA_WIDTH,
                        random.nextDouble() * AREA_HEIGHT);
                waypoints.add(wp);
            }

            // Create vehicle
            Vehicle vehicle = new Vehicle(i + 1, startPos, waypoints);
            vehicles.add(vehicle);
        }

        return vehicles;
    }
}
