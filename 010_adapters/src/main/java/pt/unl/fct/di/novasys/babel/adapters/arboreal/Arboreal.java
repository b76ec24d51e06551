/*
 * Connects to a remote storage server over one client channel and turns Babel storage requests
 * into request messages sent on it. The channel, the id counter and the maps of pending futures
 * are static, so every instance sends through the same connection. The first constructor call
 * opens the channel and blocks until the listener reports the server up or gives up reconnecting.
 * Each read or write gets a fresh id and a future keyed by it; the protocol thread waits on that
 * future while the channel listener completes it when the matching response or persistence
 * acknowledgement arrives.
 */
package pt.unl.fct.di.novasys.babel.adapters.arboreal;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import pt.unl.fct.di.novasys.babel.adapters.arboreal.messages.PersistenceMessage;
import pt.unl.fct.di.novasys.babel.adapters.arboreal.messages.ReconfigurationMessage;
import pt.unl.fct.di.novasys.babel.adapters.arboreal.messages.RequestMessage;
import pt.unl.fct.di.novasys.babel.adapters.arboreal.messages.ResponseMessage;
import pt.unl.fct.di.novasys.babel.adapters.arboreal.utils.HybridTimestamp;
import pt.unl.fct.di.novasys.babel.adapters.arboreal.utils.Operation;
import pt.unl.fct.di.novasys.babel.core.BabelMessageSerializer;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.internal.BabelMessage;
import pt.unl.fct.di.novasys.babel.protocols.storage.notifications.ServerDownNotification;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.CreateReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.ExecutePayloadReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.ExecuteStatusReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.NotSupportedReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.CreateCollectionRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.CreateKeySpaceRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.DeleteCollectionRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.DeleteKeySpaceRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.ExecuteRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.PayloadOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.common.CommonOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.channel.ChannelEvent;
import pt.unl.fct.di.novasys.channel.ChannelListener;
import pt.unl.fct.di.novasys.channel.simpleclientserver.SimpleClientChannel;
import pt.unl.fct.di.novasys.channel.simpleclientserver.events.ServerDownEvent;
import pt.unl.fct.di.novasys.channel.simpleclientserver.events.ServerFailedEvent;
import pt.unl.fct.di.novasys.channel.simpleclientserver.events.ServerUpEvent;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Requests from other protocols arrive on ids 601 to 605. Key-space and collection creation
 * succeed without contacting the server, deletes are answered as not supported, and only reads and
 * writes reach the channel.
 */
public class Arboreal extends GenericProtocol {

    private static final String PROTOCOL_NAME = "ArborealAdaptor";
    private static final short PROTOCOL_ID = 701;

    /**
     * Pending operations keyed by operation id, filled by executeOperation and drained by the
     * channel listener. A concurrent map is used because the two run on different threads.
     */
    private static final Map<Long,CompletableFuture<ResponseMessage>> responseCallbacks = new ConcurrentHashMap<>();
    /**
     * Futures for persistence acknowledgements, registered only for operations of type 2 while
     * persistence is above zero.
     */
    private static final Map<Long,CompletableFuture<PersistenceMessage>> persistenceCallbacks = new ConcurrentHashMap<>();
    /**
     * Shared across instances so operation ids stay unique on the single connection; the first id
     * handed out is 1.
     */
    private static final AtomicLong idCounter = new AtomicLong();
    /**
     * Stays null until the first constructor call; later constructors test it to skip connecting.
     */
    private static SimpleClientChannel<BabelMessage> channel = null;
    private static CompletableFuture<ServerUpEvent> channelFuture = null;
    /**
     * Read only by the first instance. It bounds each wait for a response or acknowledgement and
     * is sent as the persistence level of every write.
     */
    private static int timeoutMillis;
    private static short persistence;
    private HybridTimestamp localClock = new HybridTimestamp(0,0);
    /**
     * Replaced wholesale by the host list in each reconfiguration message the server sends.
     */
    private static List<Host> currentHosts = new ArrayList<>();
    private static final String DEFAULT_MAX_RETRIES = "3";
    /**
     * The same limit bounds resends of a timed-out operation and connection reopen attempts.
     */
    private int maxRetries;
    private int channelRetryConnection;

    public Arboreal(Properties properties) {
        super(PROTOCOL_NAME, PROTOCOL_ID);

        try {
            // Only the first instance configures and connects. Later instances reuse the static
            // channel, read their retry limit and register handlers.
            maxRetries = Integer.parseInt(properties.getProperty("max_retry",DEFAULT_MAX_RETRIES));
            if( channel == null ) {

                System.err.println("Arguments: " + properties.toString());
                // Defaults to 5000 ms, so with the default of 3 retries an unanswered operation
                // waits up to 4 × 5000 = 20000 ms before failing.
                timeoutMillis = Integer.parseInt(properties.getProperty("timeout_millis", "5000"));
                persistence = Short.parseShort(properties.getProperty("persistence", "0"));
                channelRetryConnection = 0;
                String host = properties.getProperty("host");

                // Each message class is registered under a fixed id so the channel can rebuild
                // incoming messages by type.
                BabelMessageSerializer serializer = new BabelMessageSerializer(new HashMap<>());
                serializer.registerProtoSerializer((short) 401, RequestMessage.serializer);
                serializer.registerProtoSerializer((short) 402, ResponseMessage.serializer);
                serializer.registerProtoSerializer((short) 403, PersistenceMessage.serializer);
                serializer.registerProtoSerializer((short) 404, ReconfigurationMessage.serializer);

                // Heartbeat interval and tolerance are both zero, and the port and connect timeout
                // are fixed rather than read from the supplied properties.
                Properties props = new Properties();
                props.put("address", host);
                props.put("port", "2400");
                props.put("connect_timeout", "10000");
                props.put("heartbeat_interval", "0");
                props.put("heartbeat_tolerance", "0");
                // The listener is handed to the channel directly, so its callbacks do not pass
                // through this protocol's event queue and can complete futures while a handler is
                // blocked waiting on them.
                channel = new SimpleClientChannel<>(serializer, new ChannelHandler(), props);

                channelFuture = new CompletableFuture<>();
                // Completes asynchronously. The get below blocks the constructor until the handler
                // receives ServerUpEvent or stops retrying the connection.
                channel.openConnection(null, 0);
                // If the listener exhausts its reconnect attempts it completes this future
                // exceptionally, and the resulting ExecutionException is caught below.
                ServerUpEvent serverUpEvent = channelFuture.get();
                System.err.println("Connected to server " + serverUpEvent.getServer());

            }

            // Handlers are registered for every instance, including ones that reused an existing
            // channel.
            registerRequestHandler((short) 601, (request, protoID) -> uponCreateKeySpaceRequest((CreateKeySpaceRequest) request, protoID));
            registerRequestHandler((short) 602, (request, protoID) -> uponCreateCollectionRequest((CreateCollectionRequest) request, protoID));
            registerRequestHandler((short) 603, (request, protoID) -> uponExecuteRequest((ExecuteRequest) request, protoID));
            registerRequestHandler((short) 605, (request, protoID) -> uponDeleteKeySpaceRequest((DeleteKeySpaceRequest) request, protoID));
            registerRequestHandler((short) 604, (request, protoID) -> uponDeleteCollectionRequest((DeleteCollectionRequest) request, protoID));

        } catch (UnknownHostException | InterruptedException | ExecutionException | HandlerRegistrationException e) {
            // Any startup failure, including a connection that could not be opened, terminates the
            // process.
            e.printStackTrace();
            System.exit(1);
        }
    }

    @Override
    public void init(Properties props) throws HandlerRegistrationException, IOException { }

    /* ------------------------------- API Implementation ---------------------------------*/

    private void uponCreateKeySpaceRequest( CreateKeySpaceRequest req, short protoID ) {

        // Not needed
        sendReply(new CreateReply(CommonOperationStatus.OK), protoID);
    }

    private void uponCreateCollectionRequest( CreateCollectionRequest req, short protoID ) {

        // Not Needed
        sendReply(new CreateReply(CommonOperationStatus.OK), protoID);
    }

    /**
     * Inserts and updates share the write path and are sent to the server the same way. An
     * operation type with no case here gets no reply.
     */
    private void uponExecuteRequest( ExecuteRequest req, short protoID ) {

        CommonOperation op = req.getOperation();
        switch( op.getOperationType() ) {
            case INSERT:
                write( req, protoID );
                break;
            case UPDATE:
                write( req, protoID );
                break;
            case READ:
                read( req, protoID );
                break;
            case DELETE:
                sendReply(new NotSupportedReply(), protoID);
                break;
        }
    }

    private void uponDeleteKeySpaceRequest( DeleteKeySpaceRequest req, short protoID ) {
        sendReply(new NotSupportedReply(), protoID);
    }

    private void uponDeleteCollectionRequest( DeleteCollectionRequest req, short protoID ) {
        sendReply(new NotSupportedReply(), protoID);
    }

    /* ------------------------------- Supporting Functions ---------------------------------*/

    private void write( ExecuteRequest req, short protoID ) {

        // Writes need a byte payload, so a plain operation is rejected before an id is consumed.
        if( !( req.getOperation() instanceof PayloadOperation) ) {
            sendReply(new NotSupportedReply(CommonOperationStatus.ERROR, "Invalid operation format"), protoID);
            return;
        }

        try {
            PayloadOperation op = (PayloadOperation) req.getOperation();
            byte[] value = op.getPayload();
            long id = idCounter.incrementAndGet();
            // Only the key space, collection, payload and the global persistence level go into the
            // message.
            var requestMessage = new RequestMessage(id, new Operation.WriteOperation(req.getKeySpace(), req.getCollection(), value, persistence));
            executeOperation( requestMessage, protoID);
        } catch (Exception e) {
            e.printStackTrace();
            sendReply(new ExecuteStatusReply(CommonOperationStatus.ERROR), protoID);
        }
    }

    private void read( ExecuteRequest req, short protoID ) {

        try {
            long id = idCounter.incrementAndGet();
            // Reads send only the key space and collection; the value comes back in the response
            // data.
            var requestMessage = new RequestMessage(id, new Operation.ReadOperation( req.getKeySpace(), req.getCollection() ));
            executeOperation( requestMessage, protoID);
        } catch (Exception e) {
            e.printStackTrace();
            sendReply(new ExecuteStatusReply(CommonOperationStatus.ERROR), protoID);
        }
    }

    /**
     * Blocks the calling protocol thread until the operation resolves. The caller always gets
     * exactly one reply: OK with the response data, or SERVICE_UNAVAILABLE after the last timeout.
     */
    private void executeOperation( RequestMessage requestMessage, short protoID ) throws InterruptedException, ExecutionException {

        CompletableFuture<ResponseMessage> future = new CompletableFuture<>();
        // The future is registered before the first send, so a fast response cannot arrive before
        // anything is waiting for it.
        responseCallbacks.put(requestMessage.getOpId(), future);

        CompletableFuture<PersistenceMessage> persistFuture = null;
        // Only type-2 operations wait for a persistence acknowledgement, and only when persistence
        // is enabled.
        if( requestMessage.getOp().getType() == 2 && persistence > 0 ) {
            persistFuture = new CompletableFuture<>();
            persistenceCallbacks.put( requestMessage.getOpId(), persistFuture);
        }

        int retries = 0;

        // Resend the request on timeout until the retry budget is spent
        while( retries <= maxRetries) {
            // Every resend carries the same operation id and reuses the same future, so the first
            // response to any copy completes it. Later duplicates find no entry in the map and are
            // dropped by the listener.
            channel.sendMessage(new BabelMessage(requestMessage, (short) 400, (short) 400), null, 0);
            try {
                // With maxRetries at 3, the loop runs with retries 0, 1, 2 and 3, giving up to
                // four sends and four timed waits.
                ResponseMessage resp = future.get(timeoutMillis, TimeUnit.MILLISECONDS);

                // Responses without a clock leave the local hybrid clock unchanged; otherwise the
                // clock keeps the larger of the two values.
                if( resp.getHlc() != null )
                    localClock = localClock.max( resp.getHlc() );

                // A timeout here also lands in the catch below and counts as a retry.
                if( requestMessage.getOp().getType() == 2 && persistence > 0 )
                    persistFuture.get(timeoutMillis, TimeUnit.MILLISECONDS);

                sendReply(new ExecutePayloadReply(CommonOperationStatus.OK, resp.getData()), protoID);
                return;

            } catch ( TimeoutException ex ) {

                // On the final timeout retries equals maxRetries, so control falls through to the
                // failure path instead of resending.
                if( retries < maxRetries) {
                    retries++;
                    continue;
                }
                System.err.println("Op Timed out after "+maxRetries+" retries:"+requestMessage.getOpId()+" "+requestMessage.getOp());
                // Entries are removed so a response arriving after the failure finds nothing to
                // complete and the maps do not grow.
                responseCallbacks.remove(requestMessage.getOpId());
                persistenceCallbacks.remove(requestMessage.getOpId());
                ex.printStackTrace();
                sendReply(new ExecuteStatusReply(CommonOperationStatus.SERVICE_UNAVAILABLE), protoID);
                return;
            }
        }
    }

    /* ------------------------------- Channel Handler ---------------------------------*/

    class ChannelHandler implements ChannelListener<BabelMessage> {

        @Override
        public void deliverMessage(BabelMessage msg, Host from) {
            if( msg.getMessage() instanceof ResponseMessage ) {
                ResponseMessage message = (ResponseMessage) msg.getMessage();
                // Removing the entry rather than reading it ensures each future is completed at
                // most once.
                CompletableFuture<ResponseMessage> responseCallback = responseCallbacks.remove(message.getOpId());
                if( responseCallback != null )
                    responseCallback.complete(message);
            } else if( msg.getMessage() instanceof PersistenceMessage ) {
                PersistenceMessage message = (PersistenceMessage) msg.getMessage();
                // Acknowledgements that arrive while persistence is disabled are ignored.
                if( persistence > 0 ) {
                    CompletableFuture<PersistenceMessage> persistCallback = persistenceCallbacks.remove( message.getOpId());
                    if( persistCallback != null )
                        persistCallback.complete(message);
                }
            } else if( msg.getMessage() instanceof ReconfigurationMessage ) {
                ReconfigurationMessage message = (ReconfigurationMessage) msg.getMessage();
                currentHosts = message.getHosts();
            } else {
                // Any other message type ends the process.
                System.err.println("Unknown message type!");
                System.exit(1);
            }
        }

        @Override
        public void messageSent(BabelMessage msg, Host to) { }

        @Override
        public void messageFailed(BabelMessage msg, Host to, Throwable cause) {
            System.err.println("Message " + msg + " failed to " + to);
        }

        @Override
        public void deliverEvent(ChannelEvent evt) {
            if(evt instanceof ServerUpEvent) {
                // Unblocks the first constructor call. Later completions of the same future have
                // no effect.
                channelFuture.complete((ServerUpEvent) evt);
                // A successful connection resets the counter, so each outage gets a fresh set of
                // reconnect attempts.
                channelRetryConnection = 0;
            } else if (evt instanceof ServerDownEvent) {
                System.err.println("Server down! Retrying connection... " );
                // With maxRetries at 3, three reopen attempts are made after successive down
                // events; the fourth event gives up.
                if( channelRetryConnection < maxRetries ) {
                    channel.openConnection(null, 0);
                    channelRetryConnection++;
                } else {
                    System.err.println("Server down! " + ((ServerDownEvent) evt).getCause());
                    // Wakes the constructor with an error if it is still waiting for the first
                    // connection.
                    channelFuture.completeExceptionally(((ServerDownEvent) evt).getCause());
                    // Tells other protocols the server is unreachable, passing along the cause's
                    // message text.
                    triggerNotification(new ServerDownNotification(((ServerDownEvent) evt).getCause().getMessage()));
                }
            } else if (evt instanceof ServerFailedEvent) {
                System.err.println("Server failed! Retrying connection... " );
                // Failed connection attempts draw on the same counter as server-down events.
                if( channelRetryConnection < maxRetries ) {
                    channel.openConnection(null, 0);
                    channelRetryConnection++;
                } else {
                    System.err.println("Server failed! " + ((ServerFailedEvent) evt).getCause());
                    channelFuture.completeExceptionally(((ServerFailedEvent) evt).getCause());
                    triggerNotification(new ServerDownNotification(((ServerFailedEvent) evt).getCause().getMessage()));
                }
            } else {
                System.err.println("Unknown event!");
                System.exit(1);
            }
        }
    }
}
