/*
 * A set of elements, each found by its key. Contexts combine with plus, where an element replaces
 * the one with the same key, and fold visits every element in order.
 */
package unnamed;

public interface CoroutineContext {
    ContextElement get(ContextKey key);

    Object fold(Object initial, FoldOperation operation);

    CoroutineContext plus(CoroutineContext context);

    CoroutineContext minusKey(ContextKey key);
}
