// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.network;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

public interface ISerializer<T> {

    void serialize(T t, ByteBuf out) throws IOException;

    T deserialize(ByteBuf in) throws IOException;
}
