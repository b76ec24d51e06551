/*
 * Decodes an incoming message from a stream into an immutable request object, using the same
 * fields and big-endian layout that MicroBabelExternalMessage.serialize produces. readFromStream
 * first fills a buffer of the length the caller gives, then parses the header and the optional
 * payload out of that buffer. The length must therefore cover the whole encoded message.
 */
package pt.unl.fct.di.novasys.babel.micro.protocols.discovery.request;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;

public class MicroBabelExternalRequest extends ProtoRequest {

	public final static short REQUEST_ID = 31001;

	private final short messageType;

	private final UUID sourceNode;
	private final short sourceProto;

	private final UUID destNode;
	private final short destProto;

	private final short payloadLenght;
	private final byte[] payload;

	public MicroBabelExternalRequest(short msgType, UUID src, short srcProto, UUID dst, short dstProto, short paylen,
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
	 * requestLength is the full encoded size, header included. The loop keeps reading because a
	 * single read may return fewer bytes than asked, and reaching end of stream before the buffer
	 * is full raises EOFException.
	 */
	public static MicroBabelExternalRequest readFromStream(InputStream in, short requestLength) throws IOException {
		byte[] msg = new byte[requestLength];
		int target = requestLength;
		for (int read = 0; read < requestLength;) {
			int n = in.read(msg, read, target - read);
			if (n < 0)
				throw new EOFException();
			read += n;
		}

		ByteBuffer bb = ByteBuffer.wrap(msg).order(ByteOrder.BIG_ENDIAN);

		short messageType = bb.getShort();

		long msb, lsb;
		msb = bb.getLong();
		lsb = bb.getLong();
		UUID nodeSender = new UUID(msb, lsb);
		short sourceProto = bb.getShort();
		msb = bb.getLong();
		lsb = bb.getLong();
		UUID nodeDest = new UUID(msb, lsb);
		short destProto = bb.getShort();
		short payloadSize = bb.getShort();

		// A zero or negative payload size leaves payload null. A size larger than the bytes left
		// after the 40-byte header makes bb.get throw BufferUnderflowException.
		byte[] payload = null;
		if (payloadSize > 0) {
			payload = new byte[payloadSize];
			bb.get(payload);
		}

		return new MicroBabelExternalRequest(messageType, nodeSender, sourceProto, nodeDest, destProto, payloadSize,
				payload);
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

	@Override
	public String toString() {
		return "External Message -> [msgType: " + messageType + " src: " + sourceNode + ":" + sourceProto + " dest: "
				+ destNode + ":" + destProto + " payload size: " + payloadLenght + "]";
	}
}
