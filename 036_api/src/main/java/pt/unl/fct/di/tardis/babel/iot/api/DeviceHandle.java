package pt.unl.fct.di.tardis.babel.iot.api;

import java.util.Objects;

/**
 * Names a registered device: its type, the alias it was registered under and the id of the control
 * protocol that owns it. Two handles are equal when all three match.
 */
public class DeviceHandle {

    private final DeviceType deviceType;
    private final String deviceAlias;
    private final short protocolId;

    public DeviceHandle(DeviceType deviceType, String deviceAlias, short protocolId) {
        this.deviceType = deviceType;
        this.deviceAlias = deviceAlias;
        this.protocolId = protocolId;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public String getDeviceAlias() {
        return deviceAlias;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof DeviceHandle other))
            return false;
        return deviceType == other.deviceType && protocolId == other.protocolId
                && Objects.equals(deviceAlias, other.deviceAlias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceType, deviceAlias, protocolId);
    }

    @Override
    public String toString() {
        return deviceType + "(" + deviceAlias + ")@" + protocolId;
    }
}
