package unnamed;

// A method channel: a name on a messenger, with its codec.
public final class v5 {
    public final BinaryMessenger messenger;
    public final String name;
    public final bh codec;

    public v5(BinaryMessenger messenger, String name, bh codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    // Registers the handler for this channel's calls on the messenger.
    public final void b(ChannelCallback handler) {
        messenger.setMessageHandler(name, handler);
    }
}
