/*
 * Bridges storage requests from other Babel protocols to a Hyperledger Fabric smart contract
 * through the Fabric Gateway client. The constructor reads connection settings and registers the
 * request handlers. init then builds a TLS gRPC channel, an X.509 identity and a private-key
 * signer from files under CRYPTO_PATH, connects the gateway and resolves the contract, so requests
 * can only be served once init has completed. Execute requests are checked against the transaction
 * list and routed to write (submit) or read (evaluate). Both run the gateway call asynchronously
 * and pass the outcome to processResult, which sends the reply. Keyspace and collection requests
 * always get a NotSupportedReply.
 */
package pt.unl.fct.di.novasys.babel.adapters.blockchain;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import io.grpc.Grpc;
import io.grpc.ManagedChannel;
import io.grpc.TlsChannelCredentials;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hyperledger.fabric.client.CommitException;
import org.hyperledger.fabric.client.CommitStatusException;
import org.hyperledger.fabric.client.Contract;
import org.hyperledger.fabric.client.EndorseException;
import org.hyperledger.fabric.client.Gateway;
import org.hyperledger.fabric.client.GatewayException;
import org.hyperledger.fabric.client.SubmitException;
import org.hyperledger.fabric.client.identity.Identities;
import org.hyperledger.fabric.client.identity.Identity;
import org.hyperledger.fabric.client.identity.Signer;
import org.hyperledger.fabric.client.identity.Signers;
import org.hyperledger.fabric.client.identity.X509Identity;

import pt.unl.fct.di.novasys.babel.adapters.blockchain.utils.TransactionList;
import pt.unl.fct.di.novasys.babel.adapters.utils.ByteProtoPair;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.ExecuteJSONReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.ExecuteStatusReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.replies.NotSupportedReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.CreateCollectionRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.CreateKeySpaceRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.DeleteCollectionRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.DeleteKeySpaceRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.requests.ExecuteRequest;
import pt.unl.fct.di.novasys.babel.protocols.storage.utils.operations.BlockchainOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;

public class HyperLedgerFabric extends GenericProtocol {
    private static final String PROTOCOL_NAME = "HyperLedgerFabricAdaptor";
    private static final short PROTOCOL_ID = 703;
    private static final Logger logger = LogManager.getLogger(HyperLedgerFabric.class);
    /**
     * Assigned only in init; a handler that ran before init finished would find it null.
     */
    private Contract contract;
    private Gson gson;
    /**
     * Maps a transaction name, taken from the request's collection, to its argument names in call
     * order; a null list marks a transaction the contract does not offer.
     */
    private TransactionList transactionList;
    private String channelName;
    private String chaincodeName;
    /**
     * Static so the static gateway setup helpers can read them; they are assigned in the
     * constructor, which therefore has to run before init, and all instances share the last
     * assigned values.
     */
    private static String mspId;
    private static String peerEndpoint;


    public HyperLedgerFabric(TransactionList transactionsOnContract, Properties properties){
        super(PROTOCOL_NAME, PROTOCOL_ID);
        // No default here; newGrpcConnection reads this endpoint when init runs.
        peerEndpoint = properties.getProperty("PEER_ENDPOINT");
        mspId = properties.getProperty("MSP_ID", "ORG1MSP");
        channelName = properties.getProperty("CHANNEL_NAME", "mychannel");
        chaincodeName = properties.getProperty("CHAINCODE_NAME", "basic");


        transactionList = transactionsOnContract;

        // A failed handler registration ends the whole process with status 1 instead of leaving
        // the protocol partly wired.
        try {
            registerRequestHandler((short) 601, (req, protoID) ->
                    uponCreateKeySpaceRequest((CreateKeySpaceRequest) req, protoID));
            registerRequestHandler((short) 602, (req, protoID) ->
                    uponCreateCollectionRequest((CreateCollectionRequest) req, protoID));
            registerRequestHandler((short) 603, (req, protoID) ->
                    uponExecuteRequest((ExecuteRequest) req, protoID));
            registerRequestHandler((short) 605, (req, protoID) ->
                    uponDeleteKeySpaceRequest((DeleteKeySpaceRequest) req, protoID));
            registerRequestHandler((short) 604, (req, protoID) ->
                    uponDeleteCollectionRequest((DeleteCollectionRequest) req, protoID));
        } catch (HandlerRegistrationException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    @Override
    public void init(Properties props) throws HandlerRegistrationException, IOException {
        gson = new GsonBuilder().setPrettyPrinting().create();
        // Every certificate and key path below is resolved relative to this directory.
        Path CRYPTO_PATH = Paths.get(props.getProperty("CRYPTO_PATH"));
        try {
            var channel = newGrpcConnection(CRYPTO_PATH,props);

            // Each gateway phase gets its own deadline from properties: evaluate 5 s, endorse 15
            // s, submit 5 s and commit status 1 minute by default, with only the last in minutes.
            // A non-numeric value makes parseInt throw, and the catch below turns that into an
            // exit.
            var builder = Gateway.newInstance().identity(newIdentity(CRYPTO_PATH,props)).signer(newSigner(CRYPTO_PATH,props)).connection(channel)
                                .evaluateOptions(options -> options
                                        .withDeadlineAfter(Integer.parseInt(props.getProperty("EVALUATE_TIMEOUT", "5")), TimeUnit.SECONDS))
                .endorseOptions(options -> options
                        .withDeadlineAfter(Integer.parseInt(props.getProperty("ENDORSE_TIMEOUT", "15")), TimeUnit.SECONDS))
                .submitOptions(options -> options
                        .withDeadlineAfter(Integer.parseInt(props.getProperty("SUBMIT_TIMEOUT", "5")), TimeUnit.SECONDS))
                .commitStatusOptions(options -> options
                        .withDeadlineAfter(Integer.parseInt(props.getProperty("COMMIT_TIMEOUT", "1")), TimeUnit.MINUTES));
            var gateway = builder.connect();

            var network = gateway.getNetwork(channelName);
            contract = network.getContract(chaincodeName);
        } catch (Exception e ) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /*-------------------------------------- Request Handlers -------------------------------------------- */

    private void uponCreateKeySpaceRequest(CreateKeySpaceRequest req, short protoID) {
        sendReply(new NotSupportedReply(), protoID);
    }

    private void uponCreateCollectionRequest(CreateCollectionRequest req, short protoID) {
        sendReply(new NotSupportedReply(), protoID);
    }

    private void uponExecuteRequest(ExecuteRequest req, short protoID) {
        // The request's collection name serves as the transaction name throughout this class.
        List<String> transactionArgs = transactionList.getTransactionArgs(req.getCollection());
        if(transactionArgs == null) {
            sendReply(new NotSupportedReply(CommonOperationStatus.ERROR, "Transaction not supported in smart contract."), protoID);
            return;
        }
        if(!(req.getOperation() instanceof BlockchainOperation)) {
            sendReply(new NotSupportedReply(CommonOperationStatus.ERROR,"Invalid operation format."), protoID);
            return;
        }
        BlockchainOperation op = (BlockchainOperation) req.getOperation();
        // The passed argument names must be exactly the transaction's argument names, in any
        // order.
        if(!checkTransactionArgs(transactionArgs, new ArrayList<>(op.getArgsIdentifiers()))) {
            sendReply(new NotSupportedReply(CommonOperationStatus.ERROR,"Number of arguments is invalid for the given transaction."), protoID);
            return;
        }
        // INSERT, UPDATE and DELETE all change ledger state and go through write; only READ goes
        // through read.
        switch(op.getOperationType()) {
            case INSERT -> write(req, protoID);
            case UPDATE -> write(req, protoID);
            case READ -> read(req, protoID);
            case DELETE -> write(req, protoID);
        }
    }

    private void uponDeleteKeySpaceRequest(DeleteKeySpaceRequest req, short protoID) {
        sendReply(new NotSupportedReply(), protoID);
    }

    private void uponDeleteCollectionRequest(DeleteCollectionRequest req, short protoID) {
        sendReply(new NotSupportedReply(), protoID);
    }

    /*---------------------------------------- Operations ---------------------------------------- */

    private void write(ExecuteRequest req, short protoID) {
        BlockchainOperation op = (BlockchainOperation) req.getOperation();
        logger.debug(String.format("Submit Transaction: %s", req.getCollection()));
        // supplyAsync runs the blocking gateway call on the common fork-join pool, so this handler
        // returns at once and the reply is sent later from that pool thread.
        var finalResult = CompletableFuture.supplyAsync(() -> {
            try {
                // submitTransaction endorses the call, submits it for ordering and waits for its
                // commit, so it can block up to the combined deadlines set in init. Any of the
                // four caught Fabric failures becomes a pair with a null result, which
                // processResult reports as ERROR.
                var result = contract.submitTransaction(req.getCollection(), orderedArgs(req.getCollection(), op));
                return new ByteProtoPair(result, protoID);
            } catch(EndorseException | SubmitException | CommitStatusException | CommitException e) {
                e.printStackTrace();
                return new ByteProtoPair(null, protoID);
            }
        });
        finalResult.whenComplete((rs, exception) -> processResult(rs, exception, protoID));
    }

    private void read(ExecuteRequest req, short protoID) {
        BlockchainOperation op = (BlockchainOperation) req.getOperation();
        logger.debug(String.format("Read Transaction: %s", req.getCollection()));
        var finalResult = CompletableFuture.supplyAsync(() -> {
            try {
                // evaluateTransaction only queries a peer and commits nothing to the ledger; it is
                // bounded by the evaluate deadline.
                var result = contract.evaluateTransaction(req.getCollection(), orderedArgs(req.getCollection(), op));
                return new ByteProtoPair(result, protoID);
            } catch (NullPointerException | GatewayException e) {
                e.printStackTrace();
                return new ByteProtoPair(null, protoID);
            }
        });
        finalResult.whenComplete((rs, exception) -> processResult(rs, exception, protoID));    }

    /**
     * The reply goes back to protoID, whoever sent the ExecuteRequest. A transaction with a result
     * replies OK with the raw pair. A failed one (no result, or an exceptional future) replies
     * ERROR.
     */
    private void processResult(ByteProtoPair rs, Throwable exception, short protoID) {
        // When the future completed exceptionally, rs is null, but the exception test comes first
        // and short-circuits before rs is touched.
        if(exception != null || rs.getResult() == null) {
            System.err.println(exception != null ? exception.getMessage() : "Transaction failed.");
            sendReply(new ExecuteStatusReply(CommonOperationStatus.ERROR), protoID);
            return;
        }
        // The debug log shows pretty-printed JSON when the result parses as JSON, and otherwise
        // the raw bytes decoded as UTF-8.
        try {
            logger.debug(String.format("Result: %s", prettyJson(rs.getResult())));
        } catch (JsonParseException e) {
            logger.debug(String.format("Result: %s", new String(rs.getResult(), StandardCharsets.UTF_8)));
        }
        // rs carries the same protoID that write or read captured, so the reply reaches the
        // original requester.
        sendReply(new ExecuteJSONReply(CommonOperationStatus.OK, rs), rs.getProtoID());
    }

    /**
     * The argument values in the order the transaction list names the arguments.
     */
    private String[] orderedArgs(String transaction, BlockchainOperation op) {
        // Example: the list names [id, owner] and the args hold owner=bob and id=a1, giving ["a1",
        // "bob"]. The lookup relies on checkTransactionArgs having confirmed that every listed
        // name was passed.
        return transactionList.getTransactionArgs(transaction).stream().map(op.getArgs()::get).toArray(String[]::new);
    }

    /**
     * Sorting copies makes the comparison ignore order but not multiplicity, and leaves the
     * callers' lists unchanged. Expected [id, owner] matches passed [owner, id], yet [id, id] and
     * [id, owner, color] both fail.
     */
    private boolean checkTransactionArgs(List<String> expected, List<String> passed) {
        ArrayList<String> expectedAux = new ArrayList<>(expected);
        ArrayList<String> passedAux = new ArrayList<>(passed);
        Collections.sort(expectedAux);
        Collections.sort(passedAux);
        return expectedAux.equals(passedAux);
    }

    /*---------------------------------------- Gateway connection setup ---------------------------------------- */
    private static ManagedChannel newGrpcConnection(Path CRYPTO_PATH, Properties properties) throws IOException {
        Path PEER_TLS_CERT_PATH = CRYPTO_PATH.resolve(Paths.get(properties.getProperty("PEER_TLS_CERT_PATH")));
        // The peer's TLS certificate is read from PEER_TLS_CERT_PATH under CRYPTO_PATH and used as
        // the trust anchor for the server.
        var credentials = TlsChannelCredentials.newBuilder()
                .trustManager(PEER_TLS_CERT_PATH.toFile())
                .build();
        // Uses the endpoint stored by the constructor.
        return Grpc.newChannelBuilder(peerEndpoint, credentials).build();
    }

    private static Identity newIdentity(Path CRYPTO_PATH, Properties properties) throws IOException, CertificateException {
        Path USER_CERT_PATH = CRYPTO_PATH.resolve(Paths.get(properties.getProperty("USER_CERT_PATH")));
        java.security.cert.X509Certificate certificate;
        try (var certReader = Files.newBufferedReader(USER_CERT_PATH)) {
            certificate = Identities.readX509Certificate(certReader);
        }

        // Pairs the configured MSP ID, ORG1MSP by default, with the user certificate read from
        // USER_CERT_PATH.
        return new X509Identity(mspId, certificate);
    }

    private static Signer newSigner(Path CRYPTO_PATH, Properties properties) throws IOException, InvalidKeyException {
        java.security.PrivateKey privateKey;
        // try-with-resources closes the reader as soon as the key has been parsed.
        try (var keyReader = Files.newBufferedReader(getPrivateKeyPath(CRYPTO_PATH, properties))) {
            privateKey = Identities.readPrivateKey(keyReader);
        }

        return Signers.newPrivateKeySigner(privateKey);
    }

    private static Path getPrivateKeyPath(Path CRYPTO_PATH, Properties properties) throws IOException {
        Path USER_KEY_DIR_PATH = CRYPTO_PATH.resolve(Paths.get(properties.getProperty("USER_KEY_DIR_PATH")));
        // The stream from Files.list holds an open directory handle, so it is closed by
        // try-with-resources.
        try (var keyFiles = Files.list(USER_KEY_DIR_PATH)) {
            // Takes the first entry listed in USER_KEY_DIR_PATH, and listing order is not defined,
            // so with several files the choice depends on the file system. An empty directory
            // throws NoSuchElementException, which init turns into an exit.
            return keyFiles.findFirst().orElseThrow();
        }
    }

    /**
     * Throws JsonParseException when the bytes are not JSON; processResult catches it and logs the
     * raw text instead.
     */
    private String prettyJson(final byte[] json) {
        String jsonUTF8String = new String(json, StandardCharsets.UTF_8);
        var parsedJson = JsonParser.parseString(jsonUTF8String);
        return gson.toJson(parsedJson);
    }
}
