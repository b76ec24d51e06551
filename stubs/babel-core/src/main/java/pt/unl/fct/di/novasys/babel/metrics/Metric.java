// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.metrics;

/** A named value a protocol registers; exporters read it. */
public abstract class Metric {

    private final String name;
    private final String unit;

    protected Metric(String name, String unit) {
        this.name = name;
        this.unit = unit;
    }

    public String getName() {
        return name;
    }

    public String getUnit() {
        return unit;
    }

    public abstract Number getValue();

    @Override
    public String toString() {
        return name + "=" + getValue() + (unit == null || unit.isEmpty() ? "" : " " + unit);
    }
}
