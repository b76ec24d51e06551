// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.handlers;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

@FunctionalInterface
public interface RequestHandler<T extends ProtoRequest> {

    void uponRequest(T request, short sourceProto);
}
