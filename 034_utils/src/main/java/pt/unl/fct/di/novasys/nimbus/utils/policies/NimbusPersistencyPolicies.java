/*
 * Enumerates persistency modes BATCH, INSTANT and NONE, with a serializer that writes the mode's
 * constant name and rebuilds it by name.
 */
package pt.unl.fct.di.novasys.nimbus.utils.policies;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;

public enum NimbusPersistencyPolicies {
    BATCH,INSTANT,NONE;

    public static ISerializer<NimbusPersistencyPolicies> serializer = new ISerializer<NimbusPersistencyPolicies>() {
        @Override
        public void serialize(NimbusPersistencyPolicies policy, ByteBuf out) throws IOException {
            Utils.encodeUTF8(policy.toString(), out);
        }

        @Override
        public NimbusPersistencyPolicies deserialize(ByteBuf in) throws IOException {
            // Decoding depends on exact, case-sensitive names: a decoded "batch" would make
            // valueOf throw rather than map to BATCH.
            return NimbusPersistencyPolicies.valueOf(Utils.decodeUTF8(in));
        }
    };
}
