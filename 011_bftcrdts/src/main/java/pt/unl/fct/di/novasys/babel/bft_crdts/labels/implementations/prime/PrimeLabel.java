/*
 * Label whose causal order is divisibility of its number: a multiple comes after its divisor, and
 * two numbers where neither divides the other are concurrent. compareTo adds a plain numeric
 * order, and both methods reject labels of other types.
 */
package pt.unl.fct.di.novasys.babel.bft_crdts.labels.implementations.prime;

import java.math.BigInteger;
import java.util.Objects;

import pt.unl.fct.di.novasys.babel.bft_crdts.labels.CausalLabel;
import pt.unl.fct.di.novasys.babel.bft_crdts.labels.OrderedCausalLabel;

public record PrimeLabel(BigInteger prime) implements OrderedCausalLabel {

    @Override
    public int compareTo(OrderedCausalLabel o) {
        if (o instanceof PrimeLabel(BigInteger otherPrime))
            return prime.compareTo(otherPrime);
        else
            throw new IllegalArgumentException("Not a PrimeLabel");
    }

    @Override
    public int causalRelation(CausalLabel other) {
        if (other instanceof PrimeLabel(BigInteger otherPrime)) {
            if (prime.equals(otherPrime)) {
                return 0;
            } else if (prime.mod(otherPrime).equals(BigInteger.ZERO)) {
                return 1;
            } else if (otherPrime.mod(prime).equals(BigInteger.ZERO)) {
                return -1;
            } else {
                return 0;
            }
        } else {
            throw new IllegalArgumentException("Not a PrimeLabel");
        }
    }

    /**
     * Equality compares the numbers, matching the record's generated hashCode.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object instanceof PrimeLabel(BigInteger otherPrime))
            return Objects.equals(prime, otherPrime);
        else
            return false;
    }
}
