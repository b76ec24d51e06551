/*
 * Wraps one GroveLedMatrix animation in a Babel request tagged with id 8003, so whoever receives
 * it can read it back with getAnimation().
 */
package pt.unl.fct.di.tardis.babel.iot.controlprotocol.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.iot.device.i2c.GroveLedMatrix;

public class ShowAnimationRequest extends ProtoRequest {
  public static final short REQUEST_ID = 8003;
  private final GroveLedMatrix.Animation animation;

  /**
   * Null is not rejected here; it is stored and returned unchanged.
   */
  public ShowAnimationRequest(GroveLedMatrix.Animation animation) {
    super(REQUEST_ID);
    this.animation = animation;
  }

  public GroveLedMatrix.Animation getAnimation() {
    return animation;
  }
}
