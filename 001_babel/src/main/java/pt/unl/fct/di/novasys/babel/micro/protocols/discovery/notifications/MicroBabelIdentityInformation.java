/*
 * A Babel notification, id 31001, that carries the UUID identifying the local instance, so other
 * protocols can learn it through getLocalIdentifier.
 */
package pt.unl.fct.di.novasys.babel.micro.protocols.discovery.notifications;

import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

/**
 * Supports:
 * - Propagate the identity of the local instance
 */
public class MicroBabelIdentityInformation extends ProtoNotification {

	public final static short NOTIFICATION_ID = 31001;

	private final UUID localIdentifier;

	public MicroBabelIdentityInformation(UUID id) {
		super(NOTIFICATION_ID);
		this.localIdentifier = id;
	}

	public UUID getLocalIdentifier() {
		return localIdentifier;
	}
}
