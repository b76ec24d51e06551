/*
 * Holds the outcome of looking up one object, identified by its pure ID, in one of two forms.
 * Either it carries the CRDT itself, or it carries no CRDT and instead one or more replication
 * policies (read, up-write, delete) for the caller to act on. Every field is final and set once
 * per constructor, and each constructor nulls whatever its form does not use. Callers must check
 * containsResult before using getNimbusCRDT, because the CRDT is null in the policy form and the
 * policy getters are null in the CRDT form.
 */
package pt.unl.fct.di.novasys.nimbus.utils;

import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationDeletePolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationReadPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplicationUpWritePolicies;
import pt.unl.fct.di.novasys.nimbus.utils.structures.updates.NimbusCRDT;

public class NimbusCRDTResult {
    private final String pureID;
    private final NimbusCRDT crdt;
    private final NimbusReplicationDeletePolicies replicationDeletePolicy;
    private final NimbusReplicationUpWritePolicies replicationUpWritePolicy;
    private final NimbusReplicationReadPolicies replicationReadPolicy;
    /**
     * True only when the CRDT constructor is used; all four policy constructors set it false, even
     * when a policy argument is null.
     */
    private final boolean containsResult;


    /**
     * CRDT form: all three policy fields are null, so the policy getters return null.
     */
    public NimbusCRDTResult(String pureID, NimbusCRDT nimbusCRDT) {
        this.pureID = pureID;
        this.crdt = nimbusCRDT;
        this.replicationDeletePolicy = null;
        this.replicationUpWritePolicy = null;
        this.replicationReadPolicy = null;
        this.containsResult = true;
    }

    /**
     * Each single-policy constructor sets exactly one policy, leaves the other two null and
     * carries no CRDT.
     */
    public NimbusCRDTResult(String pureID, NimbusReplicationReadPolicies replicationReadPolicy) {
        this.pureID = pureID;
        this.crdt = null;
        this.replicationDeletePolicy = null;
        this.replicationUpWritePolicy = null;
        this.replicationReadPolicy = replicationReadPolicy;
        this.containsResult = false;
    }

    public NimbusCRDTResult(String pureID, NimbusReplicationUpWritePolicies replicationUpWritePolicy) {
        this.pureID = pureID;
        this.crdt = null;
        this.replicationDeletePolicy = null;
        this.replicationUpWritePolicy = replicationUpWritePolicy;
        this.replicationReadPolicy = null;
        this.containsResult = false;
    }

    public NimbusCRDTResult(String pureID, NimbusReplicationDeletePolicies replicationDeletePolicy) {
        this.pureID = pureID;
        this.crdt = null;
        this.replicationDeletePolicy = replicationDeletePolicy;
        this.replicationUpWritePolicy = null;
        this.replicationReadPolicy = null;
        this.containsResult = false;
    }

    /**
     * Policy form with all three policies at once; the caller must null-check each getter, because
     * any argument may be passed as null.
     */
    public NimbusCRDTResult(String pureID, NimbusReplicationReadPolicies readPolicy, NimbusReplicationUpWritePolicies upWritePolicy, NimbusReplicationDeletePolicies deletePolicy){
        this.pureID = pureID;
        this.crdt = null;
        this.replicationDeletePolicy = deletePolicy;
        this.replicationUpWritePolicy = upWritePolicy;
        this.replicationReadPolicy = readPolicy;
        this.containsResult = false;
    }

    public String getPureID() {
        return this.pureID;
    }

    public NimbusCRDT getNimbusCRDT() {
        return this.crdt;
    }

    public NimbusReplicationDeletePolicies getReplicationDeletePolicy() {
        return this.replicationDeletePolicy;
    }

    public NimbusReplicationUpWritePolicies getReplicationUpWritePolicy() {
        return this.replicationUpWritePolicy;
    }

    public NimbusReplicationReadPolicies getReplicationReadPolicy() {
        return replicationReadPolicy;
    }

    /**
     * Returns the same flag as containsResult, so it is true only for results built with a CRDT.
     */
    public boolean isReplicating() {
        return this.containsResult;
    }

    public boolean containsResult() {
        return this.containsResult;
    }
}
