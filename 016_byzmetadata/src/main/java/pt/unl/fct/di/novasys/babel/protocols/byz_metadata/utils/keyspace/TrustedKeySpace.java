/*
 * Issues signed tickets for an operation's dependencies in a keyspace whose causality graph is a
 * TrustedCausalityDAG. generateAssociatedTickets reads the tickets already known for the operation
 * and groups them by the operation id they cover. It then walks the dependencies, skipping those
 * in the operation's own collection, and may have the DAG sign a ticket for each one. Each new
 * ticket goes into ticketStore and into the returned set.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.keyspace;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Operation;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Ticket;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Topic;
import pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.dag.TrustedCausalityDAG;
import pt.unl.fct.di.novasys.network.data.Bytes;

public class TrustedKeySpace extends KeySpace {

    public TrustedKeySpace(String keyspaceName, short numTicketReplies, short associatedProtocol) {
        super(keyspaceName, numTicketReplies, associatedProtocol);
        // generateAssociatedTickets casts dag to TrustedCausalityDAG, and this assignment is what
        // makes that cast hold.
        dag = new TrustedCausalityDAG();
    }

    public Set<Ticket> generateAssociatedTickets(Operation op, int numTicketReplies, PublicKey publicKey,
                                                 PrivateKey privateKey) {
        assert keyspaceName.equals(op.getTopic().keyspace());

        HashSet<Ticket> newTickets = new HashSet<>();

        Set<Ticket> existingTickets = fetchAssociatedTickets(Set.of(op));

        // Example: with numTicketReplies 3, a dependency with two tickets from other issuers gets
        // a new one. With three tickets, or with one signed by publicKey, it gets none. A
        // dependency absent from this map always gets one.
        Map<Bytes, List<Ticket>> existingTicketsPerIds = existingTickets.stream().collect(Collectors.groupingBy(Ticket::getOpId));

        op.getDependencies().forEach((coll, deps) -> {
            for (Bytes dep : deps) {
                if (op.getCollection().equals(coll))
                    continue;
                List<Ticket> existingTicketsForDep = existingTicketsPerIds.get(dep);
                // only issue a ticket while there are too few and none of them comes from this node
                if (existingTicketsForDep == null || (existingTicketsForDep.size() < numTicketReplies &&
                        existingTicketsForDep.stream().noneMatch(t -> t.getIssuer().equals(publicKey)))) {

                    Ticket ticket = ((TrustedCausalityDAG) dag).generateTicket(dep, new Topic(keyspaceName, coll),
                            publicKey, privateKey);
                    ticketStore.addTicket(ticket);
                    newTickets.add(ticket);
                }
            }
        });
        return newTickets;
    }
}
