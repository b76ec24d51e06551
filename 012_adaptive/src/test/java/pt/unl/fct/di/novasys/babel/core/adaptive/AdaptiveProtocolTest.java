/*
 * Runs an adaptive protocol and a controller protocol on the shared Babel runtime and drives
 * reconfiguration end to end. The controller sends requests to the adaptive protocol's id and
 * funnels every reply and notification it gets into one blocking queue. Each test sends a request
 * and then takes the next queued event, waiting up to five seconds. Both tests use the same two
 * static protocol instances, set up once, so the field value and the setter counter carry over
 * between them.
 */
package pt.unl.fct.di.novasys.babel.core.adaptive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.babel.core.Babel;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.core.adaptive.annotations.Adaptive;
import pt.unl.fct.di.novasys.babel.core.adaptive.notifications.ReconfigurationFailed;
import pt.unl.fct.di.novasys.babel.core.adaptive.notifications.ReconfigurationSucceeded;
import pt.unl.fct.di.novasys.babel.core.adaptive.requests.GetAdaptiveFieldsReply;
import pt.unl.fct.di.novasys.babel.core.adaptive.requests.GetAdaptiveFieldsRequest;
import pt.unl.fct.di.novasys.babel.core.adaptive.requests.Reconfigure;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

/**
 * An adaptive protocol and a controller on one runtime, talking through requests, replies and
 * notifications as a reconfiguration monitor would.
 */
class AdaptiveProtocolTest {

    /**
     * These are the ids by which the runtime routes requests, replies and notifications between
     * the two protocols.
     */
    static final short ADAPTIVE_ID = 13001;
    static final short CONTROLLER_ID = 13002;

    public static class GossipLike extends AdaptiveProtocol {
        /**
         * This is the only adaptive field; its setter takes Integer, the wrapper of int, as the
         * annotation requires.
         */
        @Adaptive
        private int fanout = 4;
        /**
         * This field is not annotated, so a reconfiguration naming it must fail; it is volatile
         * because the protocol's thread writes it while the test thread reads it.
         */
        volatile int setterCalls;

        public GossipLike() throws HandlerRegistrationException {
            super("AdaptiveTestGossip", ADAPTIVE_ID);
        }

        public void setFanout(Integer fanout) {
            setterCalls++;
            this.fanout = fanout;
        }

        @Override
        public void init(Properties props) {
        }
    }

    public static class Controller extends GenericProtocol {
        /**
         * An unbounded queue shared by the handlers, which run on the controller's thread, and by
         * next(), which the test thread calls.
         */
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        public Controller() throws HandlerRegistrationException {
            super("AdaptiveTestController", CONTROLLER_ID);
            registerReplyHandler(GetAdaptiveFieldsReply.REPLY_ID, (GetAdaptiveFieldsReply r, short from) -> events.add(r));
            subscribeNotification(ReconfigurationFailed.NOTIFICATION_ID, (ReconfigurationFailed n, short from) -> events.add(n));
            subscribeNotification(ReconfigurationSucceeded.NOTIFICATION_ID, (ReconfigurationSucceeded n, short from) -> events.add(n));
        }

        void ask(ProtoRequest request) {
            sendRequest(request, ADAPTIVE_ID);
        }

        Object next() throws InterruptedException {
            Object e = events.poll(5, TimeUnit.SECONDS);
            assertNotNull(e, "no answer within 5 s");
            return e;
        }

        @Override
        public void init(Properties props) {
        }
    }

    static GossipLike gossip;
    static Controller controller;

    /**
     * Registration happens before start, and init is called directly, so the handlers are in place
     * before the runtime begins dispatching.
     */
    @BeforeAll
    static void startRuntime() throws Exception {
        gossip = new GossipLike();
        controller = new Controller();
        Babel babel = Babel.getInstance();
        babel.registerProtocol(gossip);
        babel.registerProtocol(controller);
        gossip.init(new Properties());
        controller.init(new Properties());
        babel.start();
    }

    @Test
    void reconfigureSetsAdaptiveFieldThroughItsSetterAndFieldsAreReported() throws Exception {
        controller.ask(new Reconfigure(Map.of("fanout", 7)));
        ReconfigurationSucceeded ok = assertInstanceOf(ReconfigurationSucceeded.class, controller.next());
        assertEquals("fanout", ok.getFieldName());
        // Only a lower bound is checked, because the counter lives on the shared instance.
        assertTrue(gossip.setterCalls >= 1);

        controller.ask(new GetAdaptiveFieldsRequest());
        GetAdaptiveFieldsReply reply = assertInstanceOf(GetAdaptiveFieldsReply.class, controller.next());
        // setterCalls is absent from the reply because only annotated fields are reported.
        assertEquals(Map.of("fanout", 7), reply.getFields());
    }

    @Test
    void wrongTypeOrUnknownFieldFailsAndLeavesTheFieldAlone() throws Exception {
        int calls = gossip.setterCalls;
        // 9L boxes to Long, while the setter expects Integer.
        controller.ask(new Reconfigure(Map.of("fanout", 9L)));
        ReconfigurationFailed failed = assertInstanceOf(ReconfigurationFailed.class, controller.next());
        assertEquals("fanout", failed.getFieldName());
        assertTrue(failed.getMessage().contains("Expected java.lang.Integer but got java.lang.Long"), failed.getMessage());

        controller.ask(new Reconfigure(Map.of("setterCalls", 1)));
        failed = assertInstanceOf(ReconfigurationFailed.class, controller.next());
        assertTrue(failed.getMessage().contains("not an adaptive field"), failed.getMessage());
        // Neither failed request reached the setter.
        assertEquals(calls, gossip.setterCalls);
    }
}
