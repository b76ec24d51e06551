// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.metrics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The values of every registered metric, per protocol, taken at one instant (epoch ms). */
public class MultiRegistryEpochSample {

    private final long epoch;
    private final Map<String, Map<String, String>> values;

    public MultiRegistryEpochSample(long epoch, Map<String, Map<String, String>> values) {
        this.epoch = epoch;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public long getEpoch() {
        return epoch;
    }

    public Map<String, Map<String, String>> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return epoch + " " + values;
    }
}
