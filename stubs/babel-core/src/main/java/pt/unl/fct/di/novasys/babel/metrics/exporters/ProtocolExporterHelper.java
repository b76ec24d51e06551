// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.metrics.exporters;

import pt.unl.fct.di.novasys.babel.metrics.Metric;

import java.util.List;

/** The metrics one protocol exposes to an exporter. */
public class ProtocolExporterHelper {

    private final String registry;
    private final List<Metric> metrics;

    public ProtocolExporterHelper(String registry, List<Metric> metrics) {
        this.registry = registry;
        this.metrics = metrics;
    }

    public String getRegistry() {
        return registry;
    }

    public List<Metric> getMetrics() {
        return metrics;
    }
}
