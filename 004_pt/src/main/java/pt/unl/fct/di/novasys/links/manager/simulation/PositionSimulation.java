/*
 * Lifecycle shared by the simulation modes: start first, shutdown last.
 */
package pt.unl.fct.di.novasys.links.manager.simulation;

public interface PositionSimulation {

    void start();

    void shutdown();
}
