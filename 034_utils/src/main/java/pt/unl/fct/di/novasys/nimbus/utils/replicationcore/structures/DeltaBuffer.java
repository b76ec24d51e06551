/*
 * Record of one buffered delta: the NimbusID it belongs to, the NimbusDelta itself and the Host it
 * came from, all set only in the constructor.
 */
package pt.unl.fct.di.novasys.nimbus.utils.replicationcore.structures;

import pt.unl.fct.di.novasys.network.data.Host;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusDelta;

public class DeltaBuffer {

    private NimbusDelta delta;
    private Host origin;
    private NimbusID nimbusID;

    /**
     * The parameter order differs from the field order: identifier first, then delta, then origin.
     */
    public DeltaBuffer(NimbusID nimbusID, NimbusDelta delta, Host origin) {
        this.delta = delta;
        this.origin = origin;
        this.nimbusID = nimbusID;
    }

    public NimbusDelta getDelta() { return this.delta; }
    public Host getOrigin() { return origin; }
    public NimbusID getNimbusID() { return nimbusID; }
}
