/*
 * Generic pair with final fields and value equality on both parts, usable as a map or set key.
 * Nulls are allowed because comparison and hashing go through Objects.
 */
package unnamed;

import java.util.Objects;

public class StatePair<A, B> {
    public final A first;
    public final B second;

    public StatePair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StatePair)) return false;
        StatePair<?, ?> that = (StatePair<?, ?>) o;
        return Objects.equals(first, that.first) && Objects.equals(second, that.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}
