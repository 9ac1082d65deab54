/*
 * A singleton coroutine-context element that is its own key, so it forms a one-entry context.
 * Looking up its key returns it, and removing that key leaves the empty context. Folding applies
 * the operation once to this element, and plus defers to the shared combining helper.
 */
package unnamed;

public final class ContextElementKey implements ContextElement, ContextKey {
    public static final ContextElementKey INSTANCE = new ContextElementKey();

    @Override
    public final Object fold(Object obj, FoldOperation foldOperation) {
        return foldOperation.apply(obj, this);
    }

    @Override
    public final ContextElement get(ContextKey contextKey) {
        if (!ObjectUtil.areEqual(this, contextKey)) {
            return null;
        }
        return this;
    }

    @Override
    public final ContextKey getKey() {
        return this;
    }

    @Override
    public final CoroutineContext minusKey(ContextKey contextKey) {
        if (ObjectUtil.areEqual(this, contextKey)) {
            return EmptyContext.EMPTY;
        }
        return this;
    }

    @Override
    public final CoroutineContext plus(CoroutineContext executionContext) {
        return CoroutineContextFolds.plus(this, executionContext);
    }
}
