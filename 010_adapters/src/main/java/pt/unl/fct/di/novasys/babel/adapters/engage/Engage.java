/*
 * Bridges storage requests from other Babel protocols to a remote server over one client channel.
 * The first instance builds the static channel and blocks until the server is up; later instances
 * reuse it. Reads and writes become EngageRequestMessages with ids from idCounter.
 * executeOperation parks a future in responseCallbacks under that id, sends, and waits, resending
 * on timeout. ChannelHandler completes the future when the matching response arrives. Writes carry
 * a copy of localClock, and each response clock is merged back into it, while keyspace and
 * collection management is answered locally.
 */
package pt.unl.fct.di.novasys.babel.adapters.engage;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import pt.unl.fct.di.novasys.babel.adapters.engage.messages.EngageRequestMessage;
import pt.unl.fct.di.novasys.babel.adapters.engage.messages.EngageResponseMessage;
import pt.unl.fct.di.novasys.babel.adapters.engage.utils.Clock;
import pt.unl.fct.di.novasys.babel.adapters.engage.utils.EngageOperation;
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

public class Engage extends GenericProtocol {
  // Protocol information, to register in babel
  private final static String PROTOCOL_NAME = "EngageAdapter";
  private final static short PROTOCOL_ID = 700;

  /**
   * Futures keyed by operation id, shared by every instance. An entry lives from just before the
   * first send until a response removes it or the retries run out.
   */
  private static final Map<Long, CompletableFuture<EngageResponseMessage>> responseCallbacks =
      new ConcurrentHashMap<>();
  private static final AtomicLong idCounter = new AtomicLong();

  /**
   * The channel, channelFuture and timeoutMillis are static, so they are set only by the instance
   * that finds channel still null.
   */
  private static SimpleClientChannel<BabelMessage> channel = null;
  private static CompletableFuture<ServerUpEvent> channelFuture = null;
  private static int timeoutMillis = 0;

  private Clock localClock = new Clock();

  private final static String DEFAULT_MAX_RETRIES = "3";
  private int maxRetries;
  private int channelRetryConnection;

  public Engage(Properties properties) {
    super(PROTOCOL_NAME, PROTOCOL_ID);

    try {
      // A value that is not a number throws NumberFormatException, which the catch below does not
      // list, so it propagates out of the constructor.
      maxRetries = Integer.parseInt(properties.getProperty("max_retry", DEFAULT_MAX_RETRIES));
      // Only the first instance connects; later instances just read max_retry and register their
      // handlers on the existing channel.
      if (channel == null) {
        System.err.println("Arguments: " + properties.toString());
        timeoutMillis =
            Integer.parseInt(properties.getProperty("timeout_millis", "5000" /* Default */));
        channelRetryConnection = 0;

        String host = properties.getProperty("host");

        // Only the request and response message types are registered, which is enough to encode
        // outgoing requests and decode replies.
        BabelMessageSerializer serializer = new BabelMessageSerializer(new HashMap<>());
        serializer.registerProtoSerializer((short) 401, EngageRequestMessage.serializer);
        serializer.registerProtoSerializer((short) 402, EngageResponseMessage.serializer);

        Properties props = new Properties();
        props.put("address", host);
        props.put("port", "2400");
        props.put("connect_timeout", "10000");
        props.put("heartbeat_interval", "0");
        props.put("heartbeat_tolerance", "0");

        channel = new SimpleClientChannel<>(serializer, new ChannelHandler(), props);

        // The future must exist before openConnection, because the ServerUpEvent handler completes
        // it. get() blocks the constructor until the server is up or the handler stops retrying.
        channelFuture = new CompletableFuture<>();
        channel.openConnection(null, 0);
        ServerUpEvent serverUpEvent = channelFuture.get();

        System.err.println("Connected to server " + serverUpEvent.getServer());
      }


      // Request handlers are registered on every instance, including those that reuse an existing
      // channel.
      registerRequestHandler((short) 601,
          (request, protoID) -> uponCreateKeySpaceRequest((CreateKeySpaceRequest) request, protoID));

      registerRequestHandler((short) 602,
          (request, protoID) -> uponCreateCollectionRequest((CreateCollectionRequest) request,
              protoID));

      registerRequestHandler((short) 603,
          (request, protoID) -> uponExecuteRequest((ExecuteRequest) request, protoID));

      registerRequestHandler((short) 605,
          (request, protoID) -> uponDeleteKeySpaceRequest((DeleteKeySpaceRequest) request, protoID));

      registerRequestHandler((short) 604,
          (request, protoID) -> uponDeleteCollectionRequest((DeleteCollectionRequest) request,
              protoID));

    } catch (UnknownHostException | InterruptedException | ExecutionException | HandlerRegistrationException e) {
      e.printStackTrace();
      System.exit(1);
    }
  }

  @Override
  public void init(Properties props) throws HandlerRegistrationException, IOException {
    // Nothing to do here
  }

  /**
   * Creation is not forwarded to the server; it is acknowledged as OK at once.
   */
  private void uponCreateKeySpaceRequest(CreateKeySpaceRequest req, short protoID) {
    sendReply(new CreateReply(CommonOperationStatus.OK), protoID);
  }

  private void uponCreateCollectionRequest(CreateCollectionRequest req, short protoID) {
    sendReply(new CreateReply(CommonOperationStatus.OK), protoID);
  }

  private void uponExecuteRequest(ExecuteRequest req, short protoID) {
    CommonOperation op = req.getOperation();
    // INSERT and UPDATE share the write path; an operation type not listed here gets no reply.
    switch (op.getOperationType()) {
      case INSERT:
        write(req, protoID);
        break;
      case UPDATE:
        write(req, protoID);
        break;
      case READ:
        read(req, protoID);
        break;
      case DELETE:
        // Delete operations are not supported
        sendReply(new NotSupportedReply(), protoID);
        break;
    }

  }

  private void uponDeleteKeySpaceRequest(DeleteKeySpaceRequest req, short protoID) {
    sendReply(new NotSupportedReply(), protoID);
  }

  private void uponDeleteCollectionRequest(DeleteCollectionRequest req, short protoID) {
    sendReply(new NotSupportedReply(), protoID);
  }

  private void write(ExecuteRequest req, short protoID) {
    // Writes need a payload, so any other operation shape is rejected with ERROR before an id is
    // used.
    if (!((CommonOperation) req.getOperation() instanceof PayloadOperation)) {
      sendReply(new NotSupportedReply(CommonOperationStatus.ERROR, "Invalid operation format"),
          protoID);
      return;
    }
    try {
      PayloadOperation op = (PayloadOperation) req.getOperation();
      byte[] value = op.getPayload();
      long id = idCounter.incrementAndGet();
      // The message gets its own Clock merged from localClock instead of localClock itself, which
      // executeOperation later merges response clocks into.
      Clock opClock = new Clock();
      opClock.merge(localClock);

      EngageRequestMessage requestMessage = new EngageRequestMessage(id,
          new EngageOperation.WriteOperation(req.getKeySpace(), req.getCollection(), value,
              opClock));

      executeOperation(requestMessage, protoID);

    } catch (Exception e) {
      e.printStackTrace();
      sendReply(new ExecuteStatusReply(CommonOperationStatus.ERROR), protoID);
    }
  }

  private void read(ExecuteRequest req, short protoID) {
    try {
      long id = idCounter.incrementAndGet();
      // Reads send only keyspace and collection, with no payload and no clock.
      EngageRequestMessage requestMessage = new EngageRequestMessage(id,
          new EngageOperation.ReadOperation(req.getKeySpace(), req.getCollection()));
      executeOperation(requestMessage, protoID);
    } catch (Exception e) {
      e.printStackTrace();
      sendReply(new ExecuteStatusReply(CommonOperationStatus.ERROR), protoID);
    }
  }

  /**
   * Blocks the protocol thread until a response arrives or every attempt times out. Each call
   * sends exactly one reply, on either outcome.
   */
  private void executeOperation(EngageRequestMessage requestMessage, short protoID)
      throws InterruptedException, ExecutionException {
    CompletableFuture<EngageResponseMessage> future = new CompletableFuture<>();
    // The future is registered before the first send, so a response that arrives before get() is
    // reached still finds it.
    responseCallbacks.put(requestMessage.getOpId(), future);
    int retries = 0;
    // The loop makes maxRetries + 1 attempts. For example, with the default 3 and timeout 5000 ms,
    // that is up to 4 sends and about 20000 ms of waiting.
    while (retries <= maxRetries) {
      // Every attempt resends the same message with the same id, so an answer to any attempt
      // completes the single future.
      channel.sendMessage(new BabelMessage(requestMessage, (short) 400, (short) 400), null, 0);
      try {
        EngageResponseMessage resp = future.get(timeoutMillis, TimeUnit.MILLISECONDS);
        // Responses without a clock leave localClock unchanged.
        if (resp.getClock() != null)
          localClock.merge(resp.getClock());
        // Reads and writes are both answered with the response data
        sendReply(new ExecutePayloadReply(CommonOperationStatus.OK, resp.getData()), protoID);
        break;
      } catch (TimeoutException ex) {
        // Retries are counted only on timeout. A successful get breaks out of the loop
        // immediately.
        if (retries < maxRetries) {
          retries++;
        } else {
          System.err.println("Op Timed out after " + maxRetries + " retries:"
              + requestMessage.getOpId() + " " + requestMessage.getOp());
          ex.printStackTrace();
          // Dropping the entry makes a late response find no callback in deliverMessage, so it is
          // ignored.
          responseCallbacks.remove(requestMessage.getOpId());
          sendReply(new ExecuteStatusReply(CommonOperationStatus.SERVICE_UNAVAILABLE), protoID);
          break;
        }
      }
    }

  }

  /**
   * An inner class, so it reads and updates the enclosing instance's retry counter and can trigger
   * notifications.
   */
  class ChannelHandler implements ChannelListener<BabelMessage> {
    @Override
    public void deliverMessage(BabelMessage msg, Host from) {
      if (msg.getMessage() instanceof EngageResponseMessage) {
        EngageResponseMessage message = (EngageResponseMessage) msg.getMessage();
        // remove makes each id complete at most once; duplicate answers caused by resends find
        // nothing and are dropped.
        CompletableFuture<EngageResponseMessage> callback = responseCallbacks.remove(message.getOpId());
        if (callback != null)
          callback.complete(message);
      } else {
        // Any message other than an EngageResponseMessage terminates the process.
        System.err.println("Unknown message type!");
        System.exit(1);
      }

    }

    @Override
    public void messageSent(BabelMessage msg, Host to) {

    }

    @Override
    public void messageFailed(BabelMessage msg, Host to, Throwable cause) {
      // A failed send is only logged. The waiting executeOperation then times out and resends.
      System.err.println("Message " + msg + " failed to " + to);
    }

    @Override
    public void deliverEvent(ChannelEvent evt) {

      if (evt instanceof ServerUpEvent) {
        // Completing an already completed future has no effect, so later reconnections do not
        // disturb the constructor's result.
        channelFuture.complete((ServerUpEvent) evt);
        // A successful connection restores the full reconnect budget for the next outage.
        channelRetryConnection = 0;
      } else if (evt instanceof ServerDownEvent) {
        System.err.println("Server down! Retrying connection... ");
        // Down and failed events share one counter. With maxRetries 3, three reconnects are
        // attempted and the fourth consecutive event gives up.
        if (channelRetryConnection < maxRetries) {
          channel.openConnection(null, 0);
          channelRetryConnection++;
        } else {
          System.err.println("Server down! " + ((ServerDownEvent) evt).getCause());
          // This unblocks the constructor if it is still waiting in get(), and other protocols
          // learn of the outage through the notification.
          channelFuture.completeExceptionally(((ServerDownEvent) evt).getCause());
          triggerNotification(
              new ServerDownNotification(((ServerDownEvent) evt).getCause().getMessage()));
        }
      } else if (evt instanceof ServerFailedEvent) {
        System.err.println("Server failed! Retrying connection... ");
        // Same budget and outcome as the server-down branch, keyed on ServerFailedEvent.
        if (channelRetryConnection < maxRetries) {
          channel.openConnection(null, 0);
          channelRetryConnection++;
        } else {
          System.err.println("Server failed! " + ((ServerFailedEvent) evt).getCause());
          channelFuture.completeExceptionally(((ServerFailedEvent) evt).getCause());
          triggerNotification(
              new ServerDownNotification(((ServerFailedEvent) evt).getCause().getMessage()));
        }
      } else {
        // Any other channel event terminates the process.
        System.err.println("Unknown event!");
        System.exit(1);
      }
    }
  }
}
