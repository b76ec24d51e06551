/*
 * Turns each overlay size notification from any protocol into one "SIZE n" line on stdout. The
 * subscription is made in the constructor rather than in init, so it is in place as soon as the
 * object exists; no state is kept and init has nothing to do.
 */
package examples.estimation;

import java.util.Properties;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.core.adaptive.notifications.OverlaySize;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;

/** Prints every overlay size estimate (OverlaySize, 701) as "SIZE n". */
public class SizePrinter extends GenericProtocol {

    public static final short PROTO_ID = 7001;

    public SizePrinter() throws HandlerRegistrationException {
        super("SizePrinter", PROTO_ID);
        subscribeNotification(OverlaySize.NOTIFICATION_ID, (OverlaySize n, short from) -> System.out.println("SIZE " + n.getSize()));
    }

    @Override
    public void init(Properties props) {
    }
}
