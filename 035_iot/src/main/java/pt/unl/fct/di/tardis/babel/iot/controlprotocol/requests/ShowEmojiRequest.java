/*
 * Wraps one GroveLedMatrix emoji in a Babel request tagged 8002, which sets it apart from the
 * animation (8003) and gesture (8005) requests.
 */
package pt.unl.fct.di.tardis.babel.iot.controlprotocol.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.iot.device.i2c.GroveLedMatrix;

public class ShowEmojiRequest extends ProtoRequest {
  public static final short REQUEST_ID = 8002;
  private final GroveLedMatrix.Emoji emoji;

  /**
   * Null is accepted and later returned as is by getEmoji().
   */
  public ShowEmojiRequest(GroveLedMatrix.Emoji emoji) {
    super(REQUEST_ID);
    this.emoji = emoji;
  }

  public GroveLedMatrix.Emoji getEmoji() {
    return emoji;
  }
}
