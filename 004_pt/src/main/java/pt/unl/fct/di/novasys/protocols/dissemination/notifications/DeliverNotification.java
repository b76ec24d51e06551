/*
 * Hands a gossiped message's id, original sender and payload to subscribed protocols.
 * EpidemicDissemination triggers it only on the first network receipt of an id, never for its own
 * requests. The payload array is stored and returned as given, without a copy, and toString prints
 * only its length.
 */
package pt.unl.fct.di.novasys.protocols.dissemination.notifications;

import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Raised once per message that another node disseminated and this node received.
 */
public class DeliverNotification extends ProtoNotification {

    public static final short NOTIFICATION_ID = 202;

    private final UUID msgId;
    private final Host sender;
    private final byte[] msg;

    public DeliverNotification(UUID msgId, Host sender, byte[] msg) {
        super(NOTIFICATION_ID);
        this.msgId = msgId;
        this.sender = sender;
        this.msg = msg;
    }

    public UUID getMsgId() {
        return msgId;
    }

    public Host getSender() {
        return sender;
    }

    public byte[] getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "DeliverNotification{" +
                "msgId=" + msgId +
                ", sender=" + sender +
                ", msg=" + msg.length + " bytes" +
                '}';
    }
}
