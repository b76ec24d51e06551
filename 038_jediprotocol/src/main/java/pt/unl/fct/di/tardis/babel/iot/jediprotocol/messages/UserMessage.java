package pt.unl.fct.di.tardis.babel.iot.jediprotocol.messages;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A user's action as broadcast payload: the magic "JEDI" followed by host, alias and text, each as
 * modified UTF-8 with a two-byte length.
 */
public class UserMessage {

    public static final byte[] MAGIC = {'J', 'E', 'D', 'I'};

    private final String host;
    private final String alias;
    private final String text;

    public UserMessage(String host, String alias, String text) {
        this.host = host;
        this.alias = alias;
        this.text = text;
    }

    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(MAGIC);
        out.writeUTF(host);
        out.writeUTF(alias);
        out.writeUTF(text);
        out.flush();
        return bytes.toByteArray();
    }
}
