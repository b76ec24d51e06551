/*
 * Gives a protocol one accessor for its metrics-exporter helper.
 */
package pt.unl.fct.di.novasys.babel.metrics.exporters;

public interface ExporterProtocol {

    public ProtocolExporterHelper getExporter();
}
