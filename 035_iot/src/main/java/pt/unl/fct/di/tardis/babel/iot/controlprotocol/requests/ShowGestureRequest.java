/*
 * Wraps one PAJ7620 gesture type from GroveGestureDetector in a Babel request tagged 8005, and
 * hands it back through getGesture().
 */
package pt.unl.fct.di.tardis.babel.iot.controlprotocol.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.iot.device.i2c.GroveGestureDetector;

public class ShowGestureRequest extends ProtoRequest {
  public static final short REQUEST_ID = 8005;
  private final GroveGestureDetector.PAJ7620GestureType gesture;

  /**
   * The gesture is stored without checks, so a null value passes through unchanged.
   */
  public ShowGestureRequest(GroveGestureDetector.PAJ7620GestureType gesture) {
    super(REQUEST_ID);
    this.gesture = gesture;
  }

  public GroveGestureDetector.PAJ7620GestureType getGesture() {
    return gesture;
  }
}
