/*
 * Represents a coroutine context with no elements. Lookups find nothing, removing a key or folding
 * changes nothing, and adding another context returns that context, so EMPTY is the identity when
 * contexts are combined.
 */
package unnamed;

import java.io.Serializable;

public final class EmptyContext implements CoroutineContext, Serializable
{
    public static final EmptyContext EMPTY = new EmptyContext();

    @Override
    public final ContextElement get(final ContextKey key) {
        // Calling getClass throws NullPointerException on a null key, even though the result never
        // depends on the key.
        key.getClass();
        return null;
    }

    @Override
    public final CoroutineContext minusKey(final ContextKey key) {
        key.getClass();
        return this;
    }

    @Override
    public final Object fold(final Object o, final FoldOperation function2) {
        return o;
    }

    @Override
    public final int hashCode() {
        return 0;
    }

    @Override
    public final CoroutineContext plus(final CoroutineContext context) {
        context.getClass();
        return context;
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }
}
