// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.core;

import pt.unl.fct.di.novasys.babel.internal.InternalEvent;

import java.util.concurrent.BlockingQueue;

/** A protocol whose settings can be changed while it runs (see the project's AdaptiveProtocol). */
public abstract class SelfConfigurableProtocol extends GenericProtocol {

    public SelfConfigurableProtocol(String protoName, short protoId) {
        super(protoName, protoId);
    }

    public SelfConfigurableProtocol(String protoName, short protoId, BlockingQueue<InternalEvent> policy) {
        super(protoName, protoId, policy);
    }
}
