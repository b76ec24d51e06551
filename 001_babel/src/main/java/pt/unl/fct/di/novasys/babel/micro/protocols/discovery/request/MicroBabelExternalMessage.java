/*
 * Holds an outgoing message sent from a node and protocol to another node and protocol, and packs
 * it into a big-endian byte array. serialize writes a fixed 40-byte header followed by the payload
 * into a buffer sized by getTotalSize. The layout must match the one
 * MicroBabelExternalRequest.readFromStream decodes field by field.
 */
package pt.unl.fct.di.novasys.babel.micro.protocols.discovery.request;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

public class MicroBabelExternalMessage extends ProtoRequest {

	public static final short REQUEST_ID = 31002;
	/**
	 * Message type value that generateFin places in an otherwise empty message.
	 */
	public static final short MESSAGE_FIN_CODE = 666;

	private final short messageType;

	private final UUID sourceNode;
	private final short sourceProto;

	private final UUID destNode;
	private final short destProto;

	private final short payloadLenght;
	private final byte[] payload;

	public MicroBabelExternalMessage(short msgType, UUID src, short srcProto, UUID dst, short dstProto, short paylen,
			byte[] pay) {
		super(REQUEST_ID);

		messageType = msgType;

		sourceNode = src;
		sourceProto = srcProto;

		destNode = dst;
		destProto = dstProto;

		payloadLenght = paylen;
		payload = pay;
	}

	/**
	 * The header goes in this order: type (2 bytes), source UUID (16), source protocol (2),
	 * destination UUID (16), destination protocol (2) and payload length (2). With a 10-byte
	 * payload the array is 50 bytes. When the payload is null or the length is not positive, only
	 * the header is filled.
	 */
	public static byte[] serialize(MicroBabelExternalMessage msg) {
		byte[] buffer = new byte[msg.getTotalSize()];
		ByteBuffer buf = ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN);

		buf.putShort(msg.messageType);
		buf.putLong(msg.sourceNode.getMostSignificantBits());
		buf.putLong(msg.sourceNode.getLeastSignificantBits());
		buf.putShort(msg.sourceProto);
		buf.putLong(msg.destNode.getMostSignificantBits());
		buf.putLong(msg.destNode.getLeastSignificantBits());
		buf.putShort(msg.destProto);
		buf.putShort(msg.payloadLenght);

		if ((msg.payload != null) && (msg.payloadLenght > 0)) {
			buf.put(msg.payload);
		}
		return buffer;
	}

	public short getMessageType() {
		return messageType;
	}

	public UUID getSourceNode() {
		return sourceNode;
	}

	public short getSourceProto() {
		return sourceProto;
	}

	public UUID getDestNode() {
		return destNode;
	}

	public short getDestProto() {
		return destProto;
	}

	public short getPayloadLenght() {
		return payloadLenght;
	}

	public byte[] getPayload() {
		return payload;
	}

	/**
	 * Adds the 40 header bytes (8 for the four shorts, 32 for the two UUIDs) to the payload
	 * length, narrowed to a short.
	 */
	public short getTotalSize() {
		return (short) (payloadLenght + 8 + 32);
	}

	public static MicroBabelExternalMessage generateFin() {
		return new MicroBabelExternalMessage(MESSAGE_FIN_CODE, null, (short) 0, null, (short) 0, (short) 0, null);
	}
}
