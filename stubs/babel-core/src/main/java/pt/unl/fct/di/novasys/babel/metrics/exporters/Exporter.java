// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.metrics.exporters;

import pt.unl.fct.di.novasys.babel.metrics.Metric;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** Base of the exporters Babel starts in startMetrics(); the source gives registry (protocol) name to metrics. */
public abstract class Exporter {

    private final String name;

    protected Exporter(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract void start(Supplier<Map<String, List<Metric>>> source);
}
