/*
 * A marker type for links between nodes, which LinkedState implements.
 */
package unnamed;

public interface ChainLink {
}
