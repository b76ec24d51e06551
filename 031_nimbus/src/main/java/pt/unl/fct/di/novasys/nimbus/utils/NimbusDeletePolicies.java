/*
 * Names two ways of handling deletions and provides a serializer that sends a policy over the
 * network as the text of its constant name.
 */
package pt.unl.fct.di.novasys.nimbus.utils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * Enum representing policies for handling deletions.
 */
public enum NimbusDeletePolicies {
    REMOVE_AS_RESET,

    REMOVE_WINS;

    public static ISerializer<NimbusDeletePolicies> serializer;


    static {
        serializer = new ISerializer<>() {

            @Override
            public void serialize(NimbusDeletePolicies policy, ByteBuf out) throws IOException {
                // Encodes the constant's name as UTF-8, so peers must share the same constant
                // names.
                Utils.encodeUTF8(policy.toString(), out);
            }

            @Override
            public NimbusDeletePolicies deserialize(ByteBuf in) throws IOException {
                // valueOf matches the exact constant name, so any other text throws
                // IllegalArgumentException.
                return NimbusDeletePolicies.valueOf(Utils.decodeUTF8(in));
            }
        };
    }
}
