/*
 * Wraps a command bound for a destination node, identified by UUID, as raw bytes, and converts it
 * to and from a tagged binary form. The second constructor embeds a MassDeviceOperation by storing
 * that operation's own tagged encoding as the command.
 */
package pt.unl.fct.di.novasys.babel.micro.protocols.iot.remote.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

public class CellPhoneCommand {

	private final UUID destinationID;
	private final byte[] command;

	public CellPhoneCommand(UUID destID, byte[] command) {
		this.destinationID = destID;
		this.command = command;
	}

	public CellPhoneCommand(UUID destID, MassDeviceOperation operation) throws Exception {
		this(destID, operation.toByteArray());
	}

	public UUID getDestinationID() {
		return destinationID;
	}

	public byte[] getCommand() {
		return command;
	}

	/**
	 * The layout is a four-char tag (2 bytes per char), the UUID as two longs, an int length, then
	 * the command. A 3-byte command yields 8 + 16 + 4 + 3 = 31 bytes.
	 */
	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		dos.writeChar('C');
		dos.writeChar('P');
		dos.writeChar('c');
		dos.writeChar('l');

		dos.writeLong(destinationID.getMostSignificantBits());
		dos.writeLong(destinationID.getLeastSignificantBits());

		dos.writeInt(command.length);

		dos.write(command);

		return baos.toByteArray();
	}

	public static CellPhoneCommand fromByteArray(byte[] uMsg) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(uMsg);
		DataInputStream dis = new DataInputStream(bais);

		// A wrong tag returns null rather than throwing, and input shorter than the fixed fields
		// raises EOFException.
		if ((dis.readChar() != 'C') || (dis.readChar() != 'P') || (dis.readChar() != 'c') || (dis.readChar() != 'l'))
			return null;

		UUID id = new UUID(dis.readLong(), dis.readLong());

		int len = dis.readInt();
		// Rejecting a negative length, or one beyond the bytes left, bounds the allocation and
		// lets the single read fill the array.
		if (len < 0 || len > dis.available())
			throw new IOException("Invalid command length: " + len);

		byte[] cmd = new byte[len];
		dis.read(cmd);

		return new CellPhoneCommand(id, cmd);
	}

}
