/*
 * Base for function objects whose arity is fixed when they are constructed.
 */
package unnamed;

public abstract class LambdaImpl implements ArityFunction {
    public final int arity;

    public LambdaImpl(int arity) {
        this.arity = arity;
    }

    @Override
    public int getArity() {
        return this.arity;
    }
}
