// Stand-in for a Hyperledger Fabric peer's Gateway service (no Fabric network can be had here): a gRPC
// server over TLS on 127.0.0.1 that evaluates, endorses, submits and reports the commit status of the
// "basic" chaincode's transactions (AssetChaincode) on one channel, on an in-memory world state.
// Usage: FabricGatewayServer <crypto dir> [port, default 19300] — makes the crypto material it lacks.
package stubs.fabric;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import io.grpc.Server;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.TlsServerCredentials;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import org.hyperledger.fabric.protos.common.ChannelHeader;
import org.hyperledger.fabric.protos.common.Envelope;
import org.hyperledger.fabric.protos.common.Header;
import org.hyperledger.fabric.protos.common.Payload;
import org.hyperledger.fabric.protos.common.SignatureHeader;
import org.hyperledger.fabric.protos.gateway.CommitStatusRequest;
import org.hyperledger.fabric.protos.gateway.CommitStatusResponse;
import org.hyperledger.fabric.protos.gateway.EndorseRequest;
import org.hyperledger.fabric.protos.gateway.EndorseResponse;
import org.hyperledger.fabric.protos.gateway.EvaluateRequest;
import org.hyperledger.fabric.protos.gateway.EvaluateResponse;
import org.hyperledger.fabric.protos.gateway.GatewayGrpc;
import org.hyperledger.fabric.protos.gateway.SignedCommitStatusRequest;
import org.hyperledger.fabric.protos.gateway.SubmitRequest;
import org.hyperledger.fabric.protos.gateway.SubmitResponse;
import org.hyperledger.fabric.protos.msp.SerializedIdentity;
import org.hyperledger.fabric.protos.peer.ChaincodeAction;
import org.hyperledger.fabric.protos.peer.ChaincodeActionPayload;
import org.hyperledger.fabric.protos.peer.ChaincodeEndorsedAction;
import org.hyperledger.fabric.protos.peer.ChaincodeID;
import org.hyperledger.fabric.protos.peer.ChaincodeInput;
import org.hyperledger.fabric.protos.peer.ChaincodeInvocationSpec;
import org.hyperledger.fabric.protos.peer.ChaincodeProposalPayload;
import org.hyperledger.fabric.protos.peer.Proposal;
import org.hyperledger.fabric.protos.peer.ProposalResponsePayload;
import org.hyperledger.fabric.protos.peer.Response;
import org.hyperledger.fabric.protos.peer.SignedProposal;
import org.hyperledger.fabric.protos.peer.Transaction;
import org.hyperledger.fabric.protos.peer.TransactionAction;
import org.hyperledger.fabric.protos.peer.TxValidationCode;

public final class FabricGatewayServer extends GatewayGrpc.GatewayImplBase implements AutoCloseable {

    public static final int DEFAULT_PORT = 19300;

    private final String mspId;
    private final String channelName;
    private final String chaincodeName;
    private final Server server;

    // World state, endorsed write sets by transaction id, and commit results; guarded by this.
    private final TreeMap<String, String> state = new TreeMap<>();
    /**
     * Endorsed write sets stay on this server, keyed by transaction id, and are never sent to the
     * client, unlike Fabric, where the read-write set travels inside the endorsed transaction and
     * peers keep nothing between endorse and submit; an endorsement that is never submitted stays
     * in this map.
     */
    private final Map<String, Map<String, String>> endorsed = new HashMap<>();
    private final Map<String, TxValidationCode> committed = new HashMap<>();
    /**
     * Each successful submit makes one block, so this counts committed transactions, whereas
     * Fabric's ordering service batches transactions into blocks.
     */
    private long blockNumber;

    /**
     * Listens on the given address with the TLS certificate and key in cryptoDir (see CryptoMaterial);
     * accepts requests signed by identities of mspId for chaincodeName on channelName.
     */
    public FabricGatewayServer(InetSocketAddress address, Path cryptoDir, String mspId, String channelName, String chaincodeName)
            throws IOException, GeneralSecurityException {
        this.mspId = mspId;
        this.channelName = channelName;
        this.chaincodeName = chaincodeName;
        CryptoMaterial.ensure(cryptoDir, mspId);
        var credentials = TlsServerCredentials.create(cryptoDir.resolve(CryptoMaterial.TLS_CERT).toFile(),
                cryptoDir.resolve(CryptoMaterial.TLS_KEY).toFile());
        this.server = NettyServerBuilder.forAddress(address, credentials).addService(this).build().start();
    }

    public int getPort() {
        return server.getPort();
    }

    @Override
    public void close() {
        server.shutdownNow();
    }

    /* ------------------------------------ Gateway service ------------------------------------ */

    @Override
    public void evaluate(EvaluateRequest request, StreamObserver<EvaluateResponse> out) {
        try {
            Invocation inv = invocation(request.getProposedTransaction());
            byte[] result;
            synchronized (this) {
                result = AssetChaincode.invoke(inv.function, inv.args, new AssetChaincode.Simulation(state));
            }
            out.onNext(EvaluateResponse.newBuilder().setResult(ok(result)).build());
            out.onCompleted();
        } catch (AssetChaincode.ChaincodeException e) {
            out.onError(Status.UNKNOWN.withDescription("evaluate call to endorser returned error: chaincode response 500, "
                    + e.getMessage()).asRuntimeException());
        } catch (StatusRuntimeException e) {
            out.onError(e);
        }
    }

    @Override
    public void endorse(EndorseRequest request, StreamObserver<EndorseResponse> out) {
        try {
            Invocation inv = invocation(request.getProposedTransaction());
            AssetChaincode.Simulation sim;
            byte[] result;
            synchronized (this) {
                sim = new AssetChaincode.Simulation(state);
                result = AssetChaincode.invoke(inv.function, inv.args, sim);
                endorsed.put(inv.txId, sim.getWrites());
            }
            out.onNext(EndorseResponse.newBuilder().setPreparedTransaction(transactionEnvelope(inv, result)).build());
            out.onCompleted();
        } catch (AssetChaincode.ChaincodeException e) {
            out.onError(Status.ABORTED.withDescription("failed to endorse transaction: chaincode response 500, "
                    + e.getMessage()).asRuntimeException());
        } catch (StatusRuntimeException e) {
            out.onError(e);
        }
    }

    @Override
    public void submit(SubmitRequest request, StreamObserver<SubmitResponse> out) {
        try {
            Envelope envelope = request.getPreparedTransaction();
            Payload payload = Payload.parseFrom(envelope.getPayload());
            // Only the client's signature is checked here; there is no ordering,
            // endorsement-policy or read-conflict validation, and the stored writes commit at once
            // as VALID, whereas Fabric commits asynchronously after ordering and validation.
            verify(payload.getHeader().getSignatureHeader(), envelope.getPayload(), envelope.getSignature());
            String txId = ChannelHeader.parseFrom(payload.getHeader().getChannelHeader()).getTxId();
            synchronized (this) {
                Map<String, String> writes = endorsed.remove(txId);
                if (writes == null)
                    throw Status.FAILED_PRECONDITION.withDescription("transaction " + txId + " was not endorsed").asRuntimeException();
                AssetChaincode.Simulation.apply(state, writes);
                committed.put(txId, TxValidationCode.VALID);
                blockNumber++;
            }
            out.onNext(SubmitResponse.getDefaultInstance());
            out.onCompleted();
        } catch (InvalidProtocolBufferException e) {
            out.onError(Status.INVALID_ARGUMENT.withDescription(e.getMessage()).asRuntimeException());
        } catch (StatusRuntimeException e) {
            out.onError(e);
        }
    }

    @Override
    public void commitStatus(SignedCommitStatusRequest request, StreamObserver<CommitStatusResponse> out) {
        try {
            CommitStatusRequest status = CommitStatusRequest.parseFrom(request.getRequest());
            verifyIdentity(status.getIdentity(), request.getRequest(), request.getSignature());
            TxValidationCode code;
            long block;
            synchronized (this) {
                code = committed.get(status.getTransactionId());
                block = blockNumber;
            }
            // An unknown transaction fails at once with NOT_FOUND, unlike a real Gateway, which
            // waits until the transaction commits; the block number returned is the latest count,
            // not the block that holds this transaction.
            if (code == null)
                throw Status.NOT_FOUND.withDescription("transaction " + status.getTransactionId() + " not found").asRuntimeException();
            out.onNext(CommitStatusResponse.newBuilder().setResult(code).setBlockNumber(block).build());
            out.onCompleted();
        } catch (InvalidProtocolBufferException e) {
            out.onError(Status.INVALID_ARGUMENT.withDescription(e.getMessage()).asRuntimeException());
        } catch (StatusRuntimeException e) {
            out.onError(e);
        }
    }

    /* ------------------------------------ Proposal handling ------------------------------------ */

    private record Invocation(String txId, Header header, ByteString proposalPayload, ChaincodeID chaincodeId,
                              String function, List<String> args) {
    }

    /**
     * Decodes a signed proposal, checking its signature, channel and chaincode.
     */
    private Invocation invocation(SignedProposal signed) {
        try {
            Proposal proposal = Proposal.parseFrom(signed.getProposalBytes());
            Header header = Header.parseFrom(proposal.getHeader());
            verify(header.getSignatureHeader(), signed.getProposalBytes(), signed.getSignature());
            // The transaction id is taken as the client gives it; Fabric also checks that it is
            // the hash of the proposal's nonce and creator.
            ChannelHeader channelHeader = ChannelHeader.parseFrom(header.getChannelHeader());
            if (!channelName.equals(channelHeader.getChannelId()))
                throw Status.NOT_FOUND.withDescription("channel " + channelHeader.getChannelId() + " not found").asRuntimeException();
            ChaincodeInvocationSpec spec = ChaincodeInvocationSpec.parseFrom(ChaincodeProposalPayload.parseFrom(proposal.getPayload()).getInput());
            ChaincodeID chaincodeId = spec.getChaincodeSpec().getChaincodeId();
            if (!chaincodeName.equals(chaincodeId.getName()))
                throw Status.NOT_FOUND.withDescription("chaincode " + chaincodeId.getName() + " not found").asRuntimeException();
            ChaincodeInput input = spec.getChaincodeSpec().getInput();
            if (input.getArgsCount() == 0)
                throw Status.INVALID_ARGUMENT.withDescription("no transaction name").asRuntimeException();
            List<String> args = new ArrayList<>();
            for (int i = 1; i < input.getArgsCount(); i++)
                args.add(input.getArgs(i).toString(StandardCharsets.UTF_8));
            return new Invocation(channelHeader.getTxId(), header, proposal.getPayload(), chaincodeId,
                    input.getArgs(0).toString(StandardCharsets.UTF_8), args);
        } catch (InvalidProtocolBufferException e) {
            throw Status.INVALID_ARGUMENT.withDescription(e.getMessage()).asRuntimeException();
        }
    }

    /**
     * The transaction envelope the client signs and submits; its single action carries the
     * chaincode's response (the result the client reads back).
     */
    private Envelope transactionEnvelope(Invocation inv, byte[] result) {
        // The action carries only the chaincode response: no read-write set in its results and no
        // endorsement signatures in the endorsed action, both of which a real Gateway's prepared
        // transaction holds.
        ChaincodeAction action = ChaincodeAction.newBuilder().setResponse(ok(result)).setChaincodeId(inv.chaincodeId).build();
        ProposalResponsePayload responsePayload = ProposalResponsePayload.newBuilder()
                .setProposalHash(ByteString.copyFrom(sha256(inv.proposalPayload.toByteArray())))
                .setExtension(action.toByteString()).build();
        ChaincodeActionPayload actionPayload = ChaincodeActionPayload.newBuilder()
                .setChaincodeProposalPayload(inv.proposalPayload)
                .setAction(ChaincodeEndorsedAction.newBuilder().setProposalResponsePayload(responsePayload.toByteString())).build();
        Transaction transaction = Transaction.newBuilder().addActions(TransactionAction.newBuilder()
                .setHeader(inv.header.getSignatureHeader()).setPayload(actionPayload.toByteString())).build();
        Payload payload = Payload.newBuilder().setHeader(inv.header).setData(transaction.toByteString()).build();
        return Envelope.newBuilder().setPayload(payload.toByteString()).build();
    }

    private static Response ok(byte[] result) {
        return Response.newBuilder().setStatus(200).setPayload(ByteString.copyFrom(result)).build();
    }

    /* ------------------------------------ Signatures ------------------------------------ */

    private void verify(ByteString signatureHeader, ByteString message, ByteString signature) throws InvalidProtocolBufferException {
        verifyIdentity(SignatureHeader.parseFrom(signatureHeader).getCreator(), message, signature);
    }

    /**
     * The creator must be an X.509 identity of this server's MSP whose key signed the message.
     */
    private void verifyIdentity(ByteString creator, ByteString message, ByteString signature) throws InvalidProtocolBufferException {
        SerializedIdentity identity = SerializedIdentity.parseFrom(creator);
        if (!mspId.equals(identity.getMspid()))
            throw Status.PERMISSION_DENIED.withDescription("unknown MSP " + identity.getMspid()).asRuntimeException();
        // Any certificate whose MSP id matches is accepted if its key made the signature; it is
        // not checked against the MSP's root or intermediate certificates, as a Fabric MSP would
        // do.
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(identity.getIdBytes().toByteArray()));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(cert.getPublicKey());
            verifier.update(message.toByteArray());
            if (verifier.verify(signature.toByteArray()))
                return;
        } catch (GeneralSecurityException e) {
            throw Status.PERMISSION_DENIED.withDescription("bad creator or signature: " + e.getMessage()).asRuntimeException();
        }
        throw Status.PERMISSION_DENIED.withDescription("signature does not match the creator").asRuntimeException();
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: FabricGatewayServer <crypto dir> [port]");
            System.exit(1);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        Path crypto = Path.of(args[0]).toAbsolutePath();
        FabricGatewayServer gateway = new FabricGatewayServer(new InetSocketAddress("127.0.0.1", port), crypto, "ORG1MSP", "mychannel", "basic");
        System.out.println("Fabric Gateway stand-in on 127.0.0.1:" + gateway.getPort() + " (MSP ORG1MSP, channel mychannel, chaincode basic),"
                + " crypto material in " + crypto);
        Runtime.getRuntime().addShutdownHook(new Thread(gateway::close));
        gateway.server.awaitTermination();
    }
}
