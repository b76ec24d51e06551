/*
 * Declares the one method by which a value writes itself into a Netty buffer.
 */
package pt.unl.fct.di.novasys.babel.crdts.utils.datatypes;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

public interface Serializable {
    void serialize(ByteBuf out) throws IOException;
}
