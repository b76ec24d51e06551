// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.metrics.formatting;

import pt.unl.fct.di.novasys.babel.metrics.MultiRegistryEpochSample;
import pt.unl.fct.di.novasys.babel.metrics.monitor.NodeSampleFormatter;

import java.util.Map;

/** One line per sample: host, epoch, then registry.metric=value pairs. */
public class SimpleFormatter implements NodeSampleFormatter {

    public SimpleFormatter() {
    }

    @Override
    public String format(String host, MultiRegistryEpochSample sample) {
        StringBuilder sb = new StringBuilder();
        sb.append(host).append(' ').append(sample.getEpoch());
        for (Map.Entry<String, Map<String, String>> reg : sample.getValues().entrySet())
            for (Map.Entry<String, String> m : reg.getValue().entrySet())
                sb.append(' ').append(reg.getKey()).append('.').append(m.getKey()).append('=').append(m.getValue());
        return sb.append(System.lineSeparator()).toString();
    }
}
