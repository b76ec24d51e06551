/*
 * Babel message under MSG_ID 9192 that carries exactly one ReceiveRecord. Its serializer only
 * delegates to ReceiveRecord.serializer, so the message adds no bytes of its own.
 */
package pt.unl.fct.di.novasys.babel.utils.recordexporter.utils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * Carries one receive record from a node to the statistics monitor.
 */
public class SendRecordMessage extends ProtoMessage {

    /**
     * Senders and receivers must register the serializer under this id; MonitorTest's nodes do so
     * on their channel.
     */
    public static final short MSG_ID = 9192;

    private final ReceiveRecord record;

    public SendRecordMessage(ReceiveRecord record) {
        super(MSG_ID);
        this.record = record;
    }

    public ReceiveRecord getRecord() {
        return record;
    }

    @Override
    public String toString() {
        return "SendRecordMessage{" + record + '}';
    }

    public static final ISerializer<SendRecordMessage> serializer = new ISerializer<>() {
        @Override
        public void serialize(SendRecordMessage m, ByteBuf out) throws IOException {
            ReceiveRecord.serializer.serialize(m.record, out);
        }

        @Override
        public SendRecordMessage deserialize(ByteBuf in) throws IOException {
            return new SendRecordMessage(ReceiveRecord.serializer.deserialize(in));
        }
    };
}
