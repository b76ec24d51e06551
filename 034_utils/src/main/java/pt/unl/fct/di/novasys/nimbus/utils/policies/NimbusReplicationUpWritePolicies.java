/*
 * Enumerates write policies for replication, each carrying a string identical to its constant
 * name, so getPolicy and the serialized form agree.
 */
package pt.unl.fct.di.novasys.nimbus.utils.policies;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;

public enum NimbusReplicationUpWritePolicies {
    REMOTE_WRITE("REMOTE_WRITE"),
    REPLICATE_WRITE("REPLICATE_WRITE"),
    LOCAL_WRITE("LOCAL_WRITE");


    String policy;

    NimbusReplicationUpWritePolicies(String policy){
        this.policy = policy;
    }

    public String getPolicy() {
        return policy;
    }

    public boolean toReplicate() {
        // Only REPLICATE_WRITE returns true; REMOTE_WRITE and LOCAL_WRITE return false because
        // their strings differ from "REPLICATE_WRITE".
        return policy.equals(NimbusReplicationUpWritePolicies.REPLICATE_WRITE.policy);
    }

    public static ISerializer<NimbusReplicationUpWritePolicies> serializer = new ISerializer<NimbusReplicationUpWritePolicies>() {
        @Override
        public void serialize(NimbusReplicationUpWritePolicies policy, ByteBuf out) throws IOException {
            // Sends toString(), the constant name, not the policy field, though the two are equal
            // for all three constants.
            Utils.encodeUTF8(policy.toString(), out);
        }

        @Override
        public NimbusReplicationUpWritePolicies deserialize(ByteBuf in) throws IOException {
            return NimbusReplicationUpWritePolicies.valueOf(Utils.decodeUTF8(in));
        }
    };
}
