/*
 * Base for operations that carry an operation kind and a CRDT type. The static serialize writes
 * just these two fields, kind first; subclass serializers append their own fields and, when
 * reading, decode the two in the same order.
 */
package pt.unl.fct.di.novasys.babel.crdts.operation.utils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;

public abstract class Operation {
  protected final OperationType opType;
  protected final CRDTsTypes crdtType;

  public Operation(OperationType opType, CRDTsTypes crdtType) {
    this.opType = opType;
    this.crdtType = crdtType;
  }

  public OperationType getOpType() {
    return opType;
  }

  public CRDTsTypes getCrdtType() {
    return crdtType;
  }

  public static void serialize(Operation op, ByteBuf out) throws IOException {
    OperationType.serializer.serialize(op.getOpType(), out);
    CRDTsTypes.serializer.serialize(op.getCrdtType(), out);
  }
}
