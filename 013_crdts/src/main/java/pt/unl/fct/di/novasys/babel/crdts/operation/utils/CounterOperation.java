/*
 * Describes one counter update: an increment or decrement kind, the CRDT type it targets and an
 * int amount, and converts it to and from bytes. The serializer writes the shared header through
 * Operation.serialize and then the amount, and reads the same three fields back in that order.
 */
package pt.unl.fct.di.novasys.babel.crdts.operation.utils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.network.ISerializer;

public class CounterOperation extends Operation {
  private int value;

  public CounterOperation(OperationType opType, CRDTsTypes crdtType, int value) {
    super(opType, crdtType);
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public static ISerializer<CounterOperation> serializer = new ISerializer<>() {
    @Override public void serialize(CounterOperation op, ByteBuf out) throws IOException {
      Operation.serialize(op, out);
      out.writeInt(((CounterOperation) op).getValue());
    }

    @Override public CounterOperation deserialize(ByteBuf in) throws IOException {
      OperationType opType = OperationType.serializer.deserialize(in);
      CRDTsTypes crdtType = CRDTsTypes.serializer.deserialize(in);
      int value = in.readInt();
      return new CounterOperation(opType, crdtType, value);
    }
  };

}
