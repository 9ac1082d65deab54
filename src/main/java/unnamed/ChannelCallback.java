/*
 * Handles method calls on a channel for the target chosen by caseId. Case 25 serves
 * RestorationState: "put" stores the restoration bytes, and "get" answers them or keeps the reply
 * while the data is still awaited.
 */
package unnamed;

public final class ChannelCallback {
    public final int caseId;
    public final Object target;

    public ChannelCallback(int caseId, Object target) {
        this.caseId = caseId;
        this.target = target;
    }

    public final void onMethodCall(String method, Object arguments, MethodResult reply) {
        switch (this.caseId) {
            case 25: {
                RestorationState state = (RestorationState) target;
                if ("get".equals(method)) {
                    state.restored = true;
                    if (state.pending || !state.enabled) {
                        reply.success(RestorationState.packageData(state.data));
                    } else {
                        state.pendingReply = reply;
                    }
                } else if ("put".equals(method)) {
                    state.data = (byte[]) arguments;
                    reply.success(null);
                } else {
                    reply.error("notImplemented", "Unknown method " + method, null);
                }
                return;
            }
            default:
        }
    }
}
