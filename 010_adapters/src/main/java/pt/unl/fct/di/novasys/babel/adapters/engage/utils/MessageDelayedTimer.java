/*
 * A Babel timer with code 401 that carries an EngageRequestMessage together with the id of the
 * protocol it belongs to.
 */
package pt.unl.fct.di.novasys.babel.adapters.engage.utils;

import pt.unl.fct.di.novasys.babel.adapters.engage.messages.EngageRequestMessage;
import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

public class MessageDelayedTimer extends ProtoTimer {
  public static final short TIMER_CODE = 401;
  private EngageRequestMessage message;
  private short protoID;

  public MessageDelayedTimer(EngageRequestMessage message, short protoID) {
    super(TIMER_CODE);
    this.message = message;
    this.protoID = protoID;
  }

  public EngageRequestMessage getMessage() {
    return message;
  }

  public short getProtoID() {
    return protoID;
  }

  /**
   * Returns this instance, so any clone shares the same message and protocol id.
   */
  @Override
  public ProtoTimer clone() {
    return this;
  }
}
