/*
 * Holds restoration state for the "flutter/restoration" channel. The constructor creates that
 * channel on the messenger and registers a callback that keeps a reference to this object.
 * packageData builds a map marking restoration enabled and carrying the given data bytes.
 */
package unnamed;

import java.util.HashMap;

public final class RestorationState {
    public final MethodChannel channel;
    public final boolean enabled;
    public byte[] data;
    public MethodResult pendingReply;
    public boolean pending;
    public boolean restored;

    public RestorationState(BinaryMessenger messenger, boolean enabled) {
        this.channel = new MethodChannel(messenger, "flutter/restoration", MethodCodec.INSTANCE);
        this.restored = false;
        this.pending = false;
        ChannelCallback callback = new ChannelCallback(25, this);
        this.enabled = enabled;
        // The callback is registered last, after enabled is assigned, so incoming calls see every
        // final field set.
        this.channel.setMethodCallHandler(callback);
    }

    public static HashMap packageData(byte[] data) {
        HashMap map = new HashMap();
        // Always true here, whatever this object's enabled field holds.
        map.put("enabled", true);
        map.put("data", data);
        return map;
    }
}
