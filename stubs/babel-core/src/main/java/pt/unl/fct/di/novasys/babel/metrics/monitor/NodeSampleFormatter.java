// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.metrics.monitor;

import pt.unl.fct.di.novasys.babel.metrics.MultiRegistryEpochSample;

public interface NodeSampleFormatter {

    String format(String host, MultiRegistryEpochSample sample);
}
