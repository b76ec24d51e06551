/*
 * Implements an insertion-ordered set with a size cap: adding past the cap drops the oldest
 * element, and re-adding an existing element moves it to the newest end.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.client_server.server;

import java.util.LinkedHashSet;
import java.util.Objects;

public class EvictingSequencedSet<E> extends LinkedHashSet<E> {

    private final int maxSize;

    public EvictingSequencedSet(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Returns the evicted element or null. With maxSize 2, adding a, b, c returns null, null, a
     * and leaves {b, c}.
     */
    public E addAndEvict(E e) {
        super.addLast(e);
        if (size() > maxSize) {
            return super.removeFirst();
        }
        return null;
    }

    @Override
    public boolean add(E e) {
        addAndEvict(e);
        // Always reports true, even when the element was already present and was only moved.
        return true;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof EvictingSequencedSet<?> that)) return false;
        if (!super.equals(object)) return false;
        return maxSize == that.maxSize;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), maxSize);
    }
}
