/*
 * Decides once, during construction, whether any owner up the parent chain reports itself
 * terminal. isTerminal then returns that stored result.
 */
package unnamed;

public final class RootCheckState extends StateNode {
  public final boolean rooted;

  public RootCheckState() {
    super(true);
    attachParent(null);
    // Walk up the chain of owners until one reports itself terminal
    ChainLink link = (ChainLink) StateNode.parentUpdater.get(this);
    LinkedState terminalState = link instanceof LinkedState ? (LinkedState) link : null;
    // Stays false when the parent link is not a LinkedState, or when the chain ends before any
    // owner is terminal.
    boolean found = false;
    if (terminalState != null) {
      StateNode node = terminalState.getOwner();
      while (true) {
        if (node.isTerminal()) {
          found = true;
          break;
        }
        ChainLink next = (ChainLink) StateNode.parentUpdater.get(node);
        LinkedState nextState = next instanceof LinkedState ? (LinkedState) next : null;
        if (nextState == null) {
          break;
        }
        node = nextState.getOwner();
      }
    }
    rooted = found;
  }

  @Override
  public boolean isTerminal() {
    return rooted;
  }
}
