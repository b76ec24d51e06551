package pt.unl.fct.di.novasys.babel.core.adaptive.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

/**
 * Raised by an adaptive protocol when a field could not be reconfigured.
 */
public class ReconfigurationFailed extends ProtoNotification {

    public static final short NOTIFICATION_ID = 700;

    /**
     * Why a reconfiguration failed.
     */
    public enum Reason {
        WRONG_PARAM_TYPE, NON_ADAPTIVE_FIELD, UNEXPECTED
    }

    private final String fieldName;
    private final Object value;
    private final String message;
    private final Exception exception;

    /**
     * @param fieldName the field that was being reconfigured.
     * @param value the value it was being set to.
     * @param message a description of the failure.
     * @param exception the exception that caused the failure, or null.
     */
    public ReconfigurationFailed(String fieldName, Object value, String message, Exception exception) {
        super(NOTIFICATION_ID);
        this.fieldName = fieldName;
        this.value = value;
        this.message = message;
        this.exception = exception;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getValue() {
        return value;
    }

    public String getMessage() {
        return message;
    }

    public Exception getException() {
        return exception;
    }

    @Override
    public String toString() {
        return "Reconfiguration of field " + fieldName + " with value " + value + " failed: " + message
                + (exception == null ? "" : " (" + exception + ")");
    }
}
