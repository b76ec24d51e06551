/*
 * Checks the two NimbusUtils helpers: TTL expiry of timestamps and reading a collection's creation
 * config from Properties.
 */
package pt.unl.fct.di.novasys.nimbus.utils.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusMetadataMergePolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationAccessPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.NimbusCollectionCreationConfig;

class NimbusUtilsTest {

    @Test
    void onlyEntriesOlderThanTheirTtlHaveExpired() {
        // One timestamp equal to now has not expired; a second, two TTLs old (120000 against
        // 60000), has.
        long now = System.currentTimeMillis();
        assertFalse(NimbusUtils.hasExpired(now, 60000));
        assertTrue(NimbusUtils.hasExpired(now - 120000, 60000));
    }

    @Test
    void mergeAndReplicationPoliciesAreReadFromTheirOwnKeys() throws Exception {
        // The loopback peer only gives extractCollectionConfig a replica identity; port and UUID
        // are arbitrary.
        ReplicaID myself = new ReplicaID(new Peer(InetAddress.getLoopbackAddress(), 23900, new UUID(0, 1)));
        Properties props = new Properties();
        // Policies go in as objects under mergePolicy and replicationPolicy, and each must come
        // back through its own getter.
        props.put("mergePolicy", NimbusMetadataMergePolicies.NO_CONFLICT);
        props.put("replicationPolicy", NimbusReplicationAccessPolicies.OWNER);
        NimbusCollectionCreationConfig config = NimbusUtils.extractCollectionConfig(myself, props);
        assertEquals(NimbusMetadataMergePolicies.NO_CONFLICT, config.getMergePolicy());
        assertEquals(NimbusReplicationAccessPolicies.OWNER, config.getReplicationPolicy());
    }
}
