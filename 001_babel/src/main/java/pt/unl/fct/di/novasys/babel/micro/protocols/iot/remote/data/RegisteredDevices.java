/*
 * Records which device numbers a node has registered, keyed by the node's UUID, and offers two
 * encodings. One is tagged and built with data streams, and fromByteArray reverses it; the other,
 * from serializeToMessage, is untagged and compact. Devices are stored as a short array, and the
 * sets passed in and returned are copies built element by element.
 */
package pt.unl.fct.di.novasys.babel.micro.protocols.iot.remote.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class RegisteredDevices {

	private UUID sourceID;
	private short[] devices;

	public RegisteredDevices(UUID id, short[] devs) {
		this.sourceID = id;
		this.devices = devs;
	}

	/**
	 * Fills the array in the set's iteration order.
	 */
	public RegisteredDevices(UUID id, Set<Short> devs) {
		this.sourceID = id;
		this.devices = new short[devs.size()];
		Iterator<Short> ite = devs.iterator();
		for (int i = 0; i < devices.length; i++)
			devices[i] = ite.next();
	}

	public UUID getNodeID() {
		return sourceID;
	}

	/**
	 * Builds a new HashSet on each call, so changes to the returned set do not reach the stored
	 * array.
	 */
	public Set<Short> getDevices() {
		Set<Short> set = new HashSet<Short>();
		for (int i = 0; i < devices.length; i++)
			set.add(devices[i]);
		return set;
	}

	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		dos.writeChar('r');
		dos.writeChar('d');
		dos.writeChar('D');
		dos.writeChar('T');

		dos.writeLong(sourceID.getMostSignificantBits());
		dos.writeLong(sourceID.getLeastSignificantBits());

		dos.writeInt(devices.length);

		for (int i = 0; i < devices.length; i++)
			dos.writeShort(devices[i]);

		return baos.toByteArray();
	}

	public byte[] serializeToMessage() {
		// The size is 16 UUID bytes, a 2-byte count and 2 bytes per device, so 3 devices give 18 +
		// 6 = 24 bytes. The size is held in a short, so the device count must keep it within
		// 32767.
		short len = (short) (18 + devices.length * 2);
		byte[] buffer = new byte[len];
		ByteBuffer buf = ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN);

		buf.putLong(sourceID.getMostSignificantBits());
		buf.putLong(sourceID.getLeastSignificantBits());

		buf.putShort((short) devices.length);

		for (int i = 0; i < devices.length; i++)
			buf.putShort(devices[i]);

		return buffer;
	}

	public static RegisteredDevices fromByteArray(byte[] uMsg) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(uMsg);
		DataInputStream dis = new DataInputStream(bais);

		if ((dis.readChar() != 'r') || (dis.readChar() != 'd') || (dis.readChar() != 'D') || (dis.readChar() != 'T'))
			return null;

		long msb, lsb;
		msb = dis.readLong();
		lsb = dis.readLong();
		UUID id = new UUID(msb, lsb);

		int len = dis.readInt();
		// Each device takes 2 bytes, so the count may not exceed half the remaining bytes. A wrong
		// tag has already returned null before this point.
		if (len < 0 || len > dis.available() / 2)
			throw new IOException("Invalid device count: " + len);
		short devs[] = new short[len];

		for (int i = 0; i < len; i++)
			devs[i] = dis.readShort();

		return new RegisteredDevices(id, devs);
	}
}
