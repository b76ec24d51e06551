package examples.estimation;

import java.util.Properties;

import examples.overlay.Overlay;
import pt.unl.fct.di.novasys.babel.utils.overlayEstimations.ExtremaPropagation.ExtremaPropagation;

/**
 * One node estimating the overlay size by extrema propagation (025) over HyParView. It prints
 * "SIZE n" for each estimate; the first rounds start 60 s after the start.
 *
 * <pre>
 * java -cp ... examples.estimation.ExtremaExample address=127.0.0.2 port=17000 HyParView.Contact=127.0.0.1:17000
 *      [ExtremaPropagation.AggregatedMinimums=98] [ExtremaPropagation.TerminationThreshold=5] [time=ms]
 * </pre>
 */
public class ExtremaExample {

    public static void main(String[] args) throws Exception {
        Properties p = Overlay.settings(args);
        Overlay.start(p, Overlay.membership(p), new ExtremaPropagation(p, Overlay.host(p, 1)), new SizePrinter());
    }
}
