/*
 * Serves keyspace, collection and object requests against a local NimbusStorage as a Babel
 * protocol. It also coordinates with other protocols for remote execution, metadata anti-entropy
 * and state reconciliation. Each client request is checked, applied to replicaStorage and answered
 * to the caller. The change is then announced with notifications and a metadata request to
 * protocol 760 or 751. When the local node cannot serve an object operation, the request waits in
 * pendingRequests, where it is forwarded and retried by PendingRequestTimer. Otherwise it waits in
 * pendingReplications, where the collection state is fetched and retried by
 * PendingReplicationTimer. Later replies, merges and timers drain both maps, so init must register
 * every handler before traffic arrives.
 */
package pt.unl.fct.di.novasys.nimbus;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.di.novasys.babel.rc.commons.notifications.state.DeliverVersionVectorNotification;
import pt.unl.di.novasys.babel.rc.commons.notifications.state.VersionVectorChangesNotification;
import pt.unl.di.novasys.babel.rc.commons.requests.state.GetStateRequest;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.exceptions.CRDTNotValidException;
import pt.unl.fct.di.novasys.babel.crdts.utils.DataTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.Serializable;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.babel.protocols.storage.datatypes.ReplicatedStructuresOperations;
import pt.unl.fct.di.novasys.babel.protocols.storage.notifications.JSONDataNotification;
import pt.unl.fct.di.novasys.babel.protocols.storage.notifications.ObjectDataNotification;
import pt.unl.fct.di.novasys.babel.protocols.storage.notifications.PayloadDataNotification;
import pt.unl.fct.di.novasys.babel.protocols.storage.notifications.UnitNotification;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.ReplicatedCreateStructOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.ReplicatedDelStructOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.ReplicatedOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.common.CommonOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.CollectionConfigReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.CreateCollectionReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.CreateKeySpaceReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.DeleteCollectionReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.DeleteKeySpaceReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.ExecuteJSONReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.ExecuteObjectReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.ExecutePayloadReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.ExecuteStatusReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.KeySpaceConfigReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.ModifyCollectionReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.ModifyKeySpaceReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.NotSupportedReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.CollectionConfigRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.CreateCollectionRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.CreateKeySpaceRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.DeleteCollectionRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.DeleteKeySpaceRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.ExecuteRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.KeySpaceConfigRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.ModifyCollectionRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.ModifyKeySpaceRequest;
import pt.unl.fct.di.novasys.nimbus.storage.NimbusStorage;
import pt.unl.fct.di.novasys.nimbus.timers.CacheEvictionTimer;
import pt.unl.fct.di.novasys.nimbus.timers.ExpiredEntriesEvictionTimer;
import pt.unl.fct.di.novasys.nimbus.timers.PendingReplicationTimer;
import pt.unl.fct.di.novasys.nimbus.timers.PendingRequestTimer;
import pt.unl.fct.di.novasys.nimbus.timers.StatePropagationTimer;
import pt.unl.fct.di.novasys.nimbus.utils.NimbusCRDTResult;
import pt.unl.fct.di.novasys.nimbus.utils.NimbusPendingReplication;
import pt.unl.fct.di.novasys.nimbus.utils.NimbusPendingReplications;
import pt.unl.fct.di.novasys.nimbus.utils.NimbusPendingRequest;
import pt.unl.fct.di.novasys.nimbus.utils.NimbusPendingRequests;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusConfiguration;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusConstants;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusUtils;
import pt.unl.fct.di.novasys.nimbus.utils.core.replies.ExecuteOperationReply;
import pt.unl.fct.di.novasys.nimbus.utils.core.replies.GetReplicationUnitReply;
import pt.unl.fct.di.novasys.nimbus.utils.core.requests.RemoteOperationRequest;
import pt.unl.fct.di.novasys.nimbus.utils.core.requests.RemoteStateRequest;
import pt.unl.fct.di.novasys.nimbus.utils.crdts.ExecuteGenericCRDTsHelper;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.CRDTAlreadyExistsException;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.CRDTNotFoundException;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.CollectionAlreadyExistsException;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.CollectionNotFoundException;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.InvalidIDException;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.InvalidValueException;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.KeyspaceAlreadyExistsException;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.KeyspaceNotFoundException;
import pt.unl.fct.di.novasys.nimbus.utils.exceptions.UnauthorizedException;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.merkletree.MerkleNode;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.notifications.AntiEntropyMetadataNotification;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.notifications.DivergentUINotification;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.notifications.IUMetadataNotification;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.notifications.MetadataRootNotification;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.notifications.MissingUINotification;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.replies.AntiEntropyMetadataReply;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.requests.AntiEntropyMetadataRequest;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.requests.CollectionMetadataRequest;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.requests.DivergentUIRequest;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.requests.KeySpaceMetadataRequest;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.requests.MetadataRootRequest;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.requests.MissingIUMetadataRequest;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.GenericMetadataState;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.NimbusCollectionMetadata;
import pt.unl.fct.di.novasys.nimbus.utils.metadata.storage.NimbusKeyspaceMetadata;
import pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.notifications.ReplicasModificationNotification;
import pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.notifications.ReplicationUnitDownNotification;
import pt.unl.fct.di.novasys.nimbus.utils.partialoverlays.notifications.ReplicationUnitUpNotification;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusMetadataTags;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationReadPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.notifications.DeliverStateNotification;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.notifications.MergeNotification;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.replies.GetCollectionReply;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.replies.RemoteOperationReply;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.replies.RemoteStateReply;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.requests.ExecuteOperationRequest;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.requests.GetReplicationUnitRequest;
import pt.unl.fct.di.novasys.nimbus.utils.replicationcore.requests.PropagateCRDTRequest;
import pt.unl.fct.di.novasys.nimbus.utils.structures.datatypes.NimbusPair;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.ModifyNimbusCollectionConfig;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.ModifyNimbusKeySpaceConfig;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.NimbusCollectionConfig;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.NimbusCollectionCreationConfig;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.NimbusKeySpaceConfig;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.NimbusKeySpaceCreationConfig;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusCRDT;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusChanges;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusDataChanges;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusDelta;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusInformationUnitChanges;

/**
 * Holds four pieces of state: storage, configuration, and the two pending maps. Every handler
 * below reads or changes that state, and nothing else in the class keeps state.
 */
public class Nimbus extends GenericProtocol {

    /**
     * Shared by all instances; used for debug traces of incoming state and metadata, warnings on
     * delivered state, and errors when a merge target is missing.
     */
    private static final Logger logger = LogManager.getLogger(Nimbus.class);

    //Protocol information, to register in babel
    public static final String PROTOCOL_NAME = "Nimbus";
    /**
     * The ID is taken from NimbusConstants, so other protocols must address this one by that same
     * value.
     */
    public static final short PROTOCOL_ID = NimbusConstants.NIMBUS_PROTO_ID;

    /**
     * Holds keyspaces, collections, CRDTs, the read cache and the metadata tree. Every create,
     * read, merge and anti-entropy answer in this class goes through it.
     */
    private NimbusStorage replicaStorage;

    /**
     * Built once from the constructor's Properties. It supplies timer periods, the propagation
     * fanout, the reply format policy and the reactive-updates switch that several handlers check.
     */
    private NimbusConfiguration replicaConfig;

    /**
     * Maps an object-level NimbusID (keyspace, collection, type, pure id) to a client request that
     * was forwarded to another node. An entry is removed by the matching RemoteOperationReply, or
     * by the retry timer once it gives up.
     */
    private NimbusPendingRequests pendingRequests;
    /**
     * Maps a collection-level or keyspace-level NimbusID to a state transfer in progress, together
     * with the client requests waiting for it. While an entry exists, new create, upsert and read
     * requests for that collection are queued rather than executed.
     */
    private NimbusPendingReplications pendingReplications;

    /**
     * Derives the replica identity from the given peer and builds storage with that identity and
     * the parsed configuration. Storage needs both at construction, so the config must be loaded
     * first.
     */
    public Nimbus(Peer myself, Properties props) {
        super(Nimbus.PROTOCOL_NAME, Nimbus.PROTOCOL_ID);
        ReplicaID replicaID = new ReplicaID(myself);

        replicaConfig = NimbusConfiguration.loadConfig(props);
        replicaStorage = new NimbusStorage(replicaID, replicaConfig);
        pendingRequests = new NimbusPendingRequests();
        pendingReplications = new NimbusPendingReplications();

    }

    /**
     * Registers every request, reply, notification and timer handler, and starts the two periodic
     * timers. It must finish before any event reaches the protocol, or those events have no
     * handler.
     */
    @Override
    public void init(Properties props) throws HandlerRegistrationException, IOException {
        // If any registration throws, the stack trace is printed and the handlers registered after
        // it stay unregistered, but init still returns normally.
        try {
            //Register Request Handlers
            registerRequestHandler((short) 601, this::uponCreateKeySpaceRequest);
            registerRequestHandler((short) 602, this::uponCreateCollectionRequest);

            registerRequestHandler((short) 607, this::uponModifyKeySpaceRequest);
            registerRequestHandler((short) 608, this::uponModifyCollectionRequest);

            registerRequestHandler((short) 612, this::uponGetKeySpaceConfigRequest);
            registerRequestHandler((short) 613, this::uponGetCollectionConfigRequest);


            registerRequestHandler((short) 605, this::uponDeleteKeySpaceRequest);
            registerRequestHandler((short) 604, this::uponDeleteCollectionRequest);
            registerRequestHandler((short) 603, this::uponExecuteRequest);

            // Answers full-state lookups for one collection. The reply goes to protocol 760
            // whatever the requester's ID.
            registerRequestHandler((short) 520, this::uponGetCRDTFullStateRequest);

            //Core Replication Handlers
            registerRequestHandler((short) 640, this::uponRemoteOperationDeliverRequest);
            // Together with 640 above, this is the entry point used by protocol 760 to run
            // operations and fetch replication units on this node.
            registerRequestHandler((short) 641, this::uponGetReplicationUnitRequest);

            //Metadata
            registerRequestHandler((short) 630, this::uponAntiEntropyMetadataRequest);

            /* --------------------- Register Reply Handlers ---------------------- */
            registerReplyHandler((short) 640, this::uponRemoteOperationReply);
            // 640 is used both as a request ID and as a reply ID. Babel keeps request and reply
            // handler tables apart, so the two registrations do not clash.
            registerReplyHandler((short) 622, this::uponRemoteStateReply);

            /* --------------------- Subscribe To Notifications ---------------------- */
            //Metadata
            subscribeNotification((short) 630, this::uponIUMetadataNotification);
            // 630 is also registered as a request ID above; notifications are kept in a separate
            // table, so this subscription is independent of that request handler.
            subscribeNotification((short) 635, this::uponAntiEntropyMetadataNotification);
            subscribeNotification((short) 632, this::uponMissingUINotification);
            subscribeNotification((short) 631, this::uponMetadataRootNotification);
            subscribeNotification((short) 633, this::uponRepairUINotification);

            // State Reconciliation
            subscribeNotification((short) 721, this::uponDeliverStateNotification);
            // Both reconciliation notifications carry an object ID that is parsed into a NimbusID
            // naming a keyspace and collection.
            subscribeNotification((short) 724, this::uponDeliverVersionVectorNotification);

            /* --------------------- Register Timer Handlers ---------------------- */
            //State Reconciliation
            registerTimerHandler((short) 622, this::uponPropagateStateTimer);
            // The timer classes must carry these same IDs for the handlers to fire;
            // generateTimerID and the create, upsert and read paths depend on 624 and 626.
            registerTimerHandler((short) 620, this::uponCacheEvictionTimer);
            registerTimerHandler((short) 625, this::uponExpiredEntriesEvictionTimer);
            registerTimerHandler((short) 624, this::uponPendingRequestTimer);
            registerTimerHandler((short) 626, this::uponPendingReplicationTimer);

            // The first eviction runs 3000 ms after start, then repeats every
            // cacheEvictionPeriodicTimeout milliseconds.
            setupPeriodicTimer(new CacheEvictionTimer(), 3000L, replicaConfig.getCacheEvictionPeriodicTimeout());
            // The first propagation round is delayed by one full period and then repeats at that
            // period, so no state is pushed right at start-up.
            setupPeriodicTimer(new StatePropagationTimer(), replicaConfig.getPeriodicStatePropagationTimer(), replicaConfig.getPeriodicStatePropagationTimer());

        } catch (HandlerRegistrationException e) {
            // Registration failures are only printed here; the protocol keeps running with
            // whatever handlers were registered before the failure.
            e.printStackTrace();
            //TODO Terminate and log
        }
    }

    /* -------------------------------------- HANDLERS MANAGEMENT OF STORAGE INTERFACE ---------------------------------------- */

    /* -------------------------------------- Keyspace/Collection Creation, Modification and Deletion ---------------------------------------- */

    private void uponCreateKeySpaceRequest(CreateKeySpaceRequest req, short protoID) {
        // Creates a keyspace from the request's properties. The order is: reply to the caller,
        // raise ReplicationUnitUpNotification with the config owner, then send the new metadata to
        // protocol 751.
        String keySpaceID = req.getKeySpace();
        Properties props = req.getProperties();
        // The creation config is parsed before the ID is checked, so an invalid name still runs
        // the property extraction, even though its result is then discarded.
        NimbusKeySpaceCreationConfig config = NimbusUtils.extractKeySpaceConfig(replicaStorage.getMyself(), props);
        try {

            // An ID check that fails throws InvalidIDException inside the try, so it ends in the
            // same ERROR reply path as a storage error.
            if(!NimbusUtils.isValidKeySpaceAndCollectionID(keySpaceID)) {
                throw new InvalidIDException(keySpaceID, "Keyspace names can't have special characters!");
            }

            // Throws KeyspaceAlreadyExistsException for a duplicate name, which is answered as
            // CONFLICT. Nothing is notified and no metadata is sent in that case.
            NimbusKeyspaceMetadata metadata = replicaStorage.addKeyspace(keySpaceID, config);

            //Send Reply
            sendReply(new CreateKeySpaceReply(keySpaceID, CommonOperationStatus.OK), protoID);

            //Send Notification
            triggerNotification(new ReplicationUnitUpNotification(keySpaceID, config.getOwner()));

            //Send Request
            sendRequest(new KeySpaceMetadataRequest(keySpaceID, metadata), (short) 751);

        } catch (KeyspaceAlreadyExistsException e) {
            sendReply(new CreateKeySpaceReply(keySpaceID, CommonOperationStatus.CONFLICT, String.format("Keyspace %s already exists!", keySpaceID)), protoID);
        } catch (InvalidIDException e) {
            sendReply(new CreateKeySpaceReply(keySpaceID, CommonOperationStatus.ERROR, e.getMessage()), protoID);
        }
    }

    private void uponModifyKeySpaceRequest(ModifyKeySpaceRequest req, short protoID) {
        // Changes a keyspace's configuration. On success it replies OK, announces the new replica
        // set and sends the new metadata to protocol 751.
        String keySpaceID = req.getKeySpace();
        String reqID = req.getOpID();
        // Only ModifyNimbusKeySpaceConfig is accepted. Any other config, null included, gets an
        // ERROR reply, and storage is never touched.
        if(!(req.getConfig() instanceof ModifyNimbusKeySpaceConfig)) {
            sendReply(new ModifyKeySpaceReply(keySpaceID, CommonOperationStatus.ERROR, String.format("Keyspace config parameter is invalid!", keySpaceID)), protoID);
            return;
        }

        ModifyNimbusKeySpaceConfig config = (ModifyNimbusKeySpaceConfig) req.getConfig();

        try {

            // Storage returns the updated metadata. Its replica collection is turned into a Set of
            // REPLICA values for the ReplicasModificationNotification.
            NimbusKeyspaceMetadata metadata = replicaStorage.modifyKeySpace(keySpaceID, config);

            //Send Reply
            sendReply(new ModifyKeySpaceReply(keySpaceID, CommonOperationStatus.OK, "", reqID), protoID);

            //Send Notification
            triggerNotification(new ReplicasModificationNotification(keySpaceID, NimbusUtils.serializableCollectionToSet(metadata.getReplicas(), DataTypes.REPLICA)));

            //Send Request
            sendRequest(new KeySpaceMetadataRequest(keySpaceID, metadata), (short) 751);

        } catch (KeyspaceAlreadyExistsException e) {
            sendReply(new ModifyKeySpaceReply(keySpaceID, CommonOperationStatus.CONFLICT, String.format("Keyspace %s already exists!", keySpaceID), reqID), protoID);
        } catch (InvalidIDException e) {
            sendReply(new ModifyKeySpaceReply(keySpaceID, CommonOperationStatus.ERROR, e.getMessage(), reqID), protoID);
        } catch (UnauthorizedException e) {
            sendReply(new ModifyKeySpaceReply(keySpaceID, CommonOperationStatus.UNAUTHORIZED, String.format("This node doesn't have access to %s!", keySpaceID), reqID), protoID);
        }
    }

    private void uponGetKeySpaceConfigRequest(KeySpaceConfigRequest req, short protoID) {
        // A read-only lookup. Success replies with the config; a missing keyspace or an
        // unauthorized node replies with a null config and CONFLICT or UNAUTHORIZED.
        String keySpaceID = req.getKeySpace();
        String reqID = req.getOpID();
        try {
            NimbusKeySpaceConfig config = replicaStorage.getKeySpaceConfig(keySpaceID);

            //Send Reply
            sendReply(new KeySpaceConfigReply(keySpaceID, CommonOperationStatus.OK, "", reqID, config), protoID);
        } catch (KeyspaceNotFoundException e) {
            sendReply(new KeySpaceConfigReply(keySpaceID, CommonOperationStatus.CONFLICT, String.format("Keyspace %s doesnt exist!", keySpaceID), reqID,null), protoID);
        }catch (UnauthorizedException e) {
            sendReply(new KeySpaceConfigReply(keySpaceID, CommonOperationStatus.UNAUTHORIZED, String.format("This node doesn't have access to %s!", keySpaceID), reqID, null), protoID);
        }
    }

    /**
     * Creates a collection inside an existing keyspace. Beyond the reply and the ReplicationUnitUp
     * and metadata messages, it also starts the tag timers that the new collection's storage tags
     * ask for.
     */
    private void uponCreateCollectionRequest(CreateCollectionRequest req, short protoID) {
        String keySpaceID = req.getKeySpace();
        String collectionID = req.getCollection();
        String reqID = req.getOpID();
        Properties props = req.getProperties();
        NimbusCollectionCreationConfig config = NimbusUtils.extractCollectionConfig(replicaStorage.getMyself(), props);
        try {
            // The collection name is checked against the same rule as keyspace names. The keyspace
            // ID itself is not checked on this path.
            if(!NimbusUtils.isValidKeySpaceAndCollectionID(collectionID)) {
                throw new InvalidIDException(collectionID, "Collection names can't have special characters!");
            }

            NimbusCollectionMetadata metadata = replicaStorage.addCollection(keySpaceID, collectionID, config);

            //Send Reply
            sendReply(new CreateCollectionReply(keySpaceID, collectionID, CommonOperationStatus.OK, "", reqID), protoID);

            //Send Notification
            triggerNotification(new ReplicationUnitUpNotification(keySpaceID, collectionID, config.getOwner(), metadata.getPropagationTags()));

            //Send Request
            sendRequest(new CollectionMetadataRequest(keySpaceID, collectionID, metadata), (short) 751);

            // This runs last, after the reply and both messages. A collection whose tags include
            // EXPIRE_ENTRIES gets its periodic ExpiredEntriesEvictionTimer here.
            setupStorageTagTimers(keySpaceID, collectionID, metadata.getTags());

        } catch (KeyspaceNotFoundException e) {
            sendReply(new CreateCollectionReply(keySpaceID, collectionID, CommonOperationStatus.CONFLICT, String.format("Keyspace %s doesn\u00b4t exist!", keySpaceID), reqID), protoID);
        } catch (CollectionAlreadyExistsException e) {
            sendReply(new CreateCollectionReply(keySpaceID, collectionID, CommonOperationStatus.CONFLICT, String.format("Collection %s already exists!", collectionID), reqID), protoID);
        } catch (InvalidIDException e) {
            sendReply(new CreateCollectionReply(keySpaceID, collectionID, CommonOperationStatus.ERROR, e.getMessage(), reqID), protoID);
        } catch (UnauthorizedException e) {
            sendReply(new CreateCollectionReply(keySpaceID, collectionID, CommonOperationStatus.UNAUTHORIZED, String.format("This node doesn't have access to %s in keySpace %s!", collectionID, keySpaceID), reqID), protoID);
        }
    }

    /**
     * Changes a collection's configuration. Unlike the keyspace variant, the metadata request goes
     * out before the ReplicasModificationNotification, and that notification also carries the
     * propagation tags.
     */
    private void uponModifyCollectionRequest(ModifyCollectionRequest req, short protoID) {
        String keySpaceID = req.getKeySpace();
        String collectionID = req.getCollection();
        String reqID = req.getOpID();
        // An unexpected config type is rejected before any storage access, with an ERROR reply
        // that carries no request ID.
        if(!(req.getConfig() instanceof ModifyNimbusCollectionConfig)) {
            sendReply(new ModifyCollectionReply(keySpaceID, collectionID, CommonOperationStatus.ERROR, String.format("Collection config parameter is invalid!", keySpaceID)), protoID);
            return;
        }

        ModifyNimbusCollectionConfig config = (ModifyNimbusCollectionConfig) req.getConfig();

        try {

            NimbusCollectionMetadata metadata = replicaStorage.modifyCollection(keySpaceID, collectionID, config);

            //Send Reply
            sendReply(new ModifyCollectionReply(keySpaceID, collectionID, CommonOperationStatus.OK, "", reqID), protoID);

            //Send Request
            sendRequest(new CollectionMetadataRequest(keySpaceID, collectionID, metadata), (short) 751);

            //Send Notification
            triggerNotification(new ReplicasModificationNotification(keySpaceID, collectionID, NimbusUtils.serializableCollectionToSet(metadata.getReplicas(), DataTypes.REPLICA), metadata.getPropagationTags()));

        } catch (KeyspaceNotFoundException e) {
            sendReply(new ModifyCollectionReply(keySpaceID, collectionID, CommonOperationStatus.CONFLICT, String.format("Keyspace %s doesnt exist!", keySpaceID), reqID), protoID);
        } catch (CollectionNotFoundException e) {
            sendReply(new ModifyCollectionReply(keySpaceID, collectionID, CommonOperationStatus.CONFLICT, String.format("Collection %s doesnt exist!", collectionID), reqID), protoID);
        } catch (InvalidIDException e) {
            sendReply(new ModifyCollectionReply(keySpaceID, collectionID, CommonOperationStatus.ERROR, e.getMessage(), reqID), protoID);
        } catch (UnauthorizedException e) {
            sendReply(new ModifyCollectionReply(keySpaceID, collectionID, CommonOperationStatus.UNAUTHORIZED, String.format("This node doesn't have access to %s in keySpace %s!", collectionID, keySpaceID), reqID), protoID);
        }
    }

    /**
     * Removes a keyspace. On success it replies OK, raises ReplicationUnitDownNotification and
     * sends the removed keyspace's metadata to protocol 751.
     */
    private void uponDeleteKeySpaceRequest(DeleteKeySpaceRequest req, short protoID) {
        String keySpaceID = req.getKeySpace();
        String reqID = req.getOpID();
        try {
            NimbusKeyspaceMetadata metadata = replicaStorage.removeKeyspace(keySpaceID);

            //Send Reply
            sendReply(new DeleteKeySpaceReply(req.getKeySpace(), CommonOperationStatus.OK, "", reqID), protoID);

            //Send Notification
            triggerNotification(new ReplicationUnitDownNotification(keySpaceID));

            //Send Request
            sendRequest(new KeySpaceMetadataRequest(keySpaceID, metadata), (short) 751);

        } catch (KeyspaceNotFoundException e) {
            // A keyspace that is missing gets status ERROR here, whereas deleting a collection in
            // a missing keyspace gets CONFLICT.
            sendReply(new DeleteKeySpaceReply(keySpaceID, CommonOperationStatus.ERROR, String.format("Keyspace %s doesn\u00b4t exist!", keySpaceID), reqID), protoID);
        } catch (UnauthorizedException e) {
            sendReply(new DeleteKeySpaceReply(keySpaceID, CommonOperationStatus.UNAUTHORIZED, String.format("This node doesn't have access to %s!", keySpaceID), reqID), protoID);
        }
    }

    /**
     * Removes one collection. On success it replies OK, raises ReplicationUnitDownNotification for
     * that collection and sends the collection's metadata to protocol 751.
     */
    private void uponDeleteCollectionRequest(DeleteCollectionRequest req, short protoID) {
        String keySpaceID = req.getKeySpace();
        String collectionID = req.getCollection();
        String reqID = req.getOpID();
        try {
            NimbusCollectionMetadata metadata = replicaStorage.removeCollection(keySpaceID, collectionID);

            //Send Reply
            sendReply(new DeleteCollectionReply(keySpaceID, collectionID, CommonOperationStatus.OK, "", reqID), protoID);

            //Send Notification
            triggerNotification(new ReplicationUnitDownNotification(keySpaceID, collectionID));

            //Send Request
            sendRequest(new CollectionMetadataRequest(keySpaceID, collectionID, metadata), (short) 751);

        } catch (KeyspaceNotFoundException e) {
            sendReply(new DeleteCollectionReply(keySpaceID, collectionID, CommonOperationStatus.CONFLICT, String.format("Keyspace %s doesn\u00b4t exist!", keySpaceID), reqID), protoID);
        }catch (CollectionNotFoundException e) {
            sendReply(new DeleteCollectionReply(keySpaceID, collectionID, CommonOperationStatus.CONFLICT, String.format("Collection %s doesnt exist!", collectionID), reqID), protoID);
        } catch (UnauthorizedException e) {
            sendReply(new DeleteCollectionReply(keySpaceID, collectionID, CommonOperationStatus.UNAUTHORIZED, String.format("This node doesn't have access to %s in keySpace %s!", collectionID, keySpaceID), reqID), protoID);
        }
    }

    /**
     * A read-only lookup of a collection's config. Each failure replies with a null config, and
     * the UNAUTHORIZED message names the keyspace, not the collection.
     */
    private void uponGetCollectionConfigRequest(CollectionConfigRequest req, short protoID) {
        String keySpaceID = req.getKeySpace();
        String collectionID = req.getCollection();
        String reqID = req.getOpID();
        try {
            NimbusCollectionConfig config = replicaStorage.getCollectionConfig(keySpaceID, collectionID);

            //Send Reply
            sendReply(new CollectionConfigReply(keySpaceID, collectionID, CommonOperationStatus.OK, "", reqID, config), protoID);
        } catch (KeyspaceNotFoundException e) {
            sendReply(new CollectionConfigReply(keySpaceID, collectionID, CommonOperationStatus.CONFLICT, String.format("Keyspace %s doesnt exist!", keySpaceID), reqID, null), protoID);
        }catch (CollectionNotFoundException e) {
            sendReply(new CollectionConfigReply(keySpaceID, collectionID, CommonOperationStatus.CONFLICT, String.format("Collection %s doesnt exist!", collectionID), reqID, null), protoID);
        }catch (UnauthorizedException e) {
            sendReply(new CollectionConfigReply(keySpaceID, collectionID, CommonOperationStatus.UNAUTHORIZED, String.format("This node doesn't have access to %s!", keySpaceID), reqID, null), protoID);
        }
    }


    /* -------------------------------------- CRUD Operations ---------------------------------------- */


    private void uponExecuteRequest(ExecuteRequest req, short protoID) {
        // Dispatches a client CRUD request by operation type. UPSERT and UPDATE share one path,
        // and so do DELETE and DELETE_OBJECT.
        CommonOperation op = req.getOperation();

        // Any operation type not listed, such as keyspace or collection types, matches no case and
        // gets no reply.
        switch (op.getOperationType()) {
            case CREATE_OBJECT:
                create(req, protoID);
                break;
            case UPSERT:
            case UPDATE:
                upsert(req, protoID);
                break;
            case READ:
                read(req, protoID);
                break;
            case DELETE:
            case DELETE_OBJECT:
                delete(req, protoID);
                break;
        }
    }

    /* -------------------------------------- HANDLERS MANAGEMENT OF CORE REPLICATION INTERFACE ---------------------------------------- */

    private void uponGetCRDTFullStateRequest(GetStateRequest req, short protoID) {
        // Parses the object ID into a NimbusID and returns the whole collection delta it names.
        // Any lookup failure is answered with the original ID and a null delta, so the requester
        // still gets an answer.
        NimbusID nimbusID = new NimbusID(req.getObjectID());
        try {
            NimbusDelta collection = replicaStorage.getCollection(nimbusID.getKeySpaceID(), nimbusID.getCollectionID());
            GetCollectionReply reply = new GetCollectionReply(nimbusID.toString(), collection);
            // The reply goes to protocol 760, not to protoID, so only that protocol receives
            // full-state answers.
            sendReply(reply, (short) 760);
        } catch (KeyspaceNotFoundException | CollectionNotFoundException | CRDTNotFoundException e) {
            GetCollectionReply reply = new GetCollectionReply(req.getObjectID(), null);
            sendReply(reply, (short) 760);
        }
    }

    /**
     * Runs an operation that another node forwarded here. Each case casts the operation to the
     * subtype its remote handler expects, so a mismatched subtype throws ClassCastException.
     */
    private void uponRemoteOperationDeliverRequest(ExecuteOperationRequest req, short protoID) {
        NimbusID nimbusID = req.getNimbusID();
        CommonOperation op = req.getOperation();

        switch (op.getOperationType()) {
            case CREATE_OBJECT:
                remoteCreate(nimbusID, (ReplicatedCreateStructOperation) op);
                break;
            case UPSERT:
            case UPDATE:
                remoteUpWrite(nimbusID, (ReplicatedOperation) op);
                break;
            case READ:
                remoteRead(nimbusID, (ReplicatedOperation) op);
                break;
            case DELETE:
            case DELETE_OBJECT:
                remoteDelete(nimbusID, (ReplicatedDelStructOperation) op);
                break;
        }
    }

    /**
     * Returns either every collection of a keyspace or a single collection, depending on what the
     * NimbusID names. The two checks are independent, so an ID for which both are true gets two
     * replies.
     */
    private void uponGetReplicationUnitRequest(GetReplicationUnitRequest req, short protoID) {
        NimbusID nimbusID = req.getNimbusID();
        try {
            if(nimbusID.isKeySpaceID()) {
                Map<String, NimbusDelta> collections = replicaStorage.getCollections(nimbusID.getKeySpaceID());
                GetReplicationUnitReply reply = new GetReplicationUnitReply(nimbusID, collections);
                sendReply(reply, (short) 760);
            }

            if(nimbusID.isCollectionID()) {
                NimbusDelta collection = replicaStorage.getCollection(nimbusID.getKeySpaceID(), nimbusID.getCollectionID());
                GetReplicationUnitReply reply = new GetReplicationUnitReply(nimbusID, nimbusID.getCollectionID(), collection);
                sendReply(reply, (short) 760);
            }
        } catch (CollectionNotFoundException e) {
            e.printStackTrace();
        }
    }


    /* -------------------------------------- HANDLERS MANAGEMENT OF METADATA INTERFACE ---------------------------------------- */

    private void uponAntiEntropyMetadataRequest(AntiEntropyMetadataRequest request, short protoID) {
        // Answers an anti-entropy probe with this node's metadata root hash and the set of
        // information units it knows. The peer compares both against its own to decide what to
        // repair.
        byte[] root = replicaStorage.getMetadataHash();
        Set<NimbusID> informationUnits = replicaStorage.getInformationUnits();
        AntiEntropyMetadataReply reply = new AntiEntropyMetadataReply(root, informationUnits);
        sendReply(reply, protoID);
    }


    /* -------------------------------------- HANDLERS MANAGEMENT OF CRDT REPLICATION INTERFACE ---------------------------------------- */

    /* ------------------------------------------ REPLIES ------------------------------------------- */

    private void uponRemoteOperationReply(RemoteOperationReply reply, short protoID) {
        // Completes a client request that was forwarded to a remote node. It looks up the parked
        // request by object ID, replies on its behalf through innerRequest or innerRead, may cache
        // a read result, and cancels the retry timer.
        NimbusID nimbusID = reply.getNimbusID();
        String pureID = nimbusID.getPureID();
        DeltaCausalCRDT crdt = reply.getCRDT();
        CommonOperationStatus status = reply.getStatus();
        String message = reply.getMessage();

        // Removal happens before any reply is built. A second reply for the same object finds
        // nothing, returns at the next line, and so cannot answer the client twice.
        NimbusPendingRequest pendingRequest = pendingRequests.removePendingRequest(reply.getNimbusID());
        if(pendingRequest == null) return;
        ExecuteRequest request = pendingRequest.getRequest();
        short replyProtoID = pendingRequest.getProtoID();

        // The branch is chosen from the original client operation, not from the reply. UPSERT is
        // reported to the client as UPDATE, and DELETE_OBJECT as DELETE.
        switch (pendingRequest.getRequest().getOperation().getOperationType()) {
            case CREATE_OBJECT:
                innerRequest(pendingRequest.getRequest(), CommonOperationType.CREATE_OBJECT, status, pureID, message, replyProtoID);
                break;
            case UPSERT:
            case UPDATE:
                innerRequest(pendingRequest.getRequest(), CommonOperationType.UPDATE, status, pureID, message, replyProtoID);
                break;
            case READ:
                innerRead(request, status, pureID, crdt, message, replyProtoID);

                // Only reads parked with the cacheable flag cache the result, which are the
                // CACHE_REMOTE_READ requests. A null CRDT, which comes with an error status, is
                // never cached.
                if(pendingRequest.isCacheable() && crdt != null) {
                    replicaStorage.putInCache(nimbusID, crdt);
                }
                break;
            case DELETE:
            case DELETE_OBJECT:
                innerRequest(pendingRequest.getRequest(), CommonOperationType.DELETE, status, pureID, message, replyProtoID);
                break;
        }

        // This is the timer ID stored when the request was first parked. It keeps the retry timer
        // from resending an operation that has already been answered.
        cancelTimer(pendingRequest.getTimerID());
    }

    private void uponRemoteStateReply(RemoteStateReply reply, short protoID) {
        // Applies a state transfer fetched for a collection or a whole keyspace. Each collection
        // is merged into storage, its data and metadata changes are notified, and requests queued
        // behind it are released.
        logger.debug("RECEIVED uponRemoteStateReply: {}", reply.getNimbusID());
        NimbusID nimbusID = reply.getNimbusID();
        String keySpaceID = nimbusID.getFullKeySpaceID();
        Map<String, NimbusDelta> collections = reply.getCollections();

        // The entry is only looked up here, not removed. It is removed per collection in
        // finalizePendingReplicationOperation, and for a keyspace unit once all its collections
        // are merged. If nothing is pending, the reply is duplicate or
        // late and is ignored, so it cannot overwrite state twice.
        NimbusPendingReplication pendingReplication = pendingReplications.getPendingReplication(nimbusID);
        if(pendingReplication == null) return;

        // For a keyspace transfer, the keyspace is registered before its collections are added, so
        // addReplicatedCollection finds a parent keyspace to insert into.
        if(nimbusID.isKeySpaceID()) replicaStorage.addReplicatedKeySpace(keySpaceID);

        //This iteration corresponds to all collections that were present in the outer state transfer
        for(Map.Entry<String, NimbusDelta> pair: collections.entrySet()) {
            String collectionID = pair.getKey();
            NimbusDelta collection = pair.getValue();

            // Returns the data changes, which become per-object notifications, and the
            // information-unit changes, which may start further state requests through
            // triggerMetadataMergeChanges.
            NimbusChanges<NimbusID, Object> changes = replicaStorage.addReplicatedCollection(keySpaceID, collectionID, collection);

            triggerMergeDataChanges(changes.getDataChanges());
            triggerMetadataMergeChanges(changes.getInformationUnitChanges());
            // This must follow the merge: queued requests run through create, upsert, read or
            // delete, which then see the new collection state. Because the pending entry is
            // removed first, they do not re-queue themselves.
            finalizePendingReplicationOperation(keySpaceID, collectionID);
        }

        // A keyspace-level entry is cleared only after every collection in the reply has been
        // processed, and its retry timer is cancelled with it.
        if(nimbusID.isKeySpaceID()) {
            NimbusPendingReplication keySpaceReplication = pendingReplications.removePendingReplication(nimbusID);
            if(keySpaceReplication != null) cancelTimer(keySpaceReplication.getTimerID());
        }
    }

    /* ------------------------------------------ Metadata Notification Handlers ------------------------------------------- */

    private void uponIUMetadataNotification(IUMetadataNotification notification, short protoID) {
        // Merges one information unit's metadata, for a keyspace or a collection as the
        // notification flags it, and passes the resulting changes on. Those changes may start
        // replication of the unit on this node.
        logger.debug("RECEIVED IUMetadataNotification: {}", notification.getMetadata().getOwner());
        NimbusInformationUnitChanges changes = null;

        if(notification.isKeyspace()) {
            // The cast depends on isKeyspace() matching the concrete metadata type; a mismatch
            // throws ClassCastException.
            changes = replicaStorage.mergeKeyspaceMetadata((NimbusKeyspaceMetadata) notification.getMetadata());
        } else {
            changes = replicaStorage.mergeCollectionMetadata((NimbusCollectionMetadata) notification.getMetadata());
        }

        triggerMetadataMergeChanges(changes);
    }

    private void uponAntiEntropyMetadataNotification(AntiEntropyMetadataNotification notification, short protoID) {
        // Compares a peer's metadata root with the local one. Matching roots end the exchange;
        // otherwise it asks for missing units or, if none are missing, sends the full local root
        // so the peer can find divergent units.
        boolean equal = replicaStorage.equalRootHash(notification.getRoot());
        if(equal) return;
        byte[] root = replicaStorage.getMetadataHash();
        Set<GenericMetadataState> iuMissing = replicaStorage.getMissingInformationUnits(notification.getInformationUnits());
        ProtoRequest request = null;
        // Storage may return null instead of a set; that case sends nothing, which ends this
        // anti-entropy round.
        if(iuMissing == null) return;

        // Example: the peer lists units {A, B} and this node has A, B and C, but their roots
        // differ. The missing set is then empty, so the root tree is sent for a finer comparison.
        // If the peer lacks C, C is sent as missing.
        if(iuMissing.isEmpty()) {
            MerkleNode metadataRoot = replicaStorage.metadataRoot();
            // The notification's MID is copied into each outgoing request, which ties the answer
            // to the exchange that started it.
            request = new MetadataRootRequest(metadataRoot, notification.getMID());
        } else {
            request = new MissingIUMetadataRequest(root, iuMissing, notification.getMID());
        }

        // The request goes back to the protocol that raised the notification, because protoID here
        // is the notifier's ID.
        sendRequest(request, protoID);
    }

    private void uponMissingUINotification(MissingUINotification notification, short protoID) {
        // Merges units a peer reported missing here and checks the result against the peer's root
        // hash. Null means the roots still differ after the merge.
        Set<NimbusInformationUnitChanges> mergedAndEqual = replicaStorage.mergeMissingUIs(notification.getMissingUIs(), notification.getRootHash());

        // The roots still differ, so the full local Merkle root is sent to find the other
        // divergent units. Otherwise the merged units' changes are handled normally.
        if(mergedAndEqual == null) {
            MerkleNode metadataRoot = replicaStorage.metadataRoot();
            MetadataRootRequest request = new MetadataRootRequest(metadataRoot, notification.getMID());
            sendRequest(request, protoID);
        } else {
            triggerMetadataMergeChanges(mergedAndEqual);
        }
    }

    private void uponMetadataRootNotification(MetadataRootNotification notification, short protoID) {
        // Walks the peer's Merkle root against local metadata to find units whose state differs.
        // An empty result needs no repair, so nothing is sent.
        Set<GenericMetadataState> divergentIUs = replicaStorage.getDivergentInformationUnits(notification.getRoot());
        if(divergentIUs.isEmpty()) return;
        DivergentUIRequest request = new DivergentUIRequest(divergentIUs, notification.getMID());
        sendRequest(request, protoID);
    }

    private void uponRepairUINotification(DivergentUINotification notification, short protoID) {
        // Merges the divergent units a peer sent back and handles each unit's changes like any
        // other metadata merge.
        Set<NimbusInformationUnitChanges> merges = replicaStorage.mergeMetadata(notification.getDivergentUIs());
        triggerMetadataMergeChanges(merges);
    }

    /* ------------------------------------------ State Reconciliation Notification Handlers ----------------------------------------- */

    private void uponDeliverStateNotification(DeliverStateNotification notification, short protoID) {
        // Merges a collection delta delivered by state reconciliation. It then reports whether
        // anything changed, and the resulting delta, through MergeNotification.
        logger.warn("RECEIVED DeliverStateNotification with objectID {}",notification.getObjectID());
        NimbusID nimbusID = new NimbusID(notification.getObjectID());

        try {
            NimbusDelta merge = notification.getNimbusCRDT();
            // The pair's key holds the per-object creations, updates and deletes, and its value
            // holds the delta after the merge.
            NimbusPair<NimbusDataChanges<NimbusID, Object>, NimbusDelta> changed = replicaStorage.mergeCollection(nimbusID.getKeySpaceID(), nimbusID.getCollectionID(), merge);

            // Client-facing data notifications are sent only when reactive updates are enabled.
            // The MergeNotification below is always sent on success.
            if(replicaConfig.hasReactiveUpdates()) {
                triggerMergeDataChanges(changed.getKey());
            }

            triggerNotification(new MergeNotification(notification.getObjectID(), changed.getKey().hasChanges(), changed.getValue()));

        } catch (KeyspaceNotFoundException | CollectionNotFoundException e) {
            e.printStackTrace();
            logger.error(e.getMessage());
        } catch (CRDTNotValidException e) {
            e.printStackTrace();
            logger.error(e.getMessage());
        }
    }

    private void uponDeliverVersionVectorNotification(DeliverVersionVectorNotification notification, short protoID) {
        // Tells reconciliation whether the given version vector contains state this node has not
        // seen for the named collection.
        logger.debug("RECEIVED DeliverVersionVectorNotification with objectID {}",notification.getObjectID());
        NimbusID nimbusID = new NimbusID(notification.getObjectID());
        try {
            boolean hasUnseenState = replicaStorage.hasUnseenState(nimbusID.getKeySpaceID(), nimbusID.getCollectionID(), notification.getVersionVector());
            triggerNotification(new VersionVectorChangesNotification(notification.getObjectID(), hasUnseenState, notification.getMid()));
        } catch (KeyspaceNotFoundException | CollectionNotFoundException e) {
            // An unknown keyspace or collection counts as unseen state (true), so the caller goes
            // ahead and sends state for it.
            triggerNotification(new VersionVectorChangesNotification(notification.getObjectID(), true, notification.getMid()));
        }
    }

    /* ------------------------------------------ TIMERS ----------------------------------------- */

    private void uponPendingRequestTimer(PendingRequestTimer timer, long timerID) {
        // Retries a forwarded client operation. A request that has already been answered was
        // removed from pendingRequests, so a stale timer finds nothing and returns.
        NimbusID nimbusID = timer.getNimbusID();
        NimbusPendingRequest pendingRequest = pendingRequests.getPendingRequest(nimbusID);
        if(pendingRequest == null) {
            //TODO improve the way this is checked
            return;
        }

        int attemps = timer.getAttempts();
        // Example: a timer carrying 3 attempts resends and schedules one carrying 4. When that one
        // fires, 4 > 3, so the client gets SERVICE_UNAVAILABLE and the entry is dropped.
        if(attemps > 3) {
            //get the info
            ExecuteRequest exReq = pendingRequest.getRequest();
            //Send Reply saying that the operation couldn't be executed
            sendReply(new ExecuteStatusReply(CommonOperationStatus.SERVICE_UNAVAILABLE, exReq.getOperation().getOperationType(), exReq.getKeySpace(), exReq.getCollection(), nimbusID.getPureID(), "Service is unavailable at the moment!", exReq.getOpID()), pendingRequest.getProtoID());
            pendingRequests.removePendingRequest(nimbusID);
            return;
        }

        // Resends the parked client operation to protocol 760 under the same object ID, so a late
        // reply still matches the pending entry.
        RemoteOperationRequest request = new RemoteOperationRequest(nimbusID, pendingRequest.getRequest().getOperation());
        sendRequest(request, (short) 760);

        // The pre-increment puts the new count in the next timer. The delay reuses the
        // pending-request timeout.
        setupTimer(new PendingRequestTimer(nimbusID, ++attemps), replicaConfig.getPendingRequestTimer());
    }

    private void uponPendingReplicationTimer(PendingReplicationTimer timer, long timerID) {
        // Re-requests a collection or keyspace state transfer while its pending entry exists. The
        // entry is removed when the state arrives, after which this handler returns without
        // resending.
        NimbusID nimbusID = timer.getNimbusID();
        NimbusPendingReplication pendingReplication = pendingReplications.getPendingReplication(timer.getNimbusID());
        if(pendingReplication == null) {
            //TODO Improve the way this is handled
            return;
        }

        RemoteStateRequest stateRequest = new RemoteStateRequest(nimbusID);
        sendRequest(stateRequest, (short) 760);

        int attemps = timer.getAttempts();
        // The attempt count is incremented and carried on, but no limit is checked on this path,
        // so retries continue until the state arrives.
        setupTimer(new PendingReplicationTimer(nimbusID, ++attemps), replicaConfig.getPendingRequestTimer());
    }

    private void uponCacheEvictionTimer(CacheEvictionTimer timer, long timerID) {
        // Fired every cacheEvictionPeriodicTimeout after the first 3000 ms; storage decides which
        // cached remote-read results to drop.
        replicaStorage.evictCacheEntries();
    }

    //TODO perform it more efficiently If possible
    private void uponExpiredEntriesEvictionTimer(ExpiredEntriesEvictionTimer timer, long timerID) {
        try {
            // The timer names one collection, so each expiring collection has its own periodic
            // timer.
            replicaStorage.evictExpiredCRDTs(timer.getKeySpaceID(), timer.getCollectionID());
        } catch (KeyspaceNotFoundException | CollectionNotFoundException e) {
            // When the collection or keyspace no longer exists, its periodic timer is cancelled so
            // it stops firing.
            cancelTimer(timerID);
        }
    }

    private void uponPropagateStateTimer(StatePropagationTimer timer, long timerID) {
        try {
            // Picks up to propagationFanout random CRDTs across collections and sends each, keyed
            // by its full NimbusID string, to protocol 760 for dissemination.
            Iterator<Map.Entry<NimbusID, NimbusCRDT>> it = replicaStorage.getRandomCollectionItems(replicaConfig.getPropagationFanout());
            while (it.hasNext()) {
                Map.Entry<NimbusID, NimbusCRDT> pair = it.next();
                NimbusID nimbusID = pair.getKey();
                NimbusCRDT crdt = pair.getValue();
                sendRequest(new PropagateCRDTRequest(nimbusID.toString(), crdt), (short) 760);
            }
        } catch (KeyspaceNotFoundException | CollectionNotFoundException e) {
            // A lookup failure is only printed. The periodic timer keeps running and tries again
            // with a new random pick next period.
            e.printStackTrace();
        }

    }

    /* ---------------------------- Local CRDT CRUD Operations: Replication Implementation -- PLEASE USE THIS SECTION TO THE REPLICATION FUNCTIONS ----------------------------- */

    private void create(ExecuteRequest req, short protoID) {
        // Handles a client create. It validates the ID and initial value, queues the request if
        // its collection is being fetched, tries a local create, and otherwise follows the write
        // policy that storage reports for this node.
        String reqID = req.getOpID();
        // The operation must be a ReplicatedCreateStructOperation, because the initial value and
        // data type are read from that subtype.
        if(!(req.getOperation() instanceof ReplicatedCreateStructOperation)) {
            sendReply(new NotSupportedReply(CommonOperationStatus.ERROR, CommonOperationType.CREATE_OBJECT, req.getKeySpace(), req.getCollection(), null, "Invalid operation format", reqID), protoID);
            return;
        }

        ReplicatedCreateStructOperation op = (ReplicatedCreateStructOperation) req.getOperation();
        String keySpaceID = req.getKeySpace();
        String collectionID = req.getCollection();
        Object initialValue = op.getInitialValue();
        String pureID = op.getObjectID();
        ReplicatedStructuresOperations.ReplicatedDataTypes dataType = op.getDataType();

        try {

            // A failed check throws inside the try, so it is answered by the InvalidIDException
            // reply below.
            if(!NimbusUtils.isValidObjectID(pureID)) {
                throw new InvalidIDException(pureID);
            }

            // A value that fails this check is answered through InvalidValueException. The cast to
            // Serializable below relies on this check.
            if(!NimbusUtils.isValueSerializable(initialValue)) {
                throw new InvalidValueException(pureID);
            }

            //Check if the collection is on pending replications
            NimbusID collectionNimbusID = new NimbusID(keySpaceID, collectionID);
            // Requests for a collection whose state is being fetched wait in the pending
            // replication. finalizePendingReplicationOperation replays them after the merge.
            if(pendingReplications.hasPendingReplication(collectionNimbusID)) {
                NimbusPendingRequest pendingRequest = new NimbusPendingRequest(req, false, protoID);
                pendingReplications.addPendingRequest(collectionNimbusID, pendingRequest);
                return;
            }

            // The full NimbusID includes the data type, so the same pure ID under a different type
            // is a different key in pendingRequests.
            NimbusID nimbusID = new NimbusID(keySpaceID, collectionID, dataType, pureID);
            NimbusCRDTResult result = replicaStorage.createCRDT(keySpaceID, collectionID, dataType, (Serializable) initialValue, pureID);

            // The node replicates this collection, so the create was applied locally. The client
            // gets OK, then the new CRDT is sent to protocol 760 to reach the other replicas.
            if(result.isReplicating()) {
                innerRequest(req, CommonOperationType.CREATE_OBJECT, pureID ,protoID);
                sendRequest(new PropagateCRDTRequest(nimbusID.toString(), result.getNimbusCRDT()), (short) 760);
                return;
            }

            // Reached only when the node does not replicate the collection. LOCAL_WRITE rejects,
            // REMOTE_WRITE forwards the single operation, and REPLICATE_WRITE fetches the whole
            // collection first.
            switch (result.getReplicationUpWritePolicy()) {
                case LOCAL_WRITE:
                    ExecuteStatusReply reply = new ExecuteStatusReply(CommonOperationStatus.ERROR, CommonOperationType.CREATE_OBJECT, req.getKeySpace(), req.getCollection(), result.getPureID(), "Operation wasn't applied! Can't create the object in this node, please change the write replication policy.");
                    sendReply(reply, protoID);
                    break;
                case REMOTE_WRITE:
                    RemoteOperationRequest request = new RemoteOperationRequest(nimbusID, op);
                    sendRequest(request, (short) 760);
                    // generateTimerID starts the first PendingRequestTimer, and its ID is stored
                    // so the matching reply can cancel it.
                    pendingRequests.putPendingRequest(nimbusID, req, protoID, generateTimerID(nimbusID, PendingRequestTimer.class));
                    break;
                case REPLICATE_WRITE:
                    NimbusPendingRequest pendingRequest = new NimbusPendingRequest(req, false, protoID);
                    // Starts the collection's state transfer with this request as the first one
                    // queued. Later requests join it through addPendingRequest at the check above.
                    pendingReplications.putPendingReplication(collectionNimbusID, pendingRequest, generateTimerID(collectionNimbusID, PendingReplicationTimer.class));
                    RemoteStateRequest stateRequest = new RemoteStateRequest(collectionNimbusID);
                    sendRequest(stateRequest, (short) 760);
                    break;
            }

        } catch (KeyspaceNotFoundException e) {
            sendReply(new ExecuteStatusReply(CommonOperationStatus.ERROR, CommonOperationType.CREATE_OBJECT, req.getKeySpace(), req.getCollection(), pureID, String.format("Keyspace %s doesn\u00b4t exist!", keySpaceID), reqID), protoID);
        } catch (CollectionNotFoundException e) {
            sendReply(new ExecuteStatusReply(CommonOperationStatus.ERROR, CommonOperationType.CREATE_OBJECT, req.getKeySpace(), req.getCollection(), pureID, String.format("Collection %s doesn't exist!", collectionID), reqID), protoID);
        } catch (CRDTAlreadyExistsException e) {
            sendReply(new ExecuteStatusReply(CommonOperationStatus.ERROR, CommonOperationType.CREATE_OBJECT, req.getKeySpace(), req.getCollection(), pureID, String.format("CRDT %s already exists!", e.getMessage()), reqID), protoID);
        } catch (InvalidIDException e) {
            sendReply(new ExecuteStatusReply(CommonOperationStatus.ERROR, CommonOperationType.CREATE_OBJECT, req.getKeySpace(), req.getCollection(), pureID, e.getMessage(), reqID), protoID);
        } catch (InvalidValueException e) {
            sendReply(new ExecuteStatusReply(CommonOperationStatus.ERROR, CommonOperationType.CREATE_OBJECT, req.getKeySpace(), req.getCollection(), pureID, e.getMessage(), reqID), protoID);
        } catch (UnauthorizedException e) {
            sendReply(new ExecuteStatusReply(CommonOperationStatus.UNAUTHORIZED, CommonOperationType.CREATE_OBJECT, keySpaceID, collectionID, pureID, String.format("This node doesn't have access to colection %s in keySpace %s!", collectionID, keySpaceID), reqID), protoID);
        }
    }

    private void upsert(ExecuteRequest req, short protoID) {
        // Handles client UPSERT and UPDATE with the same flow as create, except that the object
        // must already exist (CRDTNotFoundException) and the ID format is not checked.
        String reqID = req.getOpID();
        if(!(req.getOperation() instanceof ReplicatedOperation)) {
            sendReply(new NotSupportedReply(CommonOperationStatus.ERROR, CommonOperationType.UPDATE, req.getKeySpace(), req.getCollection(), null, "Invalid operation format", reqID), protoID);
            return;
        }

        ReplicatedOperation op = (ReplicatedOperation) req.getOperation();

        String keySpaceID = req.getKeySpace();
        String collectionID = req.getCollection();
        String pureID = op.getObjectID();

        Object value = op.getValue();
        ReplicatedStructuresOperations opType = op.getStructureOperation();

        try {
            // This check runs before the pending-replication check, so an invalid value is
            // rejected even while the collection is being fetched.
            if(!NimbusUtils.isValueSerializable(value)) {
                throw new InvalidValueException(pureID);
            }

            //Check if the collection is on pending replications
            NimbusID collectionNimbusID = new NimbusID(keySpaceID, collectionID);
            if(pendingReplications.hasPendingReplication(collectionNimbusID)) {
                NimbusPendingRequest pendingRequest = new NimbusPendingRequest(req, false, protoID);
                pendingReplications.addPendingRequest(collectionNimbusID, pendingRequest);
                return;
            }

            // The data type used in the key comes from the structure operation, so it must match
            // the type used at creation for forwarded replies to find this request.
            NimbusID nimbusID = new NimbusID(keySpaceID, collectionID, op.getStructureOperation().getDataType(), pureID);
            NimbusCRDTResult result = replicaStorage.updateCRDT(keySpaceID, collectionID, pureID, opType, value);

            // The update was applied on a local replica. The reply goes out first, then the
            // updated CRDT is sent to protocol 760.
            if(result.isReplicating()) {
                innerRequest(req, CommonOperationType.UPDATE, pureID, protoID);
                sendRequest(new PropagateCRDTRequest(nimbusID.toString(), result.getNimbusCRDT()), (short) 760);
                return;
            }

            switch (result.getReplicationUpWritePolicy()) {
                case LOCAL_WRITE:
                    ExecuteStatusReply reply = new ExecuteStatusReply(CommonOperationStatus.ERROR, CommonOperationType.UPDATE, req.getKeySpace(), req.getCollection(), pureID, "Operation wasn't applied! The object is not available in this node, please change the write replication policy.");
                    sendReply(reply, protoID);
                    break;
                case REMOTE_WRITE:
                    RemoteOperationRequest request = new RemoteOperationRequest(nimbusID, op);
                    sendRequest(request, (short) 760);
                    pendingRequests.putPendingRequest(nimbusID, req, protoID, generateTimerID(nimbusID, PendingRequestTimer.class));
                    break;
                case REPLICATE_WRITE:
                    NimbusPendingRequest pendingRequest = new NimbusPendingRequest(req, false, protoID);
                    pendingReplications.putPendingReplication(collectionNimbusID, pendingRequest, generateTimerID(collectionNimbusID, PendingReplicationTimer.class));
                    RemoteStateRequest stateRequest = new RemoteStateRequest(collectionNimbusID);
                    sendRequest(stateRequest, (short) 760);
                    break;
            }

        } catch (KeyspaceNotFoundException e) {
            sendReply(new ExecuteStatusReply(CommonOperationStatus.ERROR, CommonOperationType.UPDATE, req.getKeySpace(), req.getCollection(), pureID, String.format("Keyspace %s doesn\u00b4t exist!", keySpaceID), reqID), protoID);
        }catch (CollectionNotFoundException e) {
            sendReply(new ExecuteStatusReply(CommonOperationStatus.ERROR, CommonOperationType.UPDATE, req.getKeySpace(), req.getCollection(), pureID, String.format("Collection %s doesn't exist!", collectionID), reqID), protoID);
        } catch (CRDTNotFoundException e) {
            sendReply(new ExecuteStatusReply(CommonOperationStatus.ERROR, CommonOperationType.UPDATE, req.getKeySpace(), req.getCollection(), pureID, String.format("Object %s doesn't exist!", pureID), reqID), protoID);
        } catch (UnauthorizedException e) {
            sendReply(new ExecuteStatusReply(CommonOperationStatus.UNAUTHORIZED, CommonOperationType.UPDATE, keySpaceID, collectionID, pureID, String.format("This node doesn't have access to colection %s in keySpace %s!", collectionID, keySpaceID), reqID), protoID);
        } catch (InvalidValueException e) {
            sendReply(new ExecuteStatusReply(CommonOperationStatus.ERROR, CommonOperationType.UPDATE, req.getKeySpace(), req.getCollection(), pureID, e.getMessage(), reqID), protoID);
        }
    }


    private void read(ExecuteRequest req, short protoID) {
        // Handles a client read. It tries a local replica first, then the cache for
        // CACHE_REMOTE_READ, and then follows the read policy: reject, forward, forward and cache,
        // or fetch the collection.
        String reqID = req.getOpID();
        if(!(req.getOperation() instanceof ReplicatedOperation)) {
            // This error reply carries no request ID, unlike the ones in the catch blocks.
            sendReply(new NotSupportedReply(CommonOperationStatus.ERROR, CommonOperationType.READ, req.getKeySpace(), req.getCollection(), null, "Invalid operation format"), protoID);
            return;
        }

        ReplicatedOperation op = (ReplicatedOperation) req.getOperation();
        String keySpaceID = req.getKeySpace();
        String collectionID = req.getCollection();
        String pureID = op.getObjectID();
        Object value = op.getValue();

        try {
            // The operation value holds read arguments, which are passed to executeRead later, so
            // they must pass the same serializability check as write values.
            if(!NimbusUtils.isValueSerializable(value)) {
                throw new InvalidValueException(pureID);
            }

            //Check if the collection is on pending replications
            NimbusID collectionNimbusID = new NimbusID(keySpaceID, collectionID);
            if(pendingReplications.hasPendingReplication(collectionNimbusID)) {
                NimbusPendingRequest pendingRequest = new NimbusPendingRequest(req, false, protoID);
                pendingReplications.addPendingRequest(collectionNimbusID, pendingRequest);
                return;
            }

            NimbusID nimbusID = new NimbusID(keySpaceID, collectionID, op.getStructureOperation().getDataType(), pureID);
            NimbusCRDTResult result = replicaStorage.readCRDT(keySpaceID, collectionID, pureID);

            // A local replica answers at once from its own CRDT; no remote request or timer is
            // created.
            if(result.isReplicating()) {
                innerRead(req, pureID, result.getNimbusCRDT().getCRDT(), protoID);
                return;
            }


            // A cached copy is served only under CACHE_REMOTE_READ. On a cache miss, the same
            // policy then falls through to a forwarded read.
            if(hasCachePolicy(result)) {
                DeltaCausalCRDT cacheEntry = replicaStorage.getInCache(nimbusID);
                if(cacheEntry != null) {
                    innerRead(req, pureID, cacheEntry, protoID);
                    return;
                }
            }

            // Policies are handled in their own blocks so that each case can declare its own
            // request variable.
            switch (result.getReplicationReadPolicy()) {
                case LOCAL_READ: {
                    ExecuteStatusReply reply = new ExecuteStatusReply(CommonOperationStatus.ERROR, CommonOperationType.READ, req.getKeySpace(), req.getCollection(), pureID, "Operation wasn't applied! The object is not available in this node, please change the read replication policy.");
                    sendReply(reply, protoID);
                    break;
                }
                case REMOTE_READ: {
                    RemoteOperationRequest request = new RemoteOperationRequest(nimbusID, op);
                    sendRequest(request, (short) 760);
                    pendingRequests.putPendingRequest(nimbusID, req, protoID, generateTimerID(nimbusID, PendingRequestTimer.class));
                    break;
                }
                case CACHE_REMOTE_READ: {
                    RemoteOperationRequest request = new RemoteOperationRequest(nimbusID, op);
                    sendRequest(request, (short) 760);
                    // The true flag marks the request as cacheable, so uponRemoteOperationReply
                    // stores the returned CRDT for later reads.
                    pendingRequests.putPendingRequest(nimbusID, req, true, protoID, generateTimerID(nimbusID, PendingRequestTimer.class));
                    break;
                }
                case REPLICATE_READ: {
                    // REPLICATE_READ fetches the whole collection. The read is replayed after the
                    // merge and is then answered from the local replica.
                    NimbusPendingRequest pendingRequest = new NimbusPendingRequest(req, false, protoID);
                    pendingReplications.putPendingReplication(collectionNimbusID, pendingRequest, generateTimerID(collectionNimbusID, PendingReplicationTimer.class));
                    RemoteStateRequest stateRequest = new RemoteStateRequest(collectionNimbusID);
                    sendRequest(stateRequest, (short) 760);
                    break;
                }
            }

        } catch (KeyspaceNotFoundException e) {
            sendReply(new ExecuteStatusReply(CommonOperationStatus.ERROR, CommonOperationType.READ, req.getKeySpace(), req.getCollection(), pureID, String.format("Keyspace %s doesn\u00b4t exist!", keySpaceID), reqID), protoID);
        }catch (CollectionNotFoundException e) {
            sendReply(new ExecuteStatusReply(CommonOperationStatus.ERROR, CommonOperationType.READ, req.getKeySpace(), req.getCollection(), pureID, String.format("Collection %s doesn't exist!", collectionID), reqID), protoID);
        } catch (CRDTNotFoundException e) {
            sendReply(new ExecuteStatusReply(CommonOperationStatus.ERROR, CommonOperationType.READ, req.getKeySpace(), req.getCollection(), pureID, String.format("Object %s doesn't exist!", pureID), reqID), protoID);
        } catch (UnauthorizedException e) {
            sendReply(new ExecuteStatusReply(CommonOperationStatus.UNAUTHORIZED, CommonOperationType.READ, keySpaceID, collectionID, pureID, String.format("This node doesn't have access to colection %s in keySpace %s!", collectionID, keySpaceID), reqID), protoID);
        } catch (InvalidValueException e) {
            sendReply(new ExecuteStatusReply(CommonOperationStatus.ERROR, CommonOperationType.READ, req.getKeySpace(), req.getCollection(), pureID, e.getMessage(), reqID), protoID);
        }
    }



    private void delete(ExecuteRequest req, short protoID) {
        // Handles client DELETE and DELETE_OBJECT. The request goes straight to storage, and there
        // is no step that queues it behind a collection's pending replication.
        String reqID = req.getOpID();
        if(!(req.getOperation() instanceof ReplicatedDelStructOperation)) {
            sendReply(new ExecuteStatusReply(CommonOperationStatus.ERROR, CommonOperationType.DELETE, req.getKeySpace(), req.getCollection(), null, "Invalid operation format"), protoID);
            return;
        }

        ReplicatedDelStructOperation op = (ReplicatedDelStructOperation) req.getOperation();

        String keySpaceID = req.getKeySpace();
        String collectionID = req.getCollection();
        String pureID = op.getObjectID();

        try {
            // Storage is called before the NimbusID is built, so a missing keyspace, collection or
            // object is reported before any forwarding.
            NimbusCRDTResult result = replicaStorage.removeCRDT(keySpaceID, collectionID, pureID);
            NimbusID nimbusID = new NimbusID(keySpaceID, collectionID, op.getDataType(), pureID);
            // The delete was applied locally. The client gets OK, then the resulting CRDT is sent
            // to protocol 760 so replicas see the removal.
            if(result.isReplicating()) {
                innerRequest(req, CommonOperationType.DELETE, pureID, protoID);
                sendRequest(new PropagateCRDTRequest(nimbusID.toString(), result.getNimbusCRDT()), (short) 760);
                return;
            }

            // Only LOCAL_DELETE and REMOTE_DELETE are handled; any other delete policy leaves the
            // client without a reply.
            switch (result.getReplicationDeletePolicy()) {
                case LOCAL_DELETE:
                    ExecuteStatusReply reply = new ExecuteStatusReply(CommonOperationStatus.ERROR, CommonOperationType.DELETE, req.getKeySpace(), req.getCollection(), pureID, "Operation wasn't applied! The object is not available in this node, please change the delete replication policy.");
                    sendReply(reply, protoID);
                    break;
                case REMOTE_DELETE:
                    RemoteOperationRequest request = new RemoteOperationRequest(nimbusID, op);
                    sendRequest(request, (short) 760);
                    pendingRequests.putPendingRequest(nimbusID, req, protoID, generateTimerID(nimbusID, PendingRequestTimer.class));
                    break;
            }
        } catch (KeyspaceNotFoundException e) {
            sendReply(new ExecuteStatusReply(CommonOperationStatus.ERROR, CommonOperationType.DELETE, req.getKeySpace(), req.getCollection(), pureID, String.format("Keyspace %s doesn\u00b4t exist!", keySpaceID), reqID), protoID);
        }catch (CollectionNotFoundException e) {
            sendReply(new ExecuteStatusReply(CommonOperationStatus.ERROR, CommonOperationType.DELETE, req.getKeySpace(), req.getCollection(), pureID, String.format("Collection %s doesn't exist!", collectionID), reqID), protoID);
        } catch (CRDTNotFoundException e) {
            sendReply(new ExecuteStatusReply(CommonOperationStatus.ERROR, CommonOperationType.DELETE, req.getKeySpace(), req.getCollection(), pureID, String.format("Object %s doesn't exist!", pureID), reqID), protoID);
        } catch (UnauthorizedException e) {
            sendReply(new ExecuteStatusReply(CommonOperationStatus.UNAUTHORIZED, CommonOperationType.DELETE, keySpaceID, collectionID, pureID, String.format("This node doesn't have access to colection %s in keySpace %s!", collectionID, keySpaceID), reqID), protoID);
        }
    }

    /* ---------------------------- Inner CRDT Operations ----------------------------- */

    private void innerRead(ExecuteRequest request, CommonOperationStatus status, String pureID, DeltaCausalCRDT crdt, String message, short protoID) {
        // Answers a read from a forwarded reply. A non-OK status is passed through with the remote
        // message; otherwise the read runs on the returned CRDT and is shaped by the reply format
        // policy.
        ReplicatedOperation op = (ReplicatedOperation) request.getOperation();

        if(status != CommonOperationStatus.OK) {
            sendReply(new ExecuteStatusReply(status, CommonOperationType.READ, request.getKeySpace(), request.getCollection(), pureID, message, request.getOpID()), protoID);
            return;
        }

        // executeRead applies the structure operation, with its argument, to the CRDT. A null
        // result is treated as a failed read, not as an empty value.
        Object readResult = ExecuteGenericCRDTsHelper.executeRead(crdt, op.getStructureOperation(), op.getValue());

        if(readResult == null) {
            sendReply(new ExecuteStatusReply(CommonOperationStatus.ERROR, CommonOperationType.READ, request.getKeySpace(), request.getCollection(), pureID, "Operation wasn't applied! An error occurred while reading the value.", request.getOpID()), protoID);
            return;
        }

        // JSON and OBJECT replies carry the result as is; PAYLOAD serializes it to bytes with
        // NimbusUtils first.
        switch (replicaConfig.getReplyFormatPolicy()) {
            case JSON:
                sendReply(new ExecuteJSONReply(CommonOperationStatus.OK, CommonOperationType.READ, request.getKeySpace(), request.getCollection(), pureID, "", readResult, request.getOpID()), protoID);
                break;
            case OBJECT:
                sendReply(new ExecuteObjectReply(CommonOperationStatus.OK, CommonOperationType.READ, request.getKeySpace(), request.getCollection(), pureID,"", readResult , request.getOpID()), protoID);
                break;
            case PAYLOAD:
                sendReply(new ExecutePayloadReply(CommonOperationStatus.OK, CommonOperationType.READ, request.getKeySpace(), request.getCollection(), pureID, "", NimbusUtils.serializeToByteArray(readResult), request.getOpID()), protoID);
                break;
        }
    }

    /**
     * Answers a read from a local replica or the cache. It takes no status because the CRDT is
     * already known to be present.
     */
    private void innerRead(ExecuteRequest request, String pureID, DeltaCausalCRDT crdt, short protoID) {
        ReplicatedOperation op = (ReplicatedOperation) request.getOperation();

        Object readResult = ExecuteGenericCRDTsHelper.executeRead(crdt, op.getStructureOperation(), op.getValue());

        if(readResult == null) {
            sendReply(new ExecuteStatusReply(CommonOperationStatus.ERROR, CommonOperationType.READ, request.getKeySpace(), request.getCollection(), pureID, "Operation wasn't applied! An error occurred while reading the value.", request.getOpID()), protoID);
            return;
        }

        switch (replicaConfig.getReplyFormatPolicy()) {
            case JSON:
                sendReply(new ExecuteJSONReply(CommonOperationStatus.OK, CommonOperationType.READ, request.getKeySpace(), request.getCollection(), pureID, "", readResult, request.getOpID()), protoID);
                break;
            case OBJECT:
                sendReply(new ExecuteObjectReply(CommonOperationStatus.OK, CommonOperationType.READ, request.getKeySpace(), request.getCollection(), pureID,"", readResult , request.getOpID()), protoID);
                break;
            case PAYLOAD:
                sendReply(new ExecutePayloadReply(CommonOperationStatus.OK, CommonOperationType.READ, request.getKeySpace(), request.getCollection(), pureID, "", NimbusUtils.serializeToByteArray(readResult), request.getOpID()), protoID);
                break;
        }
    }

    /**
     * Sends OK with an empty message, for operations applied on a local replica.
     */
    private void innerRequest(ExecuteRequest request, CommonOperationType opType, String pureID, short protoID) {
        innerRequest(request, opType, CommonOperationStatus.OK, pureID, "", protoID);
    }

    /**
     * Builds the status-only reply that create, update and delete use, both locally and when a
     * forwarded reply completes; no CRDT data is included.
     */
    private void innerRequest(ExecuteRequest request, CommonOperationType opType, CommonOperationStatus status, String pureID, String message, short protoID) {
        //TODO need to send the CRDT request as well
        sendReply(new ExecuteStatusReply(status, opType, request.getKeySpace(), request.getCollection(), pureID, message, request.getOpID()), protoID);
    }

    /* ---------------------------- Remote CRDT CRUD Operations: Replication Implementation -- PLEASE USE THIS SECTION TO THE REPLICATION FUNCTIONS ----------------------------- */

    private void remoteCreate(NimbusID nimbusID, ReplicatedCreateStructOperation op) {
        // Runs a create forwarded by another node. The result is answered to protocol 760 and,
        // when the storage result holds a CRDT, also propagated.
        try {
            NimbusCRDTResult result = replicaStorage.createCRDT(nimbusID.getKeySpaceID(), nimbusID.getCollectionID(), nimbusID.getDataType(), (Serializable) op.getInitialValue(), nimbusID.getPureID());
            // A result without a CRDT sends no reply at all, so the requesting node keeps retrying
            // until its attempt limit is reached.
            if(result.containsResult()) {
                deliverAndPropageteRemoteOp(nimbusID, CommonOperationStatus.OK, result.getNimbusCRDT(), "");
            }
        } catch (KeyspaceNotFoundException e) {
            deliverOp(nimbusID, CommonOperationStatus.ERROR, null, String.format("Keyspace %s doesn\u00b4t exist!", nimbusID.getKeySpaceID()));
        } catch (CollectionNotFoundException e) {
            deliverOp(nimbusID, CommonOperationStatus.ERROR, null, String.format("Collection %s doesn't exist!", nimbusID.getCollectionID()));
        } catch (CRDTAlreadyExistsException e) {
            deliverOp(nimbusID, CommonOperationStatus.ERROR, null, String.format("CRDT %s already exists!", nimbusID.getPureID()));
        } catch (InvalidIDException e) {
            deliverOp(nimbusID, CommonOperationStatus.ERROR, null, String.format("Invalid CRDT identifier: %s!", nimbusID.getPureID()));
        } catch (InvalidValueException e) {
            deliverOp(nimbusID, CommonOperationStatus.ERROR, null, String.format("Invalid CRDT value on identifier %s",  nimbusID.getPureID()));
        } catch (UnauthorizedException e) {
            deliverOp(nimbusID, CommonOperationStatus.UNAUTHORIZED, null, String.format("This node doesn't have access to colection %s in keySpace %s!", nimbusID.getCollectionID(), nimbusID.getKeySpaceID()));
        }
    }

    /**
     * Runs a forwarded read. Only the CRDT is returned; nothing is propagated, because a read
     * changes no state.
     */
    private void remoteRead(NimbusID nimbusID, ReplicatedOperation op) {
        try {
            NimbusCRDTResult result = replicaStorage.readCRDT(nimbusID.getKeySpaceID(), nimbusID.getCollectionID(), nimbusID.getPureID());
            if(result.containsResult()) {
                deliverOp(nimbusID, CommonOperationStatus.OK, result.getNimbusCRDT().getCRDT(), "");
            }
        } catch (KeyspaceNotFoundException e) {
            deliverOp(nimbusID, CommonOperationStatus.ERROR, null, String.format("Keyspace %s doesn\u00b4t exist!", nimbusID.getKeySpaceID()));
        }catch (CollectionNotFoundException e) {
            deliverOp(nimbusID, CommonOperationStatus.ERROR, null, String.format("Collection %s doesn't exist!", nimbusID.getCollectionID()));
        } catch (CRDTNotFoundException e) {
            deliverOp(nimbusID, CommonOperationStatus.ERROR, null, String.format("CRDT %s doesnt exist!", nimbusID.getPureID()));
        } catch (UnauthorizedException e) {
            deliverOp(nimbusID, CommonOperationStatus.UNAUTHORIZED, null, String.format("This node doesn't have access to colection %s in keySpace %s!", nimbusID.getCollectionID(), nimbusID.getKeySpaceID()));
        }
    }


    /**
     * Runs a forwarded update with the structure operation and value from the original client
     * request, then answers and propagates the updated CRDT.
     */
    private void remoteUpWrite(NimbusID nimbusID, ReplicatedOperation op) {
        try {
            NimbusCRDTResult result = replicaStorage.updateCRDT(nimbusID.getKeySpaceID(), nimbusID.getCollectionID(), nimbusID.getPureID(), op.getStructureOperation(), op.getValue());
            if(result.containsResult()) {
                deliverAndPropageteRemoteOp(nimbusID, CommonOperationStatus.OK, result.getNimbusCRDT(), "");
            }
        } catch (KeyspaceNotFoundException e) {
            deliverOp(nimbusID, CommonOperationStatus.ERROR, null, String.format("Keyspace %s doesn\u00b4t exist!", nimbusID.getKeySpaceID()));
        }catch (CollectionNotFoundException e) {
            deliverOp(nimbusID, CommonOperationStatus.ERROR, null, String.format("Collection %s doesn't exist!", nimbusID.getCollectionID()));
        } catch (CRDTNotFoundException e) {
            deliverOp(nimbusID, CommonOperationStatus.ERROR, null, String.format("CRDT %s doesnt exist!", nimbusID.getPureID()));
        } catch (UnauthorizedException e) {
            deliverOp(nimbusID, CommonOperationStatus.UNAUTHORIZED, null, String.format("This node doesn't have access to colection %s in keySpace %s!", nimbusID.getCollectionID(), nimbusID.getKeySpaceID()));
        }
    }

    /**
     * Runs a forwarded delete. It uses the operation's object ID, while the error messages report
     * nimbusID's pure ID.
     */
    private void remoteDelete(NimbusID nimbusID, ReplicatedDelStructOperation op) {
        try {
            NimbusCRDTResult result = replicaStorage.removeCRDT(nimbusID.getKeySpaceID(), nimbusID.getCollectionID(), op.getObjectID());
            if(result.containsResult()) {
                deliverAndPropageteRemoteOp(nimbusID, CommonOperationStatus.OK, result.getNimbusCRDT(), "");
            }
        } catch (KeyspaceNotFoundException e) {
            deliverOp(nimbusID, CommonOperationStatus.ERROR, null, String.format("Keyspace %s doesn\u00b4t exist!", nimbusID.getKeySpaceID()));
        }catch (CollectionNotFoundException e) {
            deliverOp(nimbusID, CommonOperationStatus.ERROR, null, String.format("Collection %s doesn't exist!", nimbusID.getCollectionID()));
        } catch (CRDTNotFoundException e) {
            deliverOp(nimbusID, CommonOperationStatus.ERROR, null, String.format("CRDT %s doesnt exist!", nimbusID.getPureID()));
        } catch (UnauthorizedException e) {
            deliverOp(nimbusID, CommonOperationStatus.UNAUTHORIZED, null, String.format("This node doesn't have access to colection %s in keySpace %s!", nimbusID.getCollectionID(), nimbusID.getKeySpaceID()));
        }
    }

    /**
     * Every remote-execution answer goes to protocol 760, keyed by the same NimbusID the requester
     * used to park its pending request.
     */
    private void deliverOp(NimbusID nimbusID, CommonOperationStatus status, DeltaCausalCRDT crdt, String message) {
        sendReply(new ExecuteOperationReply(nimbusID, status, crdt, message), (short) 760);
    }

    /**
     * The answer goes out before propagation, so the requester receives its result before the
     * change is sent on to other replicas.
     */
    private void deliverAndPropageteRemoteOp(NimbusID nimbusID, CommonOperationStatus status, NimbusCRDT crdt, String message) {
        deliverOp(nimbusID, status, crdt.getCRDT(), message);
        sendRequest(new PropagateCRDTRequest(nimbusID.toString(), crdt), (short) 760);
    }

    /* ---------------------------- Pending Operations Handlers ----------------------------- */

    //TODO maybe replace the timer with a periodic timer
    private void finalizePendingReplicationOperation(String keySpaceID, String collectionID) {
        // Releases the requests that were waiting for a collection's state transfer once its
        // collection is merged. Requests are replayed in the order returned by
        // getRequestToExecute.
        NimbusID collectionNimbusID = new NimbusID(keySpaceID, collectionID);
        // The entry is removed before the replay, so hasPendingReplication is false for this
        // collection. The replayed requests then run instead of being queued again.
        NimbusPendingReplication pendingReplication = pendingReplications.removePendingReplication(collectionNimbusID);
        // If there is no entry, or the entry was not marked as replicating and executing, nothing
        // is replayed and no timer is cancelled here.
        if(pendingReplication != null && pendingReplication.isReplicatingAndExecuting()) {
            for(NimbusPendingRequest pendingRequest: pendingReplication.getRequestToExecute()) {
                ExecuteRequest request = pendingRequest.getRequest();
                short replyProtoID = pendingRequest.getProtoID();
                switch (request.getOperation().getOperationType()) {
                    case CREATE_OBJECT:
                        // The replay uses the same dispatch as uponExecuteRequest, with each
                        // request's original reply protocol, so the client gets a normal reply.
                        create(request, replyProtoID);
                        break;
                    case UPSERT:
                    case UPDATE:
                        upsert(request, replyProtoID);
                        break;
                    case READ:
                        read(request, replyProtoID);
                        break;
                    case DELETE:
                    case DELETE_OBJECT:
                        delete(request, replyProtoID);
                        break;
                }
            }
            cancelTimer(pendingReplication.getTimerID());
        }
    }

    /* ---------------------------- Triggering Notifications ----------------------------- */

    private void triggerMetadataMergeChanges(NimbusInformationUnitChanges changes) {
        // Turns one information unit's metadata change into its effects: client unit
        // notifications, expiry timers for new collections, a replica-set notification, and, when
        // this node starts replicating, a state request.
        if(changes == null) return;
        String keySpaceID = changes.getKeySpaceID();
        String collectionID = changes.getCollectionID();

        // CREATE/DROP unit notifications go to clients only when reactive updates are enabled. The
        // steps after this block run in every case.
        if(replicaConfig.hasReactiveUpdates()) {
            logger.debug("Change in metadata UI {} {} {}", keySpaceID, collectionID, changes.isStartingReplicating());
            UnitNotification notification = null;
            if(changes.isKeySpace()) {
                if(changes.createdInformationUnit()) {
                    notification = new UnitNotification(CommonOperationType.CREATE_KEYSPACE, keySpaceID, null);
                }
                // The removal is checked second, so a change flagged as both created and removed
                // produces a DROP notification.
                if(changes.removedInformationUnit()) {
                    notification = new UnitNotification(CommonOperationType.DROP_KEYSPACE, keySpaceID, null);
                }
            } else {
                if(changes.createdInformationUnit()) {
                    notification = new UnitNotification(CommonOperationType.CREATE_COLLECTION, keySpaceID, collectionID);
                }
                if(changes.removedInformationUnit()) {
                    notification = new UnitNotification(CommonOperationType.DROP_COLLECTION, keySpaceID, collectionID);
                }
            }
            if(notification != null) triggerNotification(notification);
        }

        // Only newly created collections get tag timers; keyspaces have no storage tags here.
        if(!changes.isKeySpace() && changes.createdInformationUnit()) {
            setupStorageTagTimers(keySpaceID, collectionID, changes.getStorageTags());
        }

        NimbusID nimbusID = null;
        ProtoNotification replicating = null;
        //Always update replicas
        if(changes.isKeySpace()) {
            // The replica set is announced for every change, even when the replicas did not
            // change.
            nimbusID = new NimbusID(keySpaceID);
            replicating = new ReplicasModificationNotification(keySpaceID, changes.getReplicas());
        } else {
            nimbusID = new NimbusID(keySpaceID, collectionID);
            replicating = new ReplicasModificationNotification(keySpaceID, collectionID, changes.getReplicas(), changes.getPropagationTags());
        }

        if(replicating != null) triggerNotification(replicating);

        // The pending entry is created before the state request goes out, so a fast
        // RemoteStateReply finds it and is not dropped as stray.
        if(changes.isStartingReplicating()) {
            pendingReplications.putPendingReplication(nimbusID, generateTimerID(nimbusID, PendingReplicationTimer.class));

            //Request the state of the unit this node now starts replicating
            RemoteStateRequest stateRequest = new RemoteStateRequest(nimbusID);
            sendRequest(stateRequest, (short) 760);
        }
    }

    private void triggerMetadataMergeChanges(Set<NimbusInformationUnitChanges> set) {
        // Applies each change separately; a null element is skipped by the single-change overload.
        for(NimbusInformationUnitChanges changes: set) {
            triggerMetadataMergeChanges(changes);
        }
    }

    /**
     * Sends one data notification per merged creation, update and deletion, in that order.
     * Deletions carry an empty string as their value.
     */
    private void triggerMergeDataChanges(NimbusDataChanges<NimbusID, Object> changed) {
        //Notify the merged creations, updates and deletes
        for(Map.Entry<NimbusID, Object> creation: changed.getCreations()) {
            NimbusID nimbusID = creation.getKey();
            Object value = creation.getValue();
            triggerMergeDataChangesNotification(CommonOperationType.CREATE_OBJECT, nimbusID.getKeySpaceID(), nimbusID.getCollectionID(), nimbusID.getPureID(), value);
        }

        for(Map.Entry<NimbusID, Object> update: changed.getUpdates()) {
            NimbusID nimbusID = update.getKey();
            Object value = update.getValue();
            triggerMergeDataChangesNotification(CommonOperationType.UPDATE, nimbusID.getKeySpaceID(), nimbusID.getCollectionID(), nimbusID.getPureID(), value);
        }

        for(NimbusID delete: changed.getDeletes()) {
            NimbusID nimbusID = delete;
            triggerMergeDataChangesNotification(CommonOperationType.DELETE, nimbusID.getKeySpaceID(), nimbusID.getCollectionID(), nimbusID.getPureID(), "");
        }

    }

    /**
     * Picks the notification class that matches the reply format policy, so pushed merge changes
     * use the same shape as read replies. PAYLOAD serializes the value to bytes first.
     */
    private void triggerMergeDataChangesNotification(CommonOperationType opType, String keySpaceID, String collectionID, String pureID, Object value) {
        switch (replicaConfig.getReplyFormatPolicy()) {
            case JSON:
                JSONDataNotification notification1 = new JSONDataNotification(opType, keySpaceID, collectionID, pureID, value);
                triggerNotification(notification1);

                break;
            case OBJECT:
                ObjectDataNotification notification2 = new ObjectDataNotification(opType, keySpaceID, collectionID, pureID, value);
                triggerNotification(notification2);
                break;
            case PAYLOAD:
                PayloadDataNotification notification3 = new PayloadDataNotification(opType, keySpaceID, collectionID, pureID, NimbusUtils.serializeToByteArray(value));
                triggerNotification(notification3);
                break;
        }
    }



    //TODO Add different policies, this is specially needed when nothing is available on the node that executes the operation
    private boolean hasCachePolicy(NimbusCRDTResult result) {
        // True only for CACHE_REMOTE_READ; other read policies neither read from nor write to the
        // cache.
        return result.getReplicationReadPolicy() == NimbusReplicationReadPolicies.CACHE_REMOTE_READ;
    }


    /**
     * Schedules the first retry timer for the given class and returns its Babel timer ID. Callers
     * store this ID in the pending maps to cancel it later.
     */
    private long generateTimerID(NimbusID nimbusID, Class<? extends ProtoTimer> timerClass) {
        if(timerClass.equals(PendingReplicationTimer.class)) {
            return setupTimer(new PendingReplicationTimer(nimbusID), replicaConfig.getPendingRequestTimer());
        } else if(timerClass.equals(PendingRequestTimer.class)) {
            return setupTimer(new PendingRequestTimer(nimbusID), replicaConfig.getPendingRequestTimer());
        }

        // An unrecognised timer class schedules nothing and returns -1.
        return -1L;
    }

    /* ------------------------------------------------------------ Tag Timers Configuration Methods ------------------------------------------------------------ */

    private void setupStorageTagTimers(String keySpaceID, String collectionID, Map<NimbusMetadataTags, String> storageTags) {
        // Expiry eviction for a collection follows the cache eviction schedule: a first run after
        // 3000 ms, then one every cacheEvictionPeriodicTimeout.
        if(hasExpiredEntries(storageTags)) {
            setupPeriodicTimer(new ExpiredEntriesEvictionTimer(keySpaceID, collectionID), 3000L, replicaConfig.getCacheEvictionPeriodicTimeout());
        }
    }

    private boolean hasExpiredEntries(Map<NimbusMetadataTags, String> tags) {
        // Only the presence of the EXPIRE_ENTRIES key matters; its string value is not read here.
        for(NimbusMetadataTags tag: tags.keySet()) {
            if(tag == NimbusMetadataTags.EXPIRE_ENTRIES) return true;
        }

        return false;
    }
}
