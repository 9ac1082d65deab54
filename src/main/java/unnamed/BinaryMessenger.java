package unnamed;

// Carries method calls between the app and its UI engine; the engine hands it in.
public interface BinaryMessenger {
    void setMessageHandler(String channel, ChannelCallback handler);
}
