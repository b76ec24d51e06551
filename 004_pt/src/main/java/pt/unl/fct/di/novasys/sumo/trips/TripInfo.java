package pt.unl.fct.di.novasys.sumo.trips;

import pt.unl.fct.di.novasys.sumo.vehicle.VehicleDistribution;

/**
 * The TripInfo class represents information about a single trip.
 */
public class TripInfo {
    private final String id; // Identifier of the trip
    private final int departureTime; // Departure time of the trip
    private final String fromEdgeId; // Identifier of the "from" edge/node
    private final String toEdgeId; // Identifier of the "to" edge/node
    /**
     * This is the only mutable field. It starts as the VehicleDistribution default and can be
     * replaced later through setType.
     */
    private String type; // Type of vehicle (default: from VehicleDistribution)

    public TripInfo(String id, int departureTime, String fromEdgeId, String toEdgeId) {
        this.id = id;
        this.type = VehicleDistribution.getDefaultVehicleType(); // Default vehicle type
        this.departureTime = departureTime;
        this.fromEdgeId = fromEdgeId;
        this.toEdgeId = toEdgeId;
    }

    public String getId() {
        return id;
    }

    public int getDepartureTime() {
        return departureTime;
    }

    public String getFromEdgeId() {
        return fromEdgeId;
    }

    public String getToEdgeId() {
        return toEdgeId;
    }

    public String getType() {
        return type;
    }

    /**
     * There is no check on the value; it is stored exactly as given.
     */
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "TripInfo{" +
                "id='" + id + '\'' +
                ", departureTime=" + departureTime +
                ", fromEdgeId='" + fromEdgeId + '\'' +
                ", toEdgeId='" + toEdgeId + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
