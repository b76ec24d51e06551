/*
 * Enumerates the metadata merge policies NO_CONFLICT and LWW, with a serializer that encodes a
 * policy by its name and decodes it with valueOf.
 */
package pt.unl.fct.di.novasys.nimbus.utils.policies;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;

public enum NimbusMetadataMergePolicies {
    NO_CONFLICT,LWW;

    public static ISerializer<NimbusMetadataMergePolicies> serializer = new ISerializer<NimbusMetadataMergePolicies>() {
        @Override
        public void serialize(NimbusMetadataMergePolicies policy, ByteBuf out) throws IOException {
            Utils.encodeUTF8(policy.toString(), out);
        }

        @Override
        public NimbusMetadataMergePolicies deserialize(ByteBuf in) throws IOException {
            // A name this enum lacks makes valueOf throw IllegalArgumentException rather than
            // return null.
            return NimbusMetadataMergePolicies.valueOf(Utils.decodeUTF8(in));
        }
    };
}
