package pt.unl.fct.di.novasys.babel.core.adaptive.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

/**
 * Raised by an adaptive protocol when a field was reconfigured.
 */
public class ReconfigurationSucceeded extends ProtoNotification {

    public static final short NOTIFICATION_ID = 702;

    private final String fieldName;
    private final Class<?> valueType;
    private final String protocolClass;

    /**
     * @param fieldName the field that was reconfigured.
     * @param valueType the type of the value it was set to.
     * @param protocolClass the canonical name of the reconfigured protocol's class.
     */
    public ReconfigurationSucceeded(String fieldName, Class<?> valueType, String protocolClass) {
        super(NOTIFICATION_ID);
        this.fieldName = fieldName;
        this.valueType = valueType;
        this.protocolClass = protocolClass;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Class<?> getValueType() {
        return valueType;
    }

    public String getProtocolClass() {
        return protocolClass;
    }

    @Override
    public String toString() {
        return "Field " + fieldName + " of " + protocolClass + " reconfigured with a value of type " + valueType.getCanonicalName();
    }
}
