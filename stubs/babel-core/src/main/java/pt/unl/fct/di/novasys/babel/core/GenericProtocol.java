// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.core;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;
import pt.unl.fct.di.novasys.babel.handlers.ChannelEventHandler;
import pt.unl.fct.di.novasys.babel.handlers.MessageFailedHandler;
import pt.unl.fct.di.novasys.babel.handlers.MessageInHandler;
import pt.unl.fct.di.novasys.babel.handlers.MessageSentHandler;
import pt.unl.fct.di.novasys.babel.handlers.NotificationHandler;
import pt.unl.fct.di.novasys.babel.handlers.ReplyHandler;
import pt.unl.fct.di.novasys.babel.handlers.RequestHandler;
import pt.unl.fct.di.novasys.babel.handlers.TimerHandler;
import pt.unl.fct.di.novasys.babel.internal.BabelMessage;
import pt.unl.fct.di.novasys.babel.internal.CustomChannelEvent;
import pt.unl.fct.di.novasys.babel.internal.IPCEvent;
import pt.unl.fct.di.novasys.babel.internal.InternalEvent;
import pt.unl.fct.di.novasys.babel.internal.MessageFailedEvent;
import pt.unl.fct.di.novasys.babel.internal.MessageInEvent;
import pt.unl.fct.di.novasys.babel.internal.MessageSentEvent;
import pt.unl.fct.di.novasys.babel.internal.NotificationEvent;
import pt.unl.fct.di.novasys.babel.internal.TimerEvent;
import pt.unl.fct.di.novasys.babel.metrics.Metric;
import pt.unl.fct.di.novasys.channel.ChannelEvent;
import pt.unl.fct.di.novasys.channel.IChannel;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;

/**
 * A protocol: handlers registered by id, one event queue, and one thread (started by Babel.start or, after
 * that, by Babel.registerProtocol) that takes the queued events in order and calls their handlers.
 */
public abstract class GenericProtocol {

    // Looked up on first use, so a subclass's static initializer can still configure logging first.
    private static final class Log {
        static final Logger logger = LogManager.getLogger(GenericProtocol.class);
    }

    private final String protoName;
    private final short protoId;
    private final BlockingQueue<InternalEvent> queue;
    private final Babel babel;

    private final Map<Long, MessageInHandler<? extends ProtoMessage>> messageInHandlers = new ConcurrentHashMap<>();
    private final Map<Long, MessageSentHandler<? extends ProtoMessage>> messageSentHandlers = new ConcurrentHashMap<>();
    private final Map<Long, MessageFailedHandler<? extends ProtoMessage>> messageFailedHandlers = new ConcurrentHashMap<>();
    private final Map<Short, RequestHandler<? extends ProtoRequest>> requestHandlers = new ConcurrentHashMap<>();
    private final Map<Short, ReplyHandler<? extends ProtoReply>> replyHandlers = new ConcurrentHashMap<>();
    private final Map<Short, NotificationHandler<? extends ProtoNotification>> notificationHandlers = new ConcurrentHashMap<>();
    private final Map<Short, TimerHandler<? extends ProtoTimer>> timerHandlers = new ConcurrentHashMap<>();
    private final Map<Long, ChannelEventHandler<? extends ChannelEvent>> channelEventHandlers = new ConcurrentHashMap<>();

    private final Set<Integer> channels = ConcurrentHashMap.newKeySet();
    private volatile int defaultChannel = -1;

    private final Set<Long> activeTimers = ConcurrentHashMap.newKeySet();
    private final Map<Long, ScheduledFuture<?>> timerFutures = new ConcurrentHashMap<>();

    private final List<Metric> metrics = new CopyOnWriteArrayList<>();

    private Thread eventThread;

    public GenericProtocol(String protoName, short protoId) {
        this(protoName, protoId, new LinkedBlockingQueue<>());
    }

    public GenericProtocol(String protoName, short protoId, BlockingQueue<InternalEvent> policy) {
        this.protoName = protoName;
        this.protoId = protoId;
        this.queue = policy;
        this.babel = Babel.getInstance();
    }

    public abstract void init(Properties props) throws HandlerRegistrationException, IOException;

    public short getProtoId() {
        return protoId;
    }

    public String getProtoName() {
        return protoName;
    }

    private static long key(int channelId, short id) {
        return ((long) channelId << 16) | (id & 0xFFFFL);
    }

    private static <K, H> void putHandler(Map<K, H> map, K key, H handler, String what)
            throws HandlerRegistrationException {
        if (handler == null)
            throw new HandlerRegistrationException("Null " + what + " handler for " + key);
        if (map.putIfAbsent(key, handler) != null)
            throw new HandlerRegistrationException("Conflict in registering " + what + " handler for " + key);
    }

    // ---------------------------------------------------------------- handler registration

    protected final <V extends ProtoMessage> void registerMessageHandler(int channelId, short msgId,
                                                                         MessageInHandler<V> inHandler)
            throws HandlerRegistrationException {
        putHandler(messageInHandlers, key(channelId, msgId), inHandler, "message in (" + channelId + "," + msgId + ")");
    }

    protected final <V extends ProtoMessage> void registerMessageHandler(int channelId, short msgId,
                                                                         MessageInHandler<V> inHandler,
                                                                         MessageSentHandler<V> sentHandler)
            throws HandlerRegistrationException {
        registerMessageHandler(channelId, msgId, inHandler, sentHandler, null);
    }

    protected final <V extends ProtoMessage> void registerMessageHandler(int channelId, short msgId,
                                                                         MessageInHandler<V> inHandler,
                                                                         MessageFailedHandler<V> failHandler)
            throws HandlerRegistrationException {
        registerMessageHandler(channelId, msgId, inHandler, null, failHandler);
    }

    protected final <V extends ProtoMessage> void registerMessageHandler(int channelId, short msgId,
                                                                         MessageInHandler<V> inHandler,
                                                                         MessageSentHandler<V> sentHandler,
                                                                         MessageFailedHandler<V> failHandler)
            throws HandlerRegistrationException {
        long k = key(channelId, msgId);
        if (messageInHandlers.containsKey(k) || (sentHandler != null && messageSentHandlers.containsKey(k))
                || (failHandler != null && messageFailedHandlers.containsKey(k)))
            throw new HandlerRegistrationException("Conflict in registering message handlers for (" + channelId
                    + "," + msgId + ")");
        putHandler(messageInHandlers, k, inHandler, "message in");
        if (sentHandler != null)
            putHandler(messageSentHandlers, k, sentHandler, "message sent");
        if (failHandler != null)
            putHandler(messageFailedHandlers, k, failHandler, "message failed");
    }

    protected final <V extends ProtoRequest> void registerRequestHandler(short requestId, RequestHandler<V> handler)
            throws HandlerRegistrationException {
        putHandler(requestHandlers, requestId, handler, "request");
    }

    protected final <V extends ProtoReply> void registerReplyHandler(short replyId, ReplyHandler<V> handler)
            throws HandlerRegistrationException {
        putHandler(replyHandlers, replyId, handler, "reply");
    }

    protected final <V extends ProtoTimer> void registerTimerHandler(short timerId, TimerHandler<V> handler)
            throws HandlerRegistrationException {
        putHandler(timerHandlers, timerId, handler, "timer");
    }

    protected final <V extends ChannelEvent> void registerChannelEventHandler(int channelId, short eventId,
                                                                              ChannelEventHandler<V> handler)
            throws HandlerRegistrationException {
        putHandler(channelEventHandlers, key(channelId, eventId), handler,
                "channel event (" + channelId + "," + eventId + ")");
    }

    protected final <V extends ProtoNotification> void subscribeNotification(short notificationId,
                                                                              NotificationHandler<V> handler)
            throws HandlerRegistrationException {
        putHandler(notificationHandlers, notificationId, handler, "notification");
        babel.subscribeNotification(notificationId, this);
    }

    protected final void unsubscribeNotification(short notificationId) {
        notificationHandlers.remove(notificationId);
        babel.unsubscribeNotification(notificationId, this);
    }

    // ---------------------------------------------------------------- IPC

    protected final void sendRequest(ProtoRequest request, short destination) {
        babel.sendIPC(new IPCEvent(request, protoId, destination));
    }

    protected final void sendReply(ProtoReply reply, short destination) {
        babel.sendIPC(new IPCEvent(reply, protoId, destination));
    }

    protected final void triggerNotification(ProtoNotification notification) {
        babel.triggerNotification(new NotificationEvent(notification, protoId));
    }

    // ---------------------------------------------------------------- timers

    protected long setupTimer(ProtoTimer timer, long timeout) {
        long id = babel.nextTimerId();
        activeTimers.add(id);
        ScheduledFuture<?> f = babel.schedule(() -> deliverEvent0(new TimerEvent(timer, id, false)), timeout);
        timerFutures.put(id, f);
        if (!activeTimers.contains(id))
            timerFutures.remove(id);
        return id;
    }

    protected long setupPeriodicTimer(ProtoTimer timer, long first, long period) {
        long id = babel.nextTimerId();
        activeTimers.add(id);
        ScheduledFuture<?> f = babel.schedulePeriodic(() -> deliverEvent0(new TimerEvent(timer, id, true)),
                first, period);
        timerFutures.put(id, f);
        if (!activeTimers.contains(id)) {
            f.cancel(false);
            timerFutures.remove(id);
        }
        return id;
    }

    /** Cancels a timer; a firing already queued is dropped. Returns false for an unknown or spent id. */
    protected boolean cancelTimer(long timerId) {
        boolean active = activeTimers.remove(timerId);
        ScheduledFuture<?> f = timerFutures.remove(timerId);
        if (f != null)
            f.cancel(false);
        return active;
    }

    // ---------------------------------------------------------------- channels

    protected int createChannel(String channelName, Properties props) throws IOException {
        int id = babel.createChannel(channelName, props, this);
        channels.add(id);
        if (defaultChannel == -1)
            defaultChannel = id;
        return id;
    }

    protected final void registerSharedChannel(int channelId) {
        babel.registerChannelConsumer(channelId, this);
        channels.add(channelId);
        if (defaultChannel == -1)
            defaultChannel = channelId;
    }

    protected final void setDefaultChannel(int channelId) {
        getChannelOrThrow(channelId);
        defaultChannel = channelId;
    }

    protected final int getDefaultChannel() {
        return defaultChannel;
    }

    /** The channel with that id; throws AssertionError when this protocol neither created nor shares it. */
    protected final IChannel<BabelMessage> getChannelOrThrow(int channelId) {
        if (!channels.contains(channelId))
            throw new AssertionError("Protocol " + protoName + " has no channel " + channelId);
        return babel.getChannel(channelId);
    }

    protected final void registerMessageSerializer(int channelId, short msgId,
                                                   ISerializer<? extends ProtoMessage> serializer) {
        babel.registerSerializer(channelId, msgId, serializer);
    }

    protected final void sendMessage(ProtoMessage msg, Host destination) {
        sendMessage(defaultChannel, msg, protoId, destination, 0);
    }

    protected final void sendMessage(int channelId, ProtoMessage msg, Host destination) {
        sendMessage(channelId, msg, protoId, destination, 0);
    }

    protected final void sendMessage(ProtoMessage msg, short destProto, Host destination) {
        sendMessage(defaultChannel, msg, destProto, destination, 0);
    }

    protected final void sendMessage(int channelId, ProtoMessage msg, short destProto, Host destination) {
        sendMessage(channelId, msg, destProto, destination, 0);
    }

    protected final void sendMessage(int channelId, ProtoMessage msg, short destProto, Host destination,
                                     int connection) {
        getChannelOrThrow(channelId).sendMessage(new BabelMessage(msg, protoId, destProto), destination, connection);
    }

    protected final void openConnection(Host peer) {
        openConnection(peer, defaultChannel);
    }

    protected final void openConnection(Host peer, int channelId) {
        openConnection(peer, channelId, 0);
    }

    protected final void openConnection(Host peer, int channelId, int connection) {
        getChannelOrThrow(channelId).openConnection(peer, connection);
    }

    protected final void closeConnection(Host peer) {
        closeConnection(peer, defaultChannel);
    }

    protected final void closeConnection(Host peer, int channelId) {
        closeConnection(peer, channelId, 0);
    }

    protected final void closeConnection(Host peer, int channelId, int connection) {
        getChannelOrThrow(channelId).closeConnection(peer, connection);
    }

    // ---------------------------------------------------------------- metrics

    protected <T extends Metric> T registerMetric(T metric) {
        metrics.add(metric);
        return metric;
    }

    final List<Metric> registeredMetrics() {
        return metrics;
    }

    // ---------------------------------------------------------------- runtime side (package-private)

    final void deliverEvent0(InternalEvent event) {
        queue.add(event);
    }

    final synchronized void startEventThread() {
        if (eventThread != null)
            return;
        eventThread = new Thread(this::eventLoop, protoName + "-" + protoId);
        eventThread.start();
    }

    private void eventLoop() {
        while (true) {
            InternalEvent e;
            try {
                e = queue.take();
            } catch (InterruptedException ex) {
                Log.logger.warn("Protocol {} event thread interrupted", protoName);
                return;
            }
            try {
                dispatch(e);
            } catch (Throwable t) {
                Log.logger.error("Unhandled exception in protocol {} ({}) handling {}: {}", protoName, protoId,
                        e.getClass().getSimpleName(), t, t);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void dispatch(InternalEvent e) {
        switch (e) {
            case MessageInEvent m -> {
                ProtoMessage msg = m.getMsg().getMessage();
                MessageInHandler h = messageInHandlers.get(key(m.getChannelId(), msg.getId()));
                if (h == null)
                    Log.logger.warn("{}: no handler for message {} on channel {}", protoName, msg.getId(),
                            m.getChannelId());
                else
                    h.receive(msg, m.getFrom(), m.getMsg().getSourceProto(), m.getChannelId());
            }
            case MessageSentEvent m -> {
                ProtoMessage msg = m.getMsg().getMessage();
                MessageSentHandler h = messageSentHandlers.get(key(m.getChannelId(), msg.getId()));
                if (h != null)
                    h.onMessageSent(msg, m.getTo(), m.getMsg().getDestProto(), m.getChannelId());
            }
            case MessageFailedEvent m -> {
                ProtoMessage msg = m.getMsg().getMessage();
                MessageFailedHandler h = messageFailedHandlers.get(key(m.getChannelId(), msg.getId()));
                if (h != null)
                    h.onMessageFailed(msg, m.getTo(), m.getMsg().getDestProto(), m.getCause(), m.getChannelId());
            }
            case TimerEvent t -> {
                if (t.isPeriodic()) {
                    if (!activeTimers.contains(t.getUuid()))
                        return;
                } else {
                    if (!activeTimers.remove(t.getUuid()))
                        return;
                    timerFutures.remove(t.getUuid());
                }
                TimerHandler h = timerHandlers.get(t.getTimer().getId());
                if (h == null)
                    Log.logger.warn("{}: no handler for timer {}", protoName, t.getTimer().getId());
                else
                    h.uponTimer(t.getTimer(), t.getUuid());
            }
            case IPCEvent i -> {
                if (i.getRequest() != null) {
                    RequestHandler h = requestHandlers.get(i.getRequest().getId());
                    if (h == null)
                        Log.logger.warn("{}: no handler for request {}", protoName, i.getRequest().getId());
                    else
                        h.uponRequest(i.getRequest(), i.getSenderID());
                } else {
                    ReplyHandler h = replyHandlers.get(i.getReply().getId());
                    if (h == null)
                        Log.logger.warn("{}: no handler for reply {}", protoName, i.getReply().getId());
                    else
                        h.uponReply(i.getReply(), i.getSenderID());
                }
            }
            case NotificationEvent n -> {
                NotificationHandler h = notificationHandlers.get(n.getNotification().getId());
                if (h != null)
                    h.uponNotification(n.getNotification(), n.getEmitterID());
            }
            case CustomChannelEvent c -> {
                ChannelEventHandler h = channelEventHandlers.get(key(c.getChannelId(), c.getEvent().getId()));
                if (h != null)
                    h.handleEvent(c.getEvent(), c.getChannelId());
            }
            default -> Log.logger.warn("{}: unknown event {}", protoName, e);
        }
    }
}
