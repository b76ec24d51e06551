/*
 * Decides whether two hosts can reach each other by distance alone, with no noise. The answer is
 * true when both vehicles have positions and each lies within the other's maximum range.
 */
package pt.unl.fct.di.novasys.links.manager.visibility;

import java.util.Map;

import pt.unl.fct.di.novasys.links.manager.VehicleLinkInfo;
import pt.unl.fct.di.novasys.network.data.Host;

public class SimpleVisibilityCalculator implements IVisibilityCalculator {

    private final Map<Host, VehicleLinkInfo> vehicles;

    public SimpleVisibilityCalculator(Map<Host, VehicleLinkInfo> vehicles) {
        this.vehicles = vehicles;
    }

    @Override
    public boolean canCommunicate(Host senderHost, Host receiverHost) {
        VehicleLinkInfo sender = vehicles.get(senderHost);
        VehicleLinkInfo receiver = vehicles.get(receiverHost);

        if (sender == null || receiver == null) return false;
        // Identical link info counts as reachable even when the vehicle has no position.
        if (sender.equals(receiver)) return true;

        if (sender.getPosition() == null || receiver.getPosition() == null) return false;

        double distance = computeDistance(sender, receiver);
        // The bounds are inclusive: at exactly the smaller of the two ranges, the pair still
        // communicates.
        return distance <= sender.getMaxCommDistance()
                && distance <= receiver.getMaxCommDistance();
    }

    private double computeDistance(VehicleLinkInfo sender, VehicleLinkInfo receiver) {
        return sender.getPosition().distance(receiver.getPosition());
    }
}
