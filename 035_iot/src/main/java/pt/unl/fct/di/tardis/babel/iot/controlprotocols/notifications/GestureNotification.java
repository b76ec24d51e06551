/*
 * Triggered by I2CInputControlProtocol for each accepted gesture once a watch request has already
 * been answered. It carries the handle and the gesture under id 4020, with input type GESTURE.
 */
package pt.unl.fct.di.tardis.babel.iot.controlprotocols.notifications;

import pt.unl.fct.di.novasys.iot.device.i2c.GroveGestureDetector;
import pt.unl.fct.di.tardis.babel.iot.api.DeviceHandle;
import pt.unl.fct.di.tardis.babel.iot.api.InputType;
import pt.unl.fct.di.tardis.babel.iot.api.notifications.IoTInput;

/**
 * A gesture a registered detector saw that a reactive request's threshold accepted.
 */
public class GestureNotification extends IoTInput<GroveGestureDetector.PAJ7620GestureType> {

    public static final short NOTIFICATION_ID = 4020;

    public GestureNotification(DeviceHandle handle, GroveGestureDetector.PAJ7620GestureType gesture) {
        super(NOTIFICATION_ID, handle, gesture, InputType.GESTURE);
    }
}
