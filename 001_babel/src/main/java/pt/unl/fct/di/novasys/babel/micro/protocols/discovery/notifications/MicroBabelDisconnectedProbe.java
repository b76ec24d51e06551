/*
 * A Babel notification, id 31002, that carries the UUID of a probe that has disconnected;
 * subscribers read it back through getProbeID.
 */
package pt.unl.fct.di.novasys.babel.micro.protocols.discovery.notifications;

import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

/**
 * Supports:
 * - Probe Disconnection
 */
public class MicroBabelDisconnectedProbe extends ProtoNotification {
	
	public final static short NOTIFICATION_ID = 31002;
	
	private final UUID probeID;
	
	public MicroBabelDisconnectedProbe(UUID probeID) {
		super(NOTIFICATION_ID);
		this.probeID = probeID;
	}

	public UUID getProbeID() {
		return probeID;
	}
}
