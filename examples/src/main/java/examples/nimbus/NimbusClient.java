/*
 * Parses text commands into storage requests, sends each one to the Nimbus protocol and blocks
 * until its reply is printed or a timeout passes. run executes the command-line list and then
 * standard input on the caller's thread, while uponReply runs on the protocol's thread; the two
 * meet through a semaphore and the late counter. parse turns words into request objects using the
 * options, peers, value and argument helpers, and format renders read results as sorted plain
 * text. init must register the reply handlers before run sends anything.
 */
package examples.nimbus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaAWORSet;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaCausalCounter;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaEWFlag;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations.DeltaMVRegister;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.IntegerType;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.StringType;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.babel.protocols.storage.datatypes.ReplicatedStructuresOperations;
import pt.unl.fct.di.novasys.babel.protocols.storage.datatypes.ReplicatedStructuresOperations.ReplicatedDataTypes;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.ReplicatedCreateStructOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.ReplicatedDelStructOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.ReplicatedOperation;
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
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.common.CommonExecuteReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.common.CommonReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.CollectionConfigRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.CreateCollectionRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.CreateKeySpaceRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.DeleteCollectionRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.DeleteKeySpaceRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.ExecuteRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.KeySpaceConfigRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.ModifyCollectionRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.ModifyKeySpaceRequest;
import pt.unl.fct.di.novasys.nimbus.utils.ExecuteGenericCRDTsHelper;
import pt.unl.fct.di.novasys.nimbus.utils.crdts.CRDTPair;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusConstants;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusAccessPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusMetadataMergePolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationAccessPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationDeletePolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationReadPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationUpWritePolicies;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.ModifyNimbusCollectionConfig;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.ModifyNimbusKeySpaceConfig;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.NimbusCollectionConfig;
import pt.unl.fct.di.novasys.nimbus.utils.structures.reconfiguration.NimbusKeySpaceConfig;

/**
 * Sends storage requests 601-613 to Nimbus (750), one at a time, and prints each reply as a line
 * starting with REPLY. Requests (one per line or argument, words separated by spaces):
 *
 * <pre>
 * createks KS [access=ALL|AUTHORIZED|OWNER] [replication=AUTHORIZED|OWNER]
 * createcoll KS C [read=LOCAL_READ|REMOTE_READ|CACHE_REMOTE_READ|REPLICATE_READ] [write=LOCAL_WRITE|REMOTE_WRITE|REPLICATE_WRITE]
 *            [delete=LOCAL_DELETE|REMOTE_DELETE] [access=..] [replication=..] [merge=LWW|..] [expire=MS] [maxEntries=N] [stale=MS]
 * modks KS [addReplicas=H:P,..] [removeReplicas=..] [addAuth=..] [revokeAuth=..]
 * modcoll KS C [read=..] [write=..] [delete=..] [addReplicas=H:P,..] [removeReplicas=..] [addAuth=..] [revokeAuth=..]
 * ksconfig KS | collconfig KS C | delks KS | delcoll KS C
 * create KS C COUNTER|SET|REGISTER|FLAG|MAP ID [VALUE]
 * update KS C ID OPERATION [VALUE]     e.g. COUNTER_INC 5, SET_ADD x, REGISTER_ASSIGN x, FLAG_ENABLE, MAP_PUT key:COUNTER
 * read KS C ID OPERATION [VALUE]       e.g. COUNTER_GET, SET_ITERATOR, SET_LOOKUP x, REGISTER_GET, FLAG_GET, MAP_ITERATOR
 * delete KS C COUNTER|SET|REGISTER|FLAG|MAP ID
 * sleep MS
 * </pre>
 *
 * Values that are whole numbers are sent as IntegerType, others as StringType; a map entry is
 * key:TYPE.
 */
public class NimbusClient extends GenericProtocol {

    public static final String PROTOCOL_NAME = "NimbusClient";
    public static final short PROTOCOL_ID = 780;

    /**
     * Lists every reply type this client accepts; each is routed to uponReply. A reply whose id is
     * missing here would not be printed, and its command would wait out the timeout.
     */
    private static final short[] REPLY_IDS = { CreateKeySpaceReply.REPLY_ID, CreateCollectionReply.REPLY_ID,
            DeleteKeySpaceReply.REPLY_ID, DeleteCollectionReply.REPLY_ID, NotSupportedReply.REPLY_ID,
            ExecuteStatusReply.REPLY_ID, ExecuteJSONReply.REPLY_ID, ExecutePayloadReply.REPLY_ID,
            ExecuteObjectReply.REPLY_ID, KeySpaceConfigReply.REPLY_ID, CollectionConfigReply.REPLY_ID,
            ModifyKeySpaceReply.REPLY_ID, ModifyCollectionReply.REPLY_ID };

    /**
     * Replica identity of this node, used as the owner of the CRDTs built for MAP_PUT arguments.
     */
    private final ReplicaID myself;
    private final List<String> commands;
    private final long replyTimeout;
    /**
     * Starts with no permits; uponReply releases one for each reply that a command is waiting for.
     */
    private final Semaphore replies = new Semaphore(0);
    private int late; // replies still owed to timed-out requests, guarded by replies

    public NimbusClient(Peer myself, List<String> commands, long replyTimeout) {
        super(PROTOCOL_NAME, PROTOCOL_ID);
        this.myself = new ReplicaID(myself);
        this.commands = commands;
        this.replyTimeout = replyTimeout;
    }

    @Override
    public void init(Properties props) throws HandlerRegistrationException {
        // All thirteen ids share one handler, which decides what to print from the reply's runtime
        // type.
        for (short id : REPLY_IDS)
            registerReplyHandler(id, this::uponReply);
    }

    /**
     * Runs the command-line requests, then the lines typed on standard input until it closes.
     */
    public void run() throws IOException, InterruptedException {
        // Commands run strictly in order, and each waits for its reply or timeout before the next
        // one starts.
        for (String command : commands)
            execute(command);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // Reading stops at end of file on standard input; if input is already closed, only the
        // command-line requests run.
        while ((line = in.readLine()) != null)
            execute(line);
    }

    /**
     * Blocks the calling thread for up to replyTimeout ms per request, so it runs on the thread
     * that calls run.
     */
    private void execute(String line) throws InterruptedException {
        // Splits on runs of whitespace after trimming. A blank line gives one empty word and is
        // skipped, as is any line whose first word starts with #.
        String[] w = line.trim().split("\\s+");
        if (w.length == 0 || w[0].isEmpty() || w[0].startsWith("#"))
            return;
        ProtoRequest request;
        try {
            // sleep pauses only this thread. A missing or non-numeric duration throws and is
            // reported as a bad request.
            if (w[0].equals("sleep")) {
                Thread.sleep(Long.parseLong(w[1]));
                return;
            }
            // Unknown commands, missing words and unknown enum names all surface as a
            // RuntimeException and print one ERROR line; nothing is sent for them.
            request = parse(w);
        } catch (RuntimeException e) {
            System.out.println("ERROR bad request '" + line.trim() + "': " + e);
            return;
        }
        // Clears any permit from a reply that no command was waiting for, so the wait below can
        // only be satisfied by a reply released after this point.
        replies.drainPermits();
        sendRequest(request, NimbusConstants.NIMBUS_PROTO_ID);
        // When the timed wait fails, the second tryAcquire under the lock catches a reply that
        // landed just after the timeout. Only if none did is the request counted as late, so its
        // eventual reply is printed without leaving a permit for a later command. For example, a
        // timeout followed by a late reply takes late from 1 back to 0, with no permit left over.
        if (!replies.tryAcquire(replyTimeout, TimeUnit.MILLISECONDS)) {
            synchronized (replies) {
                if (!replies.tryAcquire()) {
                    late++;
                    System.out.println("TIMEOUT " + line.trim());
                }
            }
        }
    }

    private ProtoRequest parse(String[] w) {
        // Any word of the form name=value, anywhere on the line, becomes an option; positional
        // arguments are still read by index from w.
        Map<String, String> opts = options(w);
        switch (w[0]) {
            case "createks": {
                Properties p = new Properties();
                // Enum options are converted with valueOf, so a misspelled policy name throws
                // IllegalArgumentException and becomes an ERROR line. Absent options leave the
                // property unset.
                if (opts.containsKey("access")) p.put("accessPolicy", NimbusAccessPolicies.valueOf(opts.get("access")));
                if (opts.containsKey("replication")) p.put("replicationPolicy", NimbusReplicationAccessPolicies.valueOf(opts.get("replication")));
                return new CreateKeySpaceRequest(w[1], p);
            }
            case "createcoll": {
                Properties p = new Properties();
                if (opts.containsKey("read")) p.put("readPolicy", NimbusReplicationReadPolicies.valueOf(opts.get("read")));
                if (opts.containsKey("write")) p.put("upwritePolicy", NimbusReplicationUpWritePolicies.valueOf(opts.get("write")));
                if (opts.containsKey("delete")) p.put("deletePolicy", NimbusReplicationDeletePolicies.valueOf(opts.get("delete")));
                if (opts.containsKey("access")) p.put("accessPolicy", NimbusAccessPolicies.valueOf(opts.get("access")));
                if (opts.containsKey("replication")) p.put("replicationPolicy", NimbusReplicationAccessPolicies.valueOf(opts.get("replication")));
                if (opts.containsKey("merge")) p.put("mergePolicy", NimbusMetadataMergePolicies.valueOf(opts.get("merge")));
                // Expiry, size and staleness limits are passed on as strings, without being parsed
                // here.
                if (opts.containsKey("expire")) p.put("expireEntries", opts.get("expire"));
                if (opts.containsKey("maxEntries")) p.put("maxEntries", opts.get("maxEntries"));
                if (opts.containsKey("stale")) p.put("staleEntries", opts.get("stale"));
                return new CreateCollectionRequest(w[1], w[2], p, "createcoll");
            }
            case "modks":
                // Peer lists that are not given become empty sets through peers(null).
                return new ModifyKeySpaceRequest(w[1], new ModifyNimbusKeySpaceConfig(w[1], peers(opts.get("addAuth")),
                        peers(opts.get("revokeAuth")), peers(opts.get("addReplicas")), peers(opts.get("removeReplicas"))), "modks");
            case "modcoll":
                // Read, write and delete policies that are not given are passed as null.
                return new ModifyCollectionRequest(w[1], w[2], new ModifyNimbusCollectionConfig(w[1], w[2],
                        peers(opts.get("addAuth")), peers(opts.get("revokeAuth")), peers(opts.get("addReplicas")),
                        peers(opts.get("removeReplicas")),
                        opts.containsKey("read") ? NimbusReplicationReadPolicies.valueOf(opts.get("read")) : null,
                        opts.containsKey("write") ? NimbusReplicationUpWritePolicies.valueOf(opts.get("write")) : null,
                        opts.containsKey("delete") ? NimbusReplicationDeletePolicies.valueOf(opts.get("delete")) : null), "modcoll");
            case "ksconfig":
                return new KeySpaceConfigRequest(w[1], "ksconfig");
            case "collconfig":
                return new CollectionConfigRequest(w[1], w[2], "collconfig");
            case "delks":
                return new DeleteKeySpaceRequest(w[1], "delks");
            case "delcoll":
                return new DeleteCollectionRequest(w[1], w[2], "delcoll");
            case "create":
                // The positional form is KS C TYPE ID [VALUE]: w[3] is the data type, w[4] the
                // object id, and w[5], when present, the initial value. For example, create KS C
                // COUNTER c1 5 carries IntegerType 5.
                return new ExecuteRequest(w[1], w[2], new ReplicatedCreateStructOperation(CommonOperationType.CREATE_OBJECT,
                        ReplicatedDataTypes.valueOf(w[3]), w.length > 5 ? value(w[5]) : null, w[4]), "create");
            case "update": {
                // w[3] is the object id and w[4] the operation name; the optional w[5] is parsed
                // by argument according to the operation's data type.
                ReplicatedStructuresOperations op = ReplicatedStructuresOperations.valueOf(w[4]);
                return new ExecuteRequest(w[1], w[2], new ReplicatedOperation(CommonOperationType.UPDATE, w[3], op,
                        w.length > 5 ? argument(op, w[5]) : null), "update");
            }
            case "read": {
                ReplicatedStructuresOperations op = ReplicatedStructuresOperations.valueOf(w[4]);
                return new ExecuteRequest(w[1], w[2], new ReplicatedOperation(CommonOperationType.READ, w[3], op,
                        w.length > 5 ? argument(op, w[5]) : null), "read");
            }
            case "delete":
                // Same layout as create: w[3] is the type and w[4] the id, which the operation
                // takes in the reverse order.
                return new ExecuteRequest(w[1], w[2], new ReplicatedDelStructOperation(CommonOperationType.DELETE_OBJECT, w[4],
                        ReplicatedDataTypes.valueOf(w[3])), "delete");
            default:
                throw new IllegalArgumentException("unknown request " + w[0]);
        }
    }

    /**
     * Only a '=' after the first character counts, so a word starting with '=' is not an option.
     * When a name repeats, the later value overwrites the earlier one.
     */
    private static Map<String, String> options(String[] w) {
        Map<String, String> opts = new HashMap<>();
        for (String word : w) {
            int i = word.indexOf('=');
            if (i > 0)
                opts.put(word.substring(0, i), word.substring(i + 1));
        }
        return opts;
    }

    /**
     * Takes a comma-separated host:port list, and null or empty gives an empty set. Any entry
     * without a port, with a non-numeric port, or that fails to become a peer throws
     * IllegalArgumentException naming that entry.
     */
    private static Set<Peer> peers(String list) {
        Set<Peer> peers = new HashSet<>();
        if (list == null || list.isEmpty())
            return peers;
        for (String hostPort : list.split(",")) {
            String[] hp = hostPort.split(":");
            try {
                peers.add(NimbusExample.peer(hp[0], Integer.parseInt(hp[1])));
            } catch (Exception e) {
                throw new IllegalArgumentException("bad peer " + hostPort, e);
            }
        }
        return peers;
    }

    private static SerializableType value(String text) {
        // Whole numbers, optionally negative, become IntegerType, so -12 is an integer while 3.5
        // or abc become StringType. A numeral too large for an int matches the pattern but makes
        // parseInt throw NumberFormatException.
        if (text.matches("-?\\d+"))
            return new IntegerType(Integer.parseInt(text));
        return new StringType(text);
    }

    /**
     * A map entry (key:TYPE) for map operations; a value otherwise.
     */
    private Object argument(ReplicatedStructuresOperations op, String text) {
        // For non-map operations the text is a plain value. For map operations, MAP_PUT x:COUNTER
        // yields key x typed as the delta counter, paired with a new empty counter owned by this
        // replica; any other map operation gets just the key.
        if (op.getDataType() != ReplicatedDataTypes.MAP)
            return value(text);
        // Text without ':' leaves kt[1] missing and throws, which execute reports as a bad
        // request.
        String[] kt = text.split(":");
        ReplicatedDataTypes type = ReplicatedDataTypes.valueOf(kt[1]);
        // The key's type is the delta-flavour causal type for the named data type, matching the
        // Delta implementations created below.
        CRDTTypeKeyPair key = new CRDTTypeKeyPair(kt[0], CRDTsTypes.toCausalCRDTType(CRDTsTypes.FLAVOR.DELTA, type));
        if (op != ReplicatedStructuresOperations.MAP_PUT)
            return key;
        // Only these four types can be map values; MAP or any other type is rejected with an
        // error.
        DeltaCausalCRDT crdt = switch (type) {
            case COUNTER -> new DeltaCausalCounter(myself);
            case SET -> new DeltaAWORSet(myself);
            case REGISTER -> new DeltaMVRegister(myself);
            case FLAG -> new DeltaEWFlag(myself);
            default -> throw new IllegalArgumentException("map values are COUNTER, SET, REGISTER or FLAG");
        };
        return new CRDTPair(key, crdt);
    }

    private void uponReply(ProtoReply reply, short sourceProto) {
        // Builds one line by testing each reply type in turn. Several tests can match the same
        // reply, and the parts that apply are appended in this order.
        StringBuilder line = new StringBuilder("REPLY ").append(reply.getClass().getSimpleName());
        if (reply instanceof CommonReply r)
            line.append(' ').append(r.getStatus());
        if (reply instanceof CommonExecuteReply r)
            line.append(" ks=").append(r.getKeySpace()).append(" coll=").append(r.getCollection()).append(" key=").append(r.getKey());
        if (reply instanceof ExecuteObjectReply r)
            line.append(" result=").append(format(r.getResult()));
        if (reply instanceof ExecuteJSONReply r)
            line.append(" result=").append(r.getResult());
        if (reply instanceof ExecutePayloadReply r)
            line.append(" result=").append(r.getPayload() == null ? "null" : r.getPayload().length + " bytes");
        // Owner and replica count are printed only when the config is the Nimbus kind; any other
        // config leaves just the status.
        if (reply instanceof KeySpaceConfigReply r && r.getConfig() instanceof NimbusKeySpaceConfig c)
            line.append(" owner=").append(c.getOwner()).append(" replicas=").append(c.getReplicas().size());
        if (reply instanceof CollectionConfigReply r && r.getConfig() instanceof NimbusCollectionConfig c)
            line.append(" owner=").append(c.getOwner()).append(" replicas=").append(c.getReplicas().size());
        // msg= comes last and only when the message is non-empty.
        if (reply instanceof CommonReply r && r.getMessage() != null && !r.getMessage().isEmpty())
            line.append(" msg=").append(r.getMessage());
        System.out.println(line);
        // Uses the same lock as the timeout check in execute: a reply owed to a timed-out request
        // only decrements late, and any other reply releases the waiting command.
        synchronized (replies) {
            if (late > 0)
                late--;
            else
                replies.release();
        }
    }

    /**
     * Values read as plain text: collections sorted, map entries as key=value.
     */
    static String format(Object o) {
        // Recursion unwraps nested values: a map entry prints key=value, a CRDT prints its current
        // value, and collection items are formatted, deduplicated and sorted as strings. For
        // example, items b, a, b print [a,b]; removing spaces also strips spaces inside item text.
        if (o instanceof SerializableType s)
            return String.valueOf(s.getValue());
        if (o instanceof Map.Entry<?, ?> e && e.getKey() instanceof CRDTTypeKeyPair k && e.getValue() instanceof DeltaCausalCRDT c)
            return k.getKey() + "=" + format(ExecuteGenericCRDTsHelper.getValue(c));
        if (o instanceof DeltaCausalCRDT c)
            return format(ExecuteGenericCRDTsHelper.getValue(c));
        if (o instanceof Collection<?> c) {
            Set<String> items = new TreeSet<>();
            for (Object item : c)
                items.add(format(item));
            return items.toString().replace(" ", "");
        }
        return String.valueOf(o);
    }
}
