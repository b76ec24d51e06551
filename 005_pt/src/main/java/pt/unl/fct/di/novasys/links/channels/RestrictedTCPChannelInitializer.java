/*
 * Plugs RestrictedTCPChannel into Babel: each call builds a new channel from the given serializer,
 * listener and properties, and protoId is not used. Failures in the channel constructor, such as
 * an unknown visibility calculator or simulation mode, or this node missing from the links config,
 * reach the caller as exceptions.
 */
package pt.unl.fct.di.novasys.links.channels;

import java.io.IOException;
import java.util.Properties;

import pt.unl.fct.di.novasys.babel.core.ChannelInitializer;
import pt.unl.fct.di.novasys.babel.internal.BabelMessage;
import pt.unl.fct.di.novasys.channel.ChannelListener;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * Builds a {@link RestrictedTCPChannel} for each channel created under the name it is registered with.
 */
public class RestrictedTCPChannelInitializer implements ChannelInitializer<RestrictedTCPChannel<BabelMessage>> {

    @Override
    public RestrictedTCPChannel<BabelMessage> initialize(ISerializer<BabelMessage> serializer,
                                                         ChannelListener<BabelMessage> listener,
                                                         Properties properties, short protoId) throws IOException {
        return new RestrictedTCPChannel<>(serializer, listener, properties);
    }
}
