// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.metrics.exporters;

/** The return type of the project's ExporterProtocol.getExporter(), which nothing implements or calls. */
public class ProtocolExporterHelper {
}
