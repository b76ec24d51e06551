// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.handlers;

import pt.unl.fct.di.novasys.babel.generic.ProtoReply;

@FunctionalInterface
public interface ReplyHandler<T extends ProtoReply> {

    void uponReply(T reply, short sourceProto);
}
