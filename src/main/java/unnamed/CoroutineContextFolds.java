/*
 * Combines two contexts. Each element of the right context replaces the one with the same key in
 * the left; elements with different keys are kept together in a Combined context.
 */
package unnamed;

public final class CoroutineContextFolds {
    public static CoroutineContext plus(CoroutineContext left, CoroutineContext right) {
        if (right == EmptyContext.EMPTY) return left;
        return (CoroutineContext) right.fold(left, (acc, element) -> {
            CoroutineContext rest = ((CoroutineContext) acc).minusKey(element.getKey());
            return rest == EmptyContext.EMPTY ? element : new Combined(rest, element);
        });
    }

    // The left context followed by one more element whose key the left does not hold.
    public static final class Combined implements CoroutineContext {
        public final CoroutineContext left;
        public final ContextElement element;

        public Combined(CoroutineContext left, ContextElement element) {
            this.left = left;
            this.element = element;
        }

        @Override
        public ContextElement get(ContextKey key) {
            ContextElement found = element.get(key);
            return found != null ? found : left.get(key);
        }

        @Override
        public Object fold(Object initial, FoldOperation operation) {
            return operation.apply(left.fold(initial, operation), element);
        }

        @Override
        public CoroutineContext plus(CoroutineContext context) {
            return CoroutineContextFolds.plus(this, context);
        }

        @Override
        public CoroutineContext minusKey(ContextKey key) {
            if (element.get(key) != null) return left;
            CoroutineContext rest = left.minusKey(key);
            if (rest == left) return this;
            return rest == EmptyContext.EMPTY ? element : new Combined(rest, element);
        }
    }
}
