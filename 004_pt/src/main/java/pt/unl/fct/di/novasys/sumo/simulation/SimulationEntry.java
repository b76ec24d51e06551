/*
 * Records one vehicle's type and position at one integer time step; every field is set once in the
 * constructor.
 */
package pt.unl.fct.di.novasys.sumo.simulation;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;

public class SimulationEntry {

    private final int time;
    private final String vehicleId;
    private final String typeId;
    private final Vector2D position;

    public SimulationEntry(final int time, final String vehicleId, final String typeId, final double x, final double y) {
        this.time = time;
        this.vehicleId = vehicleId;
        this.typeId = typeId;
        // The raw x and y become one Vector2D here; SimulationDataStore files each entry under
        // getTime and then getVehicleId, so a later entry with the same pair replaces this one
        // there.
        this.position = new Vector2D(x, y);
    }

    public int getTime() {
        return time;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public String getTypeId() {
        return typeId;
    }

    public Vector2D getPosition() {
        return position;
    }

    @Override
    public String toString() {
        return "SimulationEntry{" +
                "time=" + time +
                ", vehicleId='" + vehicleId + '\'' +
                ", typeId='" + typeId + '\'' +
                ", position=" + position +
                '}';
    }

}
