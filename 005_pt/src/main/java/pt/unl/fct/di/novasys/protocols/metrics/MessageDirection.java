package pt.unl.fct.di.novasys.protocols.metrics;

/**
 * Enum representing the direction of a message in the context of metrics collection.
 *
 * <p>This enum is used to distinguish whether a message was sent or received,
 * allowing for better tracking and analysis of message flow in the system.</p>
 *
 * <p>Typical usage includes:</p>
 * <ul>
 *   <li>Tagging messages during transmission or reception</li>
 *   <li>Distinguishing between sent and received metric entries</li>
 *   <li>Logging and analyzing communication patterns</li>
 * </ul>
 */
public enum MessageDirection {
    /**
     * Indicates that the message was sent from the local node.
     */
    SENT,

    /**
     * Indicates that the message was received by the local node.
     */
    RECEIVED
}
