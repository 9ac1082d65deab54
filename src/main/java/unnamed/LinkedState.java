package unnamed;

// The link from a node to its parent, the owner.
public final class LinkedState implements ChainLink {
    public final StateNode owner;

    public LinkedState(StateNode owner) {
        this.owner = owner;
    }

    public StateNode getOwner() {
        return this.owner;
    }
}
