package examples.estimation;

import java.util.Properties;

import examples.overlay.Overlay;
import pt.unl.fct.di.novasys.babel.utils.overlayEstimations.SampleAndCollide.SampleAndCollide;

/**
 * One node estimating the overlay size by Sample&Collide (027) over HyParView. It prints "SIZE n"
 * once NumberOfRuns estimates are in, then after each further one.
 *
 * <pre>
 * java -cp ... examples.estimation.SampleAndCollideExample address=127.0.0.2 port=17000 HyParView.Contact=127.0.0.1:17000
 *      [SampleAndCollide.TargetCollisions=100] [SampleAndCollide.EstimationTimeout=10000]
 *      [SampleAndCollide.NumberOfRuns=10] [SampleAndCollide.InitialWalkTime=10] [time=ms]
 * </pre>
 */
public class SampleAndCollideExample {

    public static void main(String[] args) throws Exception {
        Properties p = Overlay.settings(args);
        Overlay.start(p, Overlay.membership(p), new SampleAndCollide(p, Overlay.host(p, 1)), new SizePrinter());
    }
}
