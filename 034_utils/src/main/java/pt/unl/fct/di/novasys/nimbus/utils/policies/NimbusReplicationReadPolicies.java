/*
 * Enumerates replication read policies, each holding a policy string equal to its constant name,
 * with toReplicate singling out REPLICATE_READ and a serializer that sends the constant name.
 */
package pt.unl.fct.di.novasys.nimbus.utils.policies;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;

public enum NimbusReplicationReadPolicies {
    REMOTE_READ("REMOTE_READ"),
    REPLICATE_READ("REPLICATE_READ"),
    LOCAL_READ("LOCAL_READ"),
    CACHE_REMOTE_READ("CACHE_REMOTE_READ");


    String policy;

    NimbusReplicationReadPolicies(String policy){
        this.policy = policy;

    }
    public String getPolicy() {
        return policy;
    }

    public boolean toReplicate() {
        // Compares stored strings rather than constants: REPLICATE_READ yields true, while
        // LOCAL_READ compares "LOCAL_READ" with "REPLICATE_READ" and yields false, as do
        // REMOTE_READ and CACHE_REMOTE_READ.
        return policy.equals(NimbusReplicationReadPolicies.REPLICATE_READ.policy);
    }

    public static ISerializer<NimbusReplicationReadPolicies> serializer = new ISerializer<NimbusReplicationReadPolicies>() {
        @Override
        public void serialize(NimbusReplicationReadPolicies policy, ByteBuf out) throws IOException {
            Utils.encodeUTF8(policy.toString(), out);
        }

        @Override
        public NimbusReplicationReadPolicies deserialize(ByteBuf in) throws IOException {
            return NimbusReplicationReadPolicies.valueOf(Utils.decodeUTF8(in));
        }
    };
}
