package unnamed;

// The codec of a method channel.
public final class bh {
    public static final bh d = new bh();
}
