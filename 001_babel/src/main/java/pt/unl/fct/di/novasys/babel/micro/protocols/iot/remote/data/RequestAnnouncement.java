/*
 * A message with no fields, encoded only as a four-char tag of 8 bytes. fromByteArray checks the
 * tag and returns a new instance, or null when the tag differs.
 */
package pt.unl.fct.di.novasys.babel.micro.protocols.iot.remote.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RequestAnnouncement {
	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		dos.writeChar('M');
		dos.writeChar('R');
		dos.writeChar('F');
		dos.writeChar('A');

		return baos.toByteArray();
	}

	public static RequestAnnouncement fromByteArray(byte[] uMsg) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(uMsg);
		DataInputStream dis = new DataInputStream(bais);

		// The checks stop at the first char that does not match, and fewer than 8 bytes of input
		// raises EOFException from readChar.
		if ((dis.readChar() != 'M') || (dis.readChar() != 'R') || (dis.readChar() != 'F') || (dis.readChar() != 'A'))
			return null;

		return new RequestAnnouncement();
	}
}
