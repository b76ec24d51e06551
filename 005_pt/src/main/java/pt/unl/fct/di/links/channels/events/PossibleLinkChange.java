/*
 * Channel event that reports a host, its position in three-dimensional space and the hosts it
 * could link to. It passes event id 500 to the shared restricted TCP event base.
 */
package pt.unl.fct.di.links.channels.events;

import java.util.List;

import org.hipparchus.geometry.euclidean.threed.Vector3D;

import pt.unl.fct.di.novasys.network.data.Host;

public class PossibleLinkChange extends RestrictedTCPEvent {
    public static final short EVENT_ID = 500;
    
    private final Host host;
    private final Vector3D position;
    private final List<Host> possibleLinks;

    public PossibleLinkChange(Host host, Vector3D position, List<Host> possibleLinks) {
        super(EVENT_ID);
        this.host = host;
        this.position = position;
        // The list reference is kept as passed, so later changes made by the caller show through
        // getPossibleLinks.
        this.possibleLinks = possibleLinks;
    }

    public Host getHost() {
        return host;
    }

    public Vector3D getPosition() {
        return position;
    }

    public List<Host> getPossibleLinks() {
        return possibleLinks;
    }

    @Override
    public String toString() {
        return "PossibleLinkChange{" +
                "host=" + host +
                ", position=" + position +
                ", possibleLinks=" + possibleLinks +
                '}';
    }
}
