/*
 * Enumerates two delete policies, each sent over the network as its constant name string and
 * rebuilt by name.
 */
package pt.unl.fct.di.novasys.nimbus.utils.policies;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;

public enum NimbusDeletePolicies {
    REMOVE_AS_RESET,
    REMOVE_WINS;

    public static ISerializer<NimbusDeletePolicies> serializer = new ISerializer<NimbusDeletePolicies>() {
        @Override
        public void serialize(NimbusDeletePolicies policy, ByteBuf out) throws IOException {
            // toString is not overridden, so this writes name(), e.g. REMOVE_WINS; reordering
            // constants does not affect decoding, but renaming one does.
            Utils.encodeUTF8(policy.toString(), out);
        }

        @Override
        public NimbusDeletePolicies deserialize(ByteBuf in) throws IOException {
            return NimbusDeletePolicies.valueOf(Utils.decodeUTF8(in));
        }
    };

}
