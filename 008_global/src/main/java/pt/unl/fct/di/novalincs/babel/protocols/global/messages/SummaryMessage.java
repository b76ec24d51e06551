/*
 * Sends a peer's identity along with a Bloom filter over the string ids of peers it knows, so a
 * receiver can test membership with possible false positives but no false negatives. The wire form
 * is the sender host, a four-byte set size and, only when that size is positive, a four-byte
 * length plus the filter encoded with Java object serialization. Decoding limits which classes may
 * appear in that byte stream and yields a null filter when the size is zero or below.
 */
package pt.unl.fct.di.novalincs.babel.protocols.global.messages;

import com.google.common.hash.BloomFilter;

import io.netty.buffer.ByteBuf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

public class SummaryMessage extends ProtoMessage {
	public final static short MSG_CODE = 460;

	private final Host sender;
	private final BloomFilter<String> knownActivePeers;
	/**
	 * Also decides whether the filter is written at all; a value of 0 drops the filter from the
	 * wire, leaving only the host and four bytes.
	 */
	private final int setSize;

	private static final Logger logger = LogManager.getLogger(SummaryMessage.class);

	/**
	 * Admits classes in the Guava hash package, Enum and String, while the trailing !* rejects
	 * every other class met while reading the filter.
	 */
	private static final ObjectInputFilter BLOOM_FILTER_CLASSES = ObjectInputFilter.Config.createFilter(
			"com.google.common.hash.*;java.lang.Enum;java.lang.String;!*");



	public SummaryMessage(Host sender, BloomFilter<String> bf, int setSize) {
		super(MSG_CODE);
		this.sender = sender;
		this.knownActivePeers = bf;
		this.setSize = setSize;
	}

	public Host getSender() {
		return sender;
	}

	public int getSetSize() {
		return setSize;
	}

	/**
	 * Hosts are tested by their toString form, so the filter must have been filled with those same
	 * strings; with a null filter every query answers false.
	 */
	public boolean contains(Host h) {
		return knownActivePeers != null && knownActivePeers.mightContain(h.toString());
	}

	public boolean contains(String id) {
		return knownActivePeers != null && knownActivePeers.mightContain(id);
	}

	@Override
	public String toString() {
		return "SummaryMessage{" +
				"setSize=" + setSize +
				'}';
	}

	public static final ISerializer<SummaryMessage> serializer = new ISerializer<>() {

		@Override
		public void serialize(SummaryMessage m, ByteBuf out) throws IOException {
			Host.serializer.serialize(m.sender, out);
			out.writeInt(m.setSize);
			if(m.setSize > 0) {
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				ObjectOutputStream output;

				output = new ObjectOutputStream(byteArrayOutputStream);
				output.writeObject(m.knownActivePeers);
				
				byte[] representation = byteArrayOutputStream.toByteArray();
				logger.debug("Serialized bloom filter to a " + representation.length + "bytes (numebr of elementes is: " + m.getSetSize() + ") ");
	
				output.close();
				out.writeInt(representation.length);
				out.writeBytes(representation);
			}
		}

		@Override
		public SummaryMessage deserialize(ByteBuf in) throws IOException {
			Host sender = Host.serializer.deserialize(in);
			int setSize = in.readInt();
			BloomFilter<String> filter = null;
			if(setSize > 0) {
				int length = in.readInt();
				// Checked before allocating, so a negative or oversized length never reaches new
				// byte[]; for example, a length of 500 with 200 readable bytes fails here.
				if (length < 0 || length > in.readableBytes())
					throw new IOException("Invalid bloom filter length: " + length);
				byte[] representation = new byte[length];
				in.readBytes(representation);
				ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(representation));
				input.setObjectInputFilter(BLOOM_FILTER_CLASSES);
				
				try {
					filter = (BloomFilter<String>) input.readObject();
				} catch (InvalidClassException e) {
					throw e;
				} catch (ClassNotFoundException | IOException e) {
					throw new IOException("Failed to deserialize bloom filter", e);
				}
			}

			return new SummaryMessage(sender, filter, setSize);
		}
	};

}
