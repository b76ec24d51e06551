/*
 * Enumerates whether a delete is applied remotely or only locally, with a serializer that writes
 * the constant name and reads it back with valueOf.
 */
package pt.unl.fct.di.novasys.nimbus.utils.policies;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;

public enum NimbusReplicationDeletePolicies {
    REMOTE_DELETE,
    LOCAL_DELETE;

    public static ISerializer<NimbusReplicationDeletePolicies> serializer = new ISerializer<NimbusReplicationDeletePolicies>() {
        @Override
        public void serialize(NimbusReplicationDeletePolicies policy, ByteBuf out) throws IOException {
            Utils.encodeUTF8(policy.toString(), out);
        }

        @Override
        public NimbusReplicationDeletePolicies deserialize(ByteBuf in) throws IOException {
            // A decoded name that matches neither constant makes valueOf throw
            // IllegalArgumentException, which this method does not catch.
            return NimbusReplicationDeletePolicies.valueOf(Utils.decodeUTF8(in));
        }
    };
}
