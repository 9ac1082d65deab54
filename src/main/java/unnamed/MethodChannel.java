package unnamed;

// A method channel: a name on a messenger, with its codec.
public final class MethodChannel {
    public final BinaryMessenger messenger;
    public final String name;
    public final MethodCodec codec;

    public MethodChannel(BinaryMessenger messenger, String name, MethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    // Registers the handler for this channel's calls on the messenger.
    public final void setMethodCallHandler(ChannelCallback handler) {
        messenger.setMessageHandler(name, handler);
    }
}
