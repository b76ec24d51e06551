/*
 * Decides whether two hosts can reach each other from their vehicles' positions. It applies a
 * quadratic fall-off of signal strength over distance, then random noise, then a fixed threshold.
 */
package pt.unl.fct.di.novasys.links.manager.visibility;

import java.util.Map;

import pt.unl.fct.di.novasys.links.manager.VehicleLinkInfo;
import pt.unl.fct.di.novasys.network.data.Host;

public class SignalAwareVisibilityCalculator implements IVisibilityCalculator {

    /**
     * The strength after noise must reach this value. The noise multiplies the strength by a
     * factor in [0.95, 1.05), since Math.random() returns a value in [0, 1).
     */
    private static final double MIN_SIGNAL_THRESHOLD = 0.5;
    private static final boolean APPLY_NOISE = true;
    private static final double NOISE_BASELINE = 0.95;
    private static final double NOISE_VARIATION = 0.10;
    private static final double NIL_SIGNAL_STRENGTH = 0.0;
    private static final double FULL_SIGNAL_STRENGTH_RATIO  = 1.0;

    private final Map<Host, VehicleLinkInfo> vehicles;

    public SignalAwareVisibilityCalculator(Map<Host, VehicleLinkInfo> vehicles) {
        this.vehicles = vehicles;
    }

    @Override
    public boolean canCommunicate(Host senderHost, Host receiverHost) {
        VehicleLinkInfo sender = vehicles.get(senderHost);
        VehicleLinkInfo receiver = vehicles.get(receiverHost);
        if (sender == null || receiver == null) return false;
        // Identical link info counts as reachable before positions are checked, so a vehicle
        // reaches itself even with no position.
        if (sender.equals(receiver)) return true;
        if (sender.getPosition() == null || receiver.getPosition() == null) return false;

        double distance = computeDistance(sender, receiver);
        // Both vehicles' ranges must cover the distance, but the strength computed below uses only
        // the sender's range.
        if (distance > sender.getMaxCommDistance() || distance > receiver.getMaxCommDistance()) {
            return false;
        }

        // Example: with a range of 100 and a distance of 50, the ratio is 0.5 and the strength
        // 0.75. Noise moves that to between 0.7125 and 0.7875, which passes 0.5. Without noise the
        // cut-off ratio is about 0.707; with noise, the outcome is random for ratios between about
        // 0.69 and 0.72.
        double signalStrength = computeSignalStrength(distance, sender.getMaxCommDistance());

        // Apply noise if configured
        if (APPLY_NOISE) {
            signalStrength *= (NOISE_BASELINE + NOISE_VARIATION * Math.random());
        }

        return signalStrength >= MIN_SIGNAL_THRESHOLD;
    }

    private double computeDistance(VehicleLinkInfo sender, VehicleLinkInfo receiver) {
        return sender.getPosition().distance(receiver.getPosition());
    }

    private double computeSignalStrength(double distance, double maxDistance) {
        // Only reached when the distance equals the range exactly, since larger distances were
        // rejected earlier. It yields zero, which fails the threshold.
        if (distance >= maxDistance) return NIL_SIGNAL_STRENGTH;
        double ratio = distance / maxDistance;
        return FULL_SIGNAL_STRENGTH_RATIO - (ratio * ratio);  // Quadratic attenuation
    }
}
