/*
 * Feeds a queue of parsed commands to the local Kademlia protocol, one at a time. A start timer
 * sends the first command, and each of the three reply handlers prints its reply and sends the
 * next, so at most one request is outstanding. When the queue is empty, next prints DONE. Keys are
 * turned into numbers with the same SHA-1 helper the node uses for its own id.
 */
package examples.kademlia;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.stream.Collectors;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.Kademlia;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.replies.FindNodeReply;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.replies.FindValueReply;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.replies.StoreReply;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.requests.FindNodeRequest;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.requests.FindValueRequest;
import pt.unl.fct.di.novasys.babel.protocols.kademlia.requests.StoreRequest;

/**
 * Small client of the local Kademlia node: after a start delay it sends the requests given on the
 * command line, one at a time (each after the previous reply), and prints every reply on stdout.
 * Requests: "store KEY VALUE", "get KEY", "node KEY". Keys are hashed with SHA-1 like node ids.
 */
public class KademliaClient extends GenericProtocol {

    public static final short PROTOCOL_ID = 4950;
    public static final String PROTOCOL_NAME = "KademliaClient";

    private final Queue<String[]> actions;
    private final long delay;

    public KademliaClient(List<String[]> actions, long delay) {
        super(PROTOCOL_NAME, PROTOCOL_ID);
        // The list is copied into a queue so next can poll commands in command-line order without
        // consuming the caller's list.
        this.actions = new ArrayDeque<>(actions);
        this.delay = delay;
    }

    @Override
    public void init(Properties props) throws HandlerRegistrationException {
        registerReplyHandler(StoreReply.REPLY_CODE, this::uponStoreReply);
        registerReplyHandler(FindValueReply.REPLY_CODE, this::uponFindValueReply);
        registerReplyHandler(FindNodeReply.REPLY_CODE, this::uponFindNodeReply);
        registerTimerHandler(StartTimer.TIMER_ID, this::uponStartTimer);
        // Handlers are registered before the timer is set up, and the first command is sent only
        // after delay ms.
        setupTimer(new StartTimer(), delay);
    }

    private void uponStartTimer(StartTimer timer, long timerId) {
        next();
    }

    /**
     * Shared by the timer and by every reply handler. If a reply never arrives, the remaining
     * commands are never sent and DONE is not printed; with no commands at all, DONE is printed as
     * soon as the timer fires.
     */
    private void next() {
        String[] action = actions.poll();
        if (action == null) {
            System.out.println("DONE");
            return;
        }
        BigInteger key = KademliaExample.sha1(action[1]);
        // action[0] is store, get or node as built by main, and anything other than store or get
        // is sent as a find-node lookup. A store sends action[2] as UTF-8 bytes under the hashed
        // action[1].
        switch (action[0]) {
            case "store" -> sendRequest(new StoreRequest(key, action[2].getBytes(StandardCharsets.UTF_8)), Kademlia.PROTOCOL_ID);
            case "get" -> sendRequest(new FindValueRequest(key), Kademlia.PROTOCOL_ID);
            default -> sendRequest(new FindNodeRequest(key), Kademlia.PROTOCOL_ID);
        }
    }

    private void uponStoreReply(StoreReply reply, short sourceProto) {
        System.out.println("STORED " + reply.getKey().toString(16) + " "
                + new String(reply.getData(), StandardCharsets.UTF_8));
        next();
    }

    private void uponFindValueReply(FindValueReply reply, short sourceProto) {
        System.out.println("VALUE " + reply.getKey().toString(16) + " "
                + reply.getData().map(d -> new String(d, StandardCharsets.UTF_8)).orElse("<none>"));
        next();
    }

    private void uponFindNodeReply(FindNodeReply reply, short sourceProto) {
        System.out.println("NODES " + reply.getKey().toString(16) + " "
                + reply.getNodes().stream().map(Object::toString).collect(Collectors.joining(" ")));
        next();
    }

    static class StartTimer extends ProtoTimer {
        static final short TIMER_ID = 4951;

        StartTimer() {
            super(TIMER_ID);
        }

        @Override
        public ProtoTimer clone() {
            return this;
        }
    }
}
