package examples.visualization;

import java.util.Properties;

import examples.overlay.Overlay;
import pt.unl.fct.di.novasys.babel.utils.visualization.VisualizationProtocol;

/**
 * One node of a HyParView overlay whose neighbour changes VisualizationProtocol (028) posts to the
 * graph service as edges, saving the graph after each change. Here the service is the stand-in
 * stubs/graph-service.
 *
 * <pre>
 * java -cp ... examples.visualization.VisualizationExample address=127.0.0.2 port=17000 HyParView.Contact=127.0.0.1:17000
 *      Visualization.address=127.0.0.1 Visualization.port=8000 [Visualization.id=Membership] [time=ms]
 * </pre>
 */
public class VisualizationExample {

    public static void main(String[] args) throws Exception {
        Properties p = Overlay.settings(args);
        Overlay.start(p, Overlay.membership(p), new VisualizationProtocol(Overlay.host(p, 0)));
    }
}
