// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.metrics;

import java.util.concurrent.atomic.AtomicLong;

public class Counter extends Metric {

    private final AtomicLong value = new AtomicLong();

    public Counter(String name, String unit) {
        super(name, unit);
    }

    public void inc() {
        value.incrementAndGet();
    }

    public void inc(long delta) {
        value.addAndGet(delta);
    }

    @Override
    public Long getValue() {
        return value.get();
    }

    public void reset() {
        value.set(0);
    }
}
