package unnamed;

// The codec of a method channel.
public final class MethodCodec {
    public static final MethodCodec INSTANCE = new MethodCodec();
}
