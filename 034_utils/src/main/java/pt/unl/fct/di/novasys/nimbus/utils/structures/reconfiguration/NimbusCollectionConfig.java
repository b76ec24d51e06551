/*
 * Builds a read-only view of a collection's configuration from NimbusCollectionMetadata. It passes
 * the key space and collection IDs to the superclass and turns the owner, authorized and replica
 * ReplicaIDs into their host Peers. The policies and the tag map are taken straight from the
 * metadata, and the object exposes only getters.
 */
package pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.babel.protocols.storage.reconfiguration.CollectionConfig;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.NimbusCollectionMetadata;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusAccessPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusMetadataTags;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationAccessPolicies;

public class NimbusCollectionConfig extends CollectionConfig {
    private Peer owner;
    private NimbusReplicationAccessPolicies replicationPolicy;
    private NimbusAccessPolicies accessPolicy;
    private Map<NimbusMetadataTags, String> metadataTags;
    private Set<Peer> authorizations;
    private Set<Peer> replicas;

    public NimbusCollectionConfig(NimbusCollectionMetadata metadata) {
        super(metadata.getKeySpaceID(), metadata.getCollectionID());
        // The owner is reduced to its host Peer, like the authorized and replica IDs below.
        this.owner = metadata.getOwner().getHost();
        this.replicationPolicy = metadata.getReplicationPolicy();
        this.accessPolicy = metadata.getAccessPolicy();
        this.authorizations = new HashSet<>();
        for(SerializableType authorized: metadata.getAuthorized()) {
            // Each authorized entry is cast to ReplicaID, so an entry of another SerializableType
            // throws ClassCastException here. Only the host Peer is kept.
            ReplicaID replica = (ReplicaID) authorized;
            authorizations.add(replica.getHost());
        }
        this.replicas = new HashSet<>();
        for(SerializableType replicas: metadata.getReplicas()) {
            ReplicaID replica = (ReplicaID) replicas;
            // Peers are gathered in a HashSet, so replicas whose hosts are equal Peers are stored
            // once.
            this.replicas.add(replica.getHost());
        }
        // The map returned by getTags is stored without being copied here.
        this.metadataTags = metadata.getTags();
    }

    public Peer getOwner() {
        return owner;
    }

    public NimbusReplicationAccessPolicies getReplicationPolicy() {
        return replicationPolicy;
    }

    public NimbusAccessPolicies getAccessPolicy() {
        return accessPolicy;
    }

    public Set<Peer> getAuthorizations() {
        return authorizations;
    }

    public Set<Peer> getReplicas() {
        return replicas;
    }

    public Map<NimbusMetadataTags, String> getMetadataTags() {
        return metadataTags;
    }

}
