/*
 * Declares the simulation operations: writing positions to a file, returning them in a
 * SimulationDataStore, building one vehicle's route from that store, and wrapping a route in an
 * iterator.
 */
package pt.unl.fct.di.novasys.sumo.simulation;

import java.util.List;

import pt.unl.fct.di.novasys.sumo.routes.PredictedRouteIterator;
import pt.unl.fct.di.novasys.sumo.routes.RouteInfo;

public interface IVehicleSimulation {

    void simulatePositionToFile();

    SimulationDataStore simulatePosition();

    List<RouteInfo> computeRouteForVehicle(final SimulationDataStore dataStore, final String vehicleId);

    PredictedRouteIterator getPredictedRouteIterator(final List<RouteInfo> route);

}
