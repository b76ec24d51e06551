/*
 * Catalogue of operations on replicated structures, in which each constant pairs the structure
 * kind it applies to with a generic operation kind. The two nested enums name those kinds, and
 * each outer constant is built from one of each when the class loads; getDataType and
 * OperationType read the pair back. All three serializers send a constant by its name as UTF-8
 * text through Utils and restore it with valueOf. Renaming or removing a constant therefore makes
 * earlier encodings unreadable, and an unknown name fails with IllegalArgumentException on decode.
 */
package pt.unl.fct.di.novasys.babel.protocols.storage.datatypes;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;

public enum ReplicatedStructuresOperations {
    SET_ADD(ReplicatedDataTypes.SET, StructureOperationTypes.ADD),
    SET_REMOVE(ReplicatedDataTypes.SET, StructureOperationTypes.REMOVE),
    SET_LOOKUP(ReplicatedDataTypes.SET, StructureOperationTypes.LOOKUP),
    SET_ITERATOR(ReplicatedDataTypes.SET, StructureOperationTypes.ITERATOR),

    MAP_PUT(ReplicatedDataTypes.MAP, StructureOperationTypes.PUT),
    MAP_GET(ReplicatedDataTypes.MAP, StructureOperationTypes.GET),
    MAP_DEL(ReplicatedDataTypes.MAP, StructureOperationTypes.DELETE),
    MAP_ITERATOR(ReplicatedDataTypes.MAP, StructureOperationTypes.ITERATOR),

    REGISTER_ASSIGN(ReplicatedDataTypes.REGISTER, StructureOperationTypes.ASSIGN),
    REGISTER_GET(ReplicatedDataTypes.REGISTER, StructureOperationTypes.GET),

    COUNTER_INC(ReplicatedDataTypes.COUNTER, StructureOperationTypes.INC),
    COUNTER_DEC(ReplicatedDataTypes.COUNTER, StructureOperationTypes.DEC),
    COUNTER_GET(ReplicatedDataTypes.COUNTER, StructureOperationTypes.GET),

    LIST_INSERT_AT(ReplicatedDataTypes.LIST, StructureOperationTypes.INSERT_AT),
    LIST_GET_AT(ReplicatedDataTypes.LIST, StructureOperationTypes.GET_AT),
    LIST_REMOVE_AT(ReplicatedDataTypes.LIST, StructureOperationTypes.REMOVE_AT),
    LIST_GET(ReplicatedDataTypes.LIST, StructureOperationTypes.GET),

    FLAG_ENABLE(ReplicatedDataTypes.FLAG, StructureOperationTypes.ENABLE),
    FLAG_DISABLE(ReplicatedDataTypes.FLAG, StructureOperationTypes.DISABLE),
    FLAG_GET(ReplicatedDataTypes.FLAG, StructureOperationTypes.GET),

    /**
     * Matrix operations reuse generic kinds from other structures: setting a cell maps to
     * INSERT_AT and setting the whole matrix maps to ASSIGN. An operation kind alone therefore
     * does not identify the operation; the data type is needed with it.
     */
    MATRIX_SET_CELL(ReplicatedDataTypes.MATRIX, StructureOperationTypes.INSERT_AT),
    MATRIX_SET(ReplicatedDataTypes.MATRIX, StructureOperationTypes.ASSIGN),
    MATRIX_GET(ReplicatedDataTypes.MATRIX, StructureOperationTypes.GET),
    MATRIX_GET_AT(ReplicatedDataTypes.MATRIX, StructureOperationTypes.GET_AT),
    MATRIX_CONTAINS(ReplicatedDataTypes.MATRIX, StructureOperationTypes.CONTAINS);

    public enum ReplicatedDataTypes{
        SET, MAP, REGISTER, LIST, COUNTER, FLAG, MATRIX;
        public static ISerializer<ReplicatedDataTypes> serializer = new ISerializer<>() {

            @Override
            public void serialize(ReplicatedDataTypes policy, ByteBuf out) throws IOException {
                Utils.encodeUTF8(policy.toString(), out);
            }

            @Override
            public ReplicatedDataTypes deserialize(ByteBuf in) throws IOException {
                // valueOf needs the exact constant name, and this round-trips because serialize
                // writes toString, which for these constants is the name.
                return ReplicatedDataTypes.valueOf(Utils.decodeUTF8(in));
            }
        };
    }

    public enum StructureOperationTypes{
        ADD, REMOVE, LOOKUP, ITERATOR,
        /**
         * GET is shared by map, register, counter, list, flag and matrix operations, and ITERATOR
         * by set and map, so consumers must switch on the data type as well.
         */
        ASSIGN, GET,
        PUT, DELETE,
        INC, DEC,
        INSERT_AT, REMOVE_AT, GET_AT,
        ENABLE, DISABLE,
        CONTAINS;

        public static ISerializer<StructureOperationTypes> serializer = new ISerializer<>() {
            @Override
            public void serialize(StructureOperationTypes policy, ByteBuf out) throws IOException {
                Utils.encodeUTF8(policy.toString(), out);
            }

            @Override
            public StructureOperationTypes deserialize(ByteBuf in) throws IOException {
                return StructureOperationTypes.valueOf(Utils.decodeUTF8(in));
            }
        };
    }

    /**
     * Set once per constant by the constructor and not reassigned anywhere in this enum.
     */
    private ReplicatedDataTypes dataType;
    private StructureOperationTypes opType;
    ReplicatedStructuresOperations(ReplicatedDataTypes dataType, StructureOperationTypes opType){
        this.dataType = dataType;
        this.opType = opType;
    }

    public ReplicatedDataTypes getDataType(){
        return dataType;
    }
    public StructureOperationTypes OperationType(){
        return opType;
    }

    public static ISerializer<ReplicatedStructuresOperations> serializer = new ISerializer<>() {
        @Override
        public void serialize(ReplicatedStructuresOperations policy, ByteBuf out) throws IOException {
            Utils.encodeUTF8(policy.toString(), out);
        }

        @Override
        public ReplicatedStructuresOperations deserialize(ByteBuf in) throws IOException {
            return ReplicatedStructuresOperations.valueOf(Utils.decodeUTF8(in));
        }
    };
}
