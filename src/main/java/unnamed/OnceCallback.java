/*
 * Passes a completion cause to its handler at most once. An atomic flag makes repeated or
 * concurrent calls to invoke deliver only the first cause.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public final class OnceCallback extends CompletionHandler
{
    public static final AtomicIntegerFieldUpdater invokedUpdater;
    private volatile int _invoked$volatile;
    public final ResumeTarget handler;
    static {
        invokedUpdater = AtomicIntegerFieldUpdater.newUpdater(OnceCallback.class, "_invoked$volatile");
    }

    public OnceCallback(final ResumeTarget handler) {
        this.handler = handler;
    }

    @Override
    public final void invoke(final Throwable t) {
        // Only the caller that changes the flag from 0 to 1 goes on; every later call sees 1 and
        // returns.
        if (invokedUpdater.compareAndSet(this, 0, 1)) {
            this.handler.completeOnce(t);
        }
    }
}
