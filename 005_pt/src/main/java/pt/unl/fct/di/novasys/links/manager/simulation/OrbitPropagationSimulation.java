package pt.unl.fct.di.novasys.links.manager.simulation;

/**
 * Lifecycle shared by the dynamic and manual simulations: start, then shutdown.
 */
public interface OrbitPropagationSimulation {

    void start();
    void shutdown();
}
