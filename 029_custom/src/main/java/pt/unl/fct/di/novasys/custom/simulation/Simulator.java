/*
 * Advances every added vehicle by a fixed time step, in insertion order, printing each one after
 * its update, until the clock reaches the total duration.
 */
package pt.unl.fct.di.novasys.custom.simulation;

import java.util.ArrayList;
import java.util.List;

import pt.unl.fct.di.novasys.custom.vehicle.Vehicle;

public class Simulator {

    private static final double INITIAL_TIME = 0.0;

    private final List<Vehicle> vehicles = new ArrayList<>();
    private final double dt; // tick in seconds
    private final double simulationTime; // total simulation duration in seconds
    /**
     * Never reset, so a second call to run does nothing once the duration has been reached.
     */
    private double time;

    public Simulator(double dt, double simulationTime) {
        this.dt = dt;
        this.simulationTime = simulationTime;
        this.time = INITIAL_TIME;
    }

    public void addVehicle(Vehicle v) {
        vehicles.add(v);
    }

    public void run() {
        // A dt of zero or less never advances the clock, so the loop would not end.
        while (time < simulationTime) {
            System.out.printf("Time %.2f s:\n", time);
            for (Vehicle v : vehicles) {
                v.update(dt);
                System.out.println(v);
            }
            System.out.println("-----------");
            time += dt;
        }
    }
}
