package pt.unl.fct.di.novasys.babel.core.adaptive.notifications;

import java.text.SimpleDateFormat;
import java.util.Date;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

/**
 * This notification provides the estimated overlay diameter, i.e., the distance with the largest number of hops from
 * anywhere to anywhere in the peer-to-peer overlay network.
 */
public class OverlayDiameter extends ProtoNotification {

    public static final short NOTIFICATION_ID = 701;

    private final long diameter;
    private final long timestamp;

    /**
     * Creates a new OverlayDiameter notification.
     * @param diameter The estimated diameter of the overlay network.
     */
    public OverlayDiameter(long diameter) {
        super(NOTIFICATION_ID);
        this.diameter = diameter;
        // Set at construction, so toString reports when the estimate was made, not when it is
        // printed.
        timestamp = System.currentTimeMillis();
    }

    public long getDiameter() {
        return diameter;
    }

    @Override
    public String toString() {
        // Uses the JVM's default time zone; a new formatter per call avoids sharing a
        // SimpleDateFormat, which is not thread-safe.
        String ts = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(timestamp));
        return ts + " | Overlay diameter is estimated to be around " + diameter + ".";
    }
}
