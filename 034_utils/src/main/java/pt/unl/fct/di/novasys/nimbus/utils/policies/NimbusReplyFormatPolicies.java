/*
 * Enumerates reply formats OBJECT, PAYLOAD and JSON, with a serializer that writes the chosen
 * format as its constant name and restores it by name.
 */
package pt.unl.fct.di.novasys.nimbus.utils.policies;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;

public enum NimbusReplyFormatPolicies {
    OBJECT,PAYLOAD,JSON;

    public static ISerializer<NimbusReplyFormatPolicies> serializer = new ISerializer<NimbusReplyFormatPolicies>() {
        @Override
        public void serialize(NimbusReplyFormatPolicies policy, ByteBuf out) throws IOException {
            Utils.encodeUTF8(policy.toString(), out);
        }

        @Override
        public NimbusReplyFormatPolicies deserialize(ByteBuf in) throws IOException {
            // A peer that sends a format name this enum lacks causes IllegalArgumentException
            // here.
            return NimbusReplyFormatPolicies.valueOf(Utils.decodeUTF8(in));
        }
    };

}
