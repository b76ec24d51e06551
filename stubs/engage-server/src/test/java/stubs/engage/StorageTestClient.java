package stubs.engage;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import pt.unl.fct.di.novasys.babel.core.Babel;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

/**
 * Client protocol of the adapter tests: sends storage requests to an adapter and queues every
 * storage reply (ids 601-617) it gets back. One instance per test JVM, on a started runtime.
 */
public class StorageTestClient extends GenericProtocol {

    private static StorageTestClient instance;

    private final BlockingQueue<ProtoReply> replies = new LinkedBlockingQueue<>();

    private StorageTestClient() throws HandlerRegistrationException {
        super("StorageTestClient", (short) 790);
        for (short id = 601; id <= 617; id++)
            registerReplyHandler(id, (reply, from) -> replies.add(reply));
    }

    public static synchronized StorageTestClient get() throws Exception {
        if (instance == null) {
            instance = new StorageTestClient();
            Babel.getInstance().registerProtocol(instance);
            Babel.getInstance().start();
        }
        return instance;
    }

    /** Registers an adapter on the running runtime. */
    public static void register(GenericProtocol adapter) throws Exception {
        get();
        Babel.getInstance().registerProtocol(adapter);
    }

    public void send(ProtoRequest request, short adapter) {
        sendRequest(request, adapter);
    }

    /** The next reply, failing after 30 s. */
    public ProtoReply next() throws InterruptedException {
        ProtoReply reply = replies.poll(30, TimeUnit.SECONDS);
        if (reply == null)
            throw new AssertionError("No reply within 30 s");
        return reply;
    }

    /** Sends the request and waits for its reply. */
    public ProtoReply call(ProtoRequest request, short adapter) throws InterruptedException {
        send(request, adapter);
        return next();
    }

    @Override
    public void init(Properties props) {
    }
}
