/*
 * Defines a network message that carries the host that started it, the host it last passed
 * through, and a running double counter. Each update mutates the message in place and returns the
 * same object. The nested serializer encodes source, last hop and counter, and decodes them in
 * that same order.
 */
package pt.unl.fct.di.novasys.babel.utils.overlayEstimations.RandomTour.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

public class RandomTourMessage extends ProtoMessage {

    /**
     * Both constructors pass this code to ProtoMessage.
     */
    public final static short MSG_CODE = 2399;

    private final Host source;
    private Host lastHop;
    private double counter;

    public RandomTourMessage(Host source, Host lastHop, double counter) {
        super(MSG_CODE);
        this.source = source;
        this.lastHop = lastHop;
        this.counter = counter;
    }

    /**
     * Starting message: the last hop begins equal to the source.
     */
    public RandomTourMessage(Host source, double counter) {
        super(MSG_CODE);
        this.source = source;
        this.lastHop = source;
        this.counter = counter;
    }


    public Host getSource() {
        return source;
    }

    public Host getLastHop() {
        return lastHop;
    }

    public double getCounter() {
        return counter;
    }

    /**
     * The cast makes this a floating-point division, so d=4 adds 0.25. d=0 adds positive infinity
     * instead of throwing.
     */
    public RandomTourMessage updateMessage(int d) {
        this.counter += (double) 1 / d;
        return this;
    }

    /**
     * Same counter step as the one-argument form, and it also records h as the new last hop.
     */
    public RandomTourMessage updateMessage(Host h, int d) {
        this.lastHop = h;
        this.counter += (double) 1 / d;
        return this;
    }

    public void setCounter(double counter) {
        this.counter = counter;
    }

    @Override
    public String toString() {
        return "scPeerSamplingMessage{" +
                "source=" + source +
                "lastHop=" + lastHop +
                ", counter=" + counter +
                '}';
    }

    public static final ISerializer<RandomTourMessage> serializer = new ISerializer<RandomTourMessage>() {
        @Override
        public void serialize(RandomTourMessage m, ByteBuf out) throws IOException {
            // The write order must stay source, last hop, counter so that deserialize reads the
            // fields back correctly.
            Host.serializer.serialize(m.getSource(), out);
            Host.serializer.serialize(m.getLastHop(), out);
            out.writeDouble(m.getCounter());
        }

        @Override
        public RandomTourMessage deserialize(ByteBuf in) throws IOException {
            Host source;
            Host lastHop;
            double counter;

            source = Host.serializer.deserialize(in);
            lastHop = Host.serializer.deserialize(in);
            counter = in.readDouble();
            // The three-argument constructor keeps the decoded last hop rather than resetting it
            // to the source.
            return new RandomTourMessage(source, lastHop, counter);
        }
    };
}
