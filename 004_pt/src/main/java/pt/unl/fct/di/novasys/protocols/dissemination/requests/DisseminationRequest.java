/*
 * Input to EpidemicDissemination, whose handler records msgId as received and copies the three
 * fields into a GossipMessage. Every node deduplicates on the id, so each request needs its own
 * UUID; a repeated id is still forwarded here but dropped by peers that saw it.
 */
package pt.unl.fct.di.novasys.protocols.dissemination.requests;

import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Asks the dissemination protocol to spread msg, identified by msgId, to every other node.
 */
public class DisseminationRequest extends ProtoRequest {

    public static final short REQUEST_ID = 201;

    private final UUID msgId;
    private final Host sender;
    private final byte[] msg;

    public DisseminationRequest(UUID msgId, Host sender, byte[] msg) {
        super(REQUEST_ID);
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
        return "DisseminationRequest{" +
                "msgId=" + msgId +
                ", sender=" + sender +
                ", msg=" + msg.length + " bytes" +
                '}';
    }
}
