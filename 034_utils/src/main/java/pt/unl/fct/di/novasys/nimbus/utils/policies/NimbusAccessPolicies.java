/*
 * Enumerates three access levels, with a serializer that writes each level as its constant name
 * and reads it back by name.
 */
package pt.unl.fct.di.novasys.nimbus.utils.policies;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;

public enum NimbusAccessPolicies {
    OWNER,AUTHORIZED,ALL;

    public static ISerializer<NimbusAccessPolicies> serializer = new ISerializer<NimbusAccessPolicies>() {
        @Override
        public void serialize(NimbusAccessPolicies policy, ByteBuf out) throws IOException {
            Utils.encodeUTF8(policy.toString(), out);
        }

        @Override
        public NimbusAccessPolicies deserialize(ByteBuf in) throws IOException {
            // valueOf throws IllegalArgumentException when the decoded name matches no constant,
            // such as after a rename.
            return NimbusAccessPolicies.valueOf(Utils.decodeUTF8(in));
        }
    };
}
