/*
 * Unchecked exception denying access to a resource, naming the requester either by a replica's
 * toString or by a plain identifier string.
 */
package pt.unl.fct.di.novasys.nimbus.utils.exceptions;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;

public class UnauthorizedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UnauthorizedException(ReplicaID node) {
        super(node.toString() + " has no access to the resource");
    }

    public UnauthorizedException(String id) {
        super(id + " has no access to the resource");
    }

}
