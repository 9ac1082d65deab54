/*
 * Receives each WindowInfo that a WindowEntry delivers for its activity's layout.
 */
package unnamed;

public interface LayoutConsumer {
    void accept(WindowInfo info);
}
