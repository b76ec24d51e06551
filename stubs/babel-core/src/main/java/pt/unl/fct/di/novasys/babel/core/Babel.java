// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.core;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import pt.unl.fct.di.novasys.babel.exceptions.ProtocolAlreadyExistsException;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.internal.BabelMessage;
import pt.unl.fct.di.novasys.babel.internal.CustomChannelEvent;
import pt.unl.fct.di.novasys.babel.internal.IPCEvent;
import pt.unl.fct.di.novasys.babel.internal.MessageFailedEvent;
import pt.unl.fct.di.novasys.babel.internal.MessageInEvent;
import pt.unl.fct.di.novasys.babel.internal.MessageSentEvent;
import pt.unl.fct.di.novasys.babel.internal.NotificationEvent;
import pt.unl.fct.di.novasys.babel.metrics.Metric;
import pt.unl.fct.di.novasys.babel.metrics.exporters.Exporter;
import pt.unl.fct.di.novasys.channel.ChannelEvent;
import pt.unl.fct.di.novasys.channel.ChannelListener;
import pt.unl.fct.di.novasys.channel.IChannel;
import pt.unl.fct.di.novasys.channel.simpleclientserver.SimpleClientChannel;
import pt.unl.fct.di.novasys.channel.tcp.TCPChannel;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The process-wide runtime: protocols by id, notification subscriptions, channels by id, the timer scheduler
 * and the metric exporters.
 */
public class Babel {

    private static final Logger logger = LogManager.getLogger(Babel.class);

    private static Babel instance;

    public static synchronized Babel getInstance() {
        if (instance == null)
            instance = new Babel();
        return instance;
    }

    private final Map<Short, GenericProtocol> protocols = new ConcurrentHashMap<>();
    private final Map<Short, Set<GenericProtocol>> subscribers = new ConcurrentHashMap<>();
    private final Map<String, ChannelInitializer<? extends IChannel<BabelMessage>>> initializers =
            new ConcurrentHashMap<>();
    private final Map<Integer, ChannelEntry> channels = new ConcurrentHashMap<>();
    private final AtomicInteger channelIds = new AtomicInteger();
    private final AtomicLong timerIds = new AtomicLong();
    private final ScheduledThreadPoolExecutor scheduler;
    private final List<Exporter> exporters = new CopyOnWriteArrayList<>();
    private volatile boolean started;

    private Babel() {
        scheduler = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "babel-timers");
            t.setDaemon(true);
            return t;
        });
        scheduler.setRemoveOnCancelPolicy(true);
        // Only the TCP and simple-client channel names are set up in advance in this stub, whereas
        // the Babel runtime also registers others, such as the simple-server channel. Here,
        // createChannel with any other name throws IllegalArgumentException unless an initializer
        // was first added through registerChannelInitializer.
        initializers.put(TCPChannel.NAME, (ser, listener, props, protoId) -> new TCPChannel<>(ser, listener, props));
        initializers.put(SimpleClientChannel.NAME,
                (ser, listener, props, protoId) -> new SimpleClientChannel<>(ser, listener, props));
    }

    /**
     * Properties of the file (defaultConfFile, or the one after "-conf"), then each "key=value" argument over them.
     * A missing default file is skipped; a missing "-conf" file is an error.
     */
    public static Properties loadConfig(String[] args, String defaultConfFile) throws IOException {
        Properties props = new Properties();
        String confFile = defaultConfFile;
        boolean explicit = false;
        List<String> pairs = new ArrayList<>();
        for (int i = 0; args != null && i < args.length; i++) {
            if ("-conf".equals(args[i]) && i + 1 < args.length) {
                confFile = args[++i];
                explicit = true;
            } else if (args[i].contains("=")) {
                pairs.add(args[i]);
            } else {
                logger.warn("Ignoring argument {} (not key=value)", args[i]);
            }
        }
        if (confFile != null) {
            Path p = Path.of(confFile);
            if (Files.isRegularFile(p)) {
                try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                    props.load(r);
                }
            } else if (explicit) {
                throw new FileNotFoundException(confFile);
            }
        }
        for (String pair : pairs) {
            int eq = pair.indexOf('=');
            props.setProperty(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        return props;
    }

    /** Registers a protocol by its id (before its init); after start() its thread starts at once. */
    public void registerProtocol(GenericProtocol p) throws ProtocolAlreadyExistsException {
        GenericProtocol old = protocols.putIfAbsent(p.getProtoId(), p);
        if (old != null)
            throw new ProtocolAlreadyExistsException("Protocol conflicts on id " + p.getProtoId() + " with "
                    + old.getProtoName());
        if (started)
            p.startEventThread();
    }

    public void registerChannelInitializer(String name,
                                           ChannelInitializer<? extends IChannel<BabelMessage>> initializer) {
        if (initializers.putIfAbsent(name, initializer) != null)
            throw new IllegalArgumentException("Channel initializer already registered: " + name);
    }

    /** Starts one event thread per registered protocol. Does not call init. */
    public void start() {
        started = true;
        for (GenericProtocol p : protocols.values())
            p.startEventThread();
    }

    public void registerExporters(Exporter... exporters) {
        this.exporters.addAll(List.of(exporters));
    }

    public void startMetrics() {
        for (Exporter e : exporters)
            e.start(this::collectMetrics);
    }

    private Map<String, List<Metric>> collectMetrics() {
        Map<String, List<Metric>> out = new LinkedHashMap<>();
        for (GenericProtocol p : protocols.values())
            out.put(p.getProtoName(), new ArrayList<>(p.registeredMetrics()));
        return out;
    }

    // ---------------------------------------------------------------- IPC and notifications

    void sendIPC(IPCEvent event) {
        GenericProtocol dest = protocols.get(event.getDestinationID());
        if (dest == null) {
            logger.error("{} to unknown protocol {} from {} dropped",
                    event.getRequest() != null ? "Request " + event.getRequest().getId()
                            : "Reply " + event.getReply().getId(), event.getDestinationID(), event.getSenderID());
            return;
        }
        dest.deliverEvent0(event);
    }

    void subscribeNotification(short id, GenericProtocol p) {
        subscribers.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet()).add(p);
    }

    void unsubscribeNotification(short id, GenericProtocol p) {
        Set<GenericProtocol> s = subscribers.get(id);
        if (s != null)
            s.remove(p);
    }

    void triggerNotification(NotificationEvent event) {
        Set<GenericProtocol> s = subscribers.get(event.getNotification().getId());
        if (s != null)
            for (GenericProtocol p : s)
                p.deliverEvent0(event);
    }

    // ---------------------------------------------------------------- timers

    long nextTimerId() {
        return timerIds.incrementAndGet();
    }

    ScheduledFuture<?> schedule(Runnable r, long delayMs) {
        return scheduler.schedule(r, Math.max(0, delayMs), TimeUnit.MILLISECONDS);
    }

    ScheduledFuture<?> schedulePeriodic(Runnable r, long firstMs, long periodMs) {
        return scheduler.scheduleAtFixedRate(r, Math.max(0, firstMs), periodMs, TimeUnit.MILLISECONDS);
    }

    // ---------------------------------------------------------------- channels

    int createChannel(String name, Properties props, GenericProtocol creator) throws IOException {
        ChannelInitializer<? extends IChannel<BabelMessage>> init = initializers.get(name);
        if (init == null)
            throw new IllegalArgumentException("Unknown channel: " + name);
        int id = channelIds.getAndIncrement();
        ChannelEntry entry = new ChannelEntry(id);
        entry.consumers.put(creator.getProtoId(), creator);
        channels.put(id, entry);
        try {
            entry.channel = init.initialize(entry.serializer, entry, props, creator.getProtoId());
        } catch (IOException | RuntimeException e) {
            channels.remove(id);
            throw e;
        }
        return id;
    }

    void registerChannelConsumer(int channelId, GenericProtocol p) {
        ChannelEntry entry = channels.get(channelId);
        if (entry == null)
            throw new AssertionError("No channel " + channelId);
        entry.consumers.put(p.getProtoId(), p);
    }

    IChannel<BabelMessage> getChannel(int channelId) {
        ChannelEntry entry = channels.get(channelId);
        if (entry == null)
            throw new AssertionError("No channel " + channelId);
        return entry.channel;
    }

    void registerSerializer(int channelId, short msgId, ISerializer<? extends ProtoMessage> serializer) {
        ChannelEntry entry = channels.get(channelId);
        if (entry == null)
            throw new AssertionError("No channel " + channelId);
        entry.serializer.registerProtoSerializer(msgId, serializer);
    }

    /** One channel: its serializer, the protocols consuming it, and the listener routing its output to them. */
    private static final class ChannelEntry implements ChannelListener<BabelMessage> {
        final int id;
        final BabelMessageSerializer serializer = new BabelMessageSerializer(new HashMap<>());
        final Map<Short, GenericProtocol> consumers = new ConcurrentHashMap<>();
        volatile IChannel<BabelMessage> channel;

        ChannelEntry(int id) {
            this.id = id;
        }

        @Override
        public void deliverMessage(BabelMessage msg, Host from) {
            GenericProtocol p = consumers.get(msg.getDestProto());
            if (p == null)
                logger.warn("Channel {}: message {} from {} for protocol {} not on this channel, dropped", id,
                        msg.getMessage().getId(), from, msg.getDestProto());
            else
                p.deliverEvent0(new MessageInEvent(msg, from, id));
        }

        @Override
        public void messageSent(BabelMessage msg, Host to) {
            GenericProtocol p = consumers.get(msg.getSourceProto());
            if (p != null)
                p.deliverEvent0(new MessageSentEvent(msg, to, id));
        }

        @Override
        public void messageFailed(BabelMessage msg, Host to, Throwable cause) {
            GenericProtocol p = consumers.get(msg.getSourceProto());
            if (p != null)
                p.deliverEvent0(new MessageFailedEvent(msg, to, cause, id));
        }

        @Override
        public void deliverEvent(ChannelEvent evt) {
            for (GenericProtocol p : consumers.values())
                p.deliverEvent0(new CustomChannelEvent(evt, id));
        }
    }
}
