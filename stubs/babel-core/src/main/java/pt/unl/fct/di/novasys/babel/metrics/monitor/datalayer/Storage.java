// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.metrics.monitor.datalayer;

import pt.unl.fct.di.novasys.babel.metrics.MultiRegistryEpochSample;

public interface Storage {

    void store(String host, MultiRegistryEpochSample sample);

    void clear();
}
