/*
 * The step of CoroutineContext.fold, which combines the accumulated value with one element.
 */
package unnamed;

public interface FoldOperation {
    Object apply(Object acc, ContextElement element);
}
