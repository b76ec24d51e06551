package pt.unl.fct.di.novasys.babel.micro.protocols.iot.remote.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
 * This data structure expresses a device identifier, action identifier and a generic 16 bit parameter.
 * If the parameter field does not have 16 bits, the structure includes the length and the parameter itself
 * in a VARIABLE size byte array
 */
public class MassDeviceOperation {

	/**
	 * Written in the parameter slot to say a length-prefixed byte argument follows instead of a
	 * plain parameter.
	 */
	public final static short OVERRIDE_PARAMETER = 0x7C;

	private final short deviceIdentifier;
	private final short deviceAction;
	private final short deviceParam;

	private byte[] additionalArgument;

	public MassDeviceOperation(short deviceIdentifier, short deviceAction, short deviceParam) {
		this.deviceIdentifier = deviceIdentifier;
		this.deviceAction = deviceAction;
		this.deviceParam = deviceParam;
		this.additionalArgument = null;
	}

	public MassDeviceOperation(short deviceIdentifier, short deviceAction, short deviceParam, byte[] addParam) {
		this.deviceIdentifier = deviceIdentifier;
		this.deviceAction = deviceAction;
		this.deviceParam = deviceParam;
		this.additionalArgument = addParam;
	}

	public short getDeviceIdentifier() {
		return deviceIdentifier;
	}

	public short getDeviceAction() {
		return deviceAction;
	}

	public short getDeviceParam() {
		return deviceParam;
	}

	public byte[] getAdditionalArgument() {
		return additionalArgument;
	}

	public void setAdditionalArgument(byte[] arg) {
		this.additionalArgument = arg;
	}

	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		dos.writeChar('m');
		dos.writeChar('d');
		dos.writeChar('O');
		dos.writeChar('P');

		dos.writeShort(deviceIdentifier);
		dos.writeShort(deviceAction);

		// With an argument, deviceParam is not written: the slot holds OVERRIDE_PARAMETER, then a
		// 2-byte length and the bytes. E.g. a 3-byte argument gives 8 + 2 + 2 + 2 + 2 + 3 = 19
		// bytes.
		if (additionalArgument != null) {
			dos.writeShort(OVERRIDE_PARAMETER);
			dos.writeShort(additionalArgument.length);
			dos.write(additionalArgument);
		} else
			dos.writeShort(deviceParam);

		return baos.toByteArray();
	}

	public static MassDeviceOperation fromByteArray(byte[] uMsg) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(uMsg);
		DataInputStream dis = new DataInputStream(bais);

		if ((dis.readChar() != 'm') || (dis.readChar() != 'd') || (dis.readChar() != 'O') || (dis.readChar() != 'P'))
			return null;

		short dI = dis.readShort();
		short dA = dis.readShort();
		short dP = dis.readShort();

		byte[] aP = null;

		// A parameter equal to 0x7C is read as the marker only when bytes follow it; the decoded
		// deviceParam is then 0x7C and the next short is a length.
		if (dP == OVERRIDE_PARAMETER && dis.available() > 0) {
			short len = dis.readShort();
			// The length must fit in the bytes left, otherwise the frame is rejected.
			if (len < 0 || len > dis.available())
				throw new IOException("Invalid argument length: " + len);
			aP = new byte[len];
			dis.read(aP);
		}

		return new MassDeviceOperation(dI, dA, dP, aP);
	}
}
