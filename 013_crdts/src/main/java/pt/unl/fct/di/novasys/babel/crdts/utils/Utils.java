package pt.unl.fct.di.novasys.babel.crdts.utils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

/**
 * The same string encoding as the storage API's Utils, to which it delegates.
 */
public class Utils {

    public static void encodeUTF8(String value, ByteBuf out) {
        pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils.encodeUTF8(value, out);
    }

    public static String decodeUTF8(ByteBuf in) throws IOException {
        return pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils.decodeUTF8(in);
    }
}
