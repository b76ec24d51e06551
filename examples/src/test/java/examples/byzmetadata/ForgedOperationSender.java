/*
 * A Babel protocol registered under ByzMetadata's protocol id sends a server two
 * RemoteOperationMessages: one built with the sender's public key but the private key of a second
 * pair, then one signed with the sender's own private key. main builds both hosts and the topic
 * from the six arguments, registers and starts Babel, then calls init itself; init opens a TCP
 * connection to the server, sends both in that order and prints "SENT <forged id> <genuine id>"
 * for the test to read.
 */
package examples.byzmetadata;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Properties;
import java.util.TreeMap;

import pt.unl.fct.di.novasys.babel.core.Babel;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.ByzMetadata;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.messages.RemoteOperationMessage;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.OpPayload;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Operation;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Topic;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Test peer for ByzMetadataNodeTest: sends a server's ByzMetadata two operations on KS:COLL, first
 * one whose signature was made with another key than the sender key it names, then a correctly
 * signed one.
 * Args: ADDRESS PORT SERVER_IP SERVER_PORT KS COLL
 */
public class ForgedOperationSender extends GenericProtocol {

    private final Host server;
    private final Topic topic;
    private final int channelId;

    ForgedOperationSender(Host myself, Host server, Topic topic) throws Exception {
        // Uses ByzMetadata's protocol id, so the process can hold no real ByzMetadata protocol as
        // well.
        super("ForgedOperationSender", ByzMetadata.PROTOCOL_ID);
        this.server = server;
        this.topic = topic;
        Properties channelProps = new Properties();
        channelProps.setProperty("address", myself.getAddress().getHostAddress());
        channelProps.setProperty("port", "" + myself.getPort());
        // The channel listens on the address and port from the first two arguments.
        channelId = createChannel("TCPChannel", channelProps);
        // RemoteOperationMessage is the only message type this peer sends, so it is the only
        // serializer registered.
        registerMessageSerializer(channelId, RemoteOperationMessage.MSG_CODE, RemoteOperationMessage.serializer);
    }

    @Override
    public void init(Properties props) throws java.io.IOException {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            // Both key pairs below are 2048-bit RSA.
            gen.initialize(2048);
            KeyPair sender = gen.generateKeyPair();
            KeyPair other = gen.generateKeyPair();
            // The sender's public key is named, but the signing key is the other pair's private
            // key, so the signature cannot match.
            Operation forged = new Operation(topic, new TreeMap<>(),
                    new OpPayload(CommonOperationType.UPDATE, "forged".getBytes(StandardCharsets.UTF_8)),
                    sender.getPublic(), other.getPrivate());
            // Same topic, empty map and payload type, signed with the key pair it names.
            Operation genuine = new Operation(topic, new TreeMap<>(),
                    new OpPayload(CommonOperationType.UPDATE, "genuine".getBytes(StandardCharsets.UTF_8)),
                    sender.getPublic(), sender.getPrivate());
            // The connection is opened before either send.
            openConnection(server);
            sendMessage(new RemoteOperationMessage(forged), ByzMetadata.PROTOCOL_ID, server);
            sendMessage(new RemoteOperationMessage(genuine), ByzMetadata.PROTOCOL_ID, server);
            // The ids go to stdout, which the test parses in this order.
            System.out.println("SENT " + forged.getId() + " " + genuine.getId());
        } catch (Exception e) {
            // Any failure is wrapped to fit init's declared IOException.
            throw new java.io.IOException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        Host myself = new Host(InetAddress.getByName(args[0]), Integer.parseInt(args[1]));
        Host server = new Host(InetAddress.getByName(args[2]), Integer.parseInt(args[3]));
        ForgedOperationSender sender = new ForgedOperationSender(myself, server, new Topic(args[4], args[5]));
        Babel babel = Babel.getInstance();
        babel.registerProtocol(sender);
        babel.start();
        // init is called here by main, after Babel has started.
        sender.init(new Properties());
    }
}
