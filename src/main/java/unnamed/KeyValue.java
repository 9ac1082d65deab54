/*
 * A serializable pair with final fields, equality by value and a "(key, value)" string form.
 * Arrays of these pairs are turned into event maps through MapUtils.mapOf.
 */
package unnamed;

import java.io.Serializable;

public final class KeyValue implements Serializable {
    public final Object key;
    public final Object value;

    public KeyValue(Serializable serializable, Object obj) {
        this.key = serializable;
        this.value = obj;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof KeyValue)) {
            return false;
        }
        KeyValue pair = (KeyValue) obj;
        return ObjectUtil.areEqual(this.key, pair.key) && ObjectUtil.areEqual(this.value, pair.value);
    }

    @Override
    public final int hashCode() {
        // Computes 31 * hash(key) + hash(value), where null counts as 0. For example, a key
        // hashing to 2 with a null value gives 62. Equal pairs always get equal hashes, as equals
        // requires.
        Object obj = this.key;
        int i = 0;
        int hashCode = (obj != null ? obj.hashCode() : 0) * 31;
        Object obj2 = this.value;
        if (obj2 != null) {
            i = obj2.hashCode();
        }
        return hashCode + i;
    }

    @Override
    public final String toString() {
        return "(" + this.key + ", " + this.value + ")";
    }
}
