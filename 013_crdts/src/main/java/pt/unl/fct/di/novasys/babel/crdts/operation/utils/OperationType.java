/*
 * Lists the counter operation kinds, each tied to a text label that is its wire form. The
 * serializer writes that label as UTF-8 and reads it back by scanning the constants for an equal
 * label.
 */
package pt.unl.fct.di.novasys.babel.crdts.operation.utils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;

public enum OperationType {

  INCREMENT("COUNTER-inc"), DECREMENT("COUNTER-dec");

  String type;

  OperationType(String type) {
    this.type = type;
  }

  String getType() {
    return this.type;
  }

  public static ISerializer<OperationType> serializer = new ISerializer<>() {
    @Override public void serialize(OperationType vv, ByteBuf out) throws IOException {
      Utils.encodeUTF8(vv.type, out);
    }

    @Override public OperationType deserialize(ByteBuf in) throws IOException {
      String type = Utils.decodeUTF8(in);
      // The wire form is the type label, not the constant name
      for (OperationType opType : OperationType.values()) {
        if (opType.type.equals(type))
          return opType;
      }
      // With no label match, the text is tried as a constant name, and valueOf throws
      // IllegalArgumentException if that fails too.
      return OperationType.valueOf(type);
    }
  };
}
