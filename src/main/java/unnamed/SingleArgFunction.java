/*
 * A function of one argument that returns an Object result.
 */
package unnamed;

public interface SingleArgFunction {
    Object call(Object argument);
}
