/*
 * Base for continuation-backed function objects; the handler goes to ContinuationBase, and the
 * arity is fixed at 2 whatever handler is passed.
 */
package unnamed;

public abstract class AbstractLambda extends ContinuationBase implements ArityFunction {
    public final int arity;

    public AbstractLambda(Resumable newHandler) {
        super(newHandler);
        this.arity = 2;
    }

    @Override
    public final int getArity() {
        return this.arity;
    }

    // Without a completion the lambda prints its functional interface, minus the package prefix
    @Override
    public final String toString() {
        String str;
        if (this.completion == null) {
            String obj = getClass().getGenericInterfaces()[0].toString();
            if (obj.startsWith("kotlin.jvm.functions.")) {
                // The prefix is 21 characters long, so "kotlin.jvm.functions.Function2<...>"
                // becomes "Function2<...>". Only the first generic interface declared directly by
                // the class is printed.
                str = obj.substring(21);
            } else {
                str = obj;
            }
            return str;
        }
        return super.toString();
    }
}
