/*
 * A node that may be linked to a parent node. The link is kept in a volatile field that
 * parentUpdater reads and writes atomically.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public abstract class StateNode {
    public static final AtomicReferenceFieldUpdater parentUpdater =
            AtomicReferenceFieldUpdater.newUpdater(StateNode.class, Object.class, "parentLink");
    private volatile Object parentLink;
    public final boolean active;

    public StateNode(boolean active) {
        this.active = active;
    }

    // Links this node to parent, or leaves it without a parent for null.
    public final void attachParent(StateNode parent) {
        parentUpdater.set(this, parent == null ? null : new LinkedState(parent));
    }

    public boolean isTerminal() {
        return false;
    }
}
