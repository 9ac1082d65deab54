/*
 * Keeps a list of activity, spec and consumer entries under a static lock shared by all instances,
 * and wires activities to a window provider for layout updates. register sends empty WindowInfo at
 * once when the context is not an Activity or there is no provider. Otherwise it adds an entry,
 * and for an activity not yet tracked it gives the provider the window token or waits for the
 * decor view to attach. unregister drops a consumer's entries and releases each activity that no
 * remaining entry uses.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

public final class WindowListenerRegistry implements WindowRegistry {
    public static volatile WindowListenerRegistry instance;
    public static final ReentrantLock lock = new ReentrantLock();
    public final WindowManagerBridge owner;
    /**
     * Holds WindowEntry objects. Several entries may share one activity, one per registered
     * consumer.
     */
    public final CopyOnWriteArrayList entries;

    public WindowListenerRegistry(WindowProvider windowProvider) {
        this.owner = windowProvider;
        this.entries = new CopyOnWriteArrayList();
        if (windowProvider != null) {
            // The listener is built with this registry, so events from the provider can reach
            // these entries.
            windowProvider.addListener(new WindowEventListener(0, this));
        }
    }

    @Override
    public final void register(Context context, WindowSpec windowSpec, LayoutConsumer consumer) {
        UnitValue unit;
        Activity activity;
        boolean isActivity = context instanceof Activity;
        Object token = null;
        if (isActivity) {
            activity = (Activity) context;
        } else {
            activity = null;
        }
        WindowState emptyState = WindowState.EMPTY;
        Object result = token;
        if (activity != null) {
            ReentrantLock reentrantLock = lock;
            reentrantLock.lock();
            try {
                WindowManagerBridge windowManagerBridge = this.owner;
                if (windowManagerBridge == null) {
                    consumer.accept(new WindowInfo(emptyState));
                    reentrantLock.unlock();
                    return;
                } else {
                    CopyOnWriteArrayList copyOnWriteArrayList = this.entries;
                    // The scan runs before the new entry is added, so tracked reflects only
                    // earlier registrations for this activity.
                    boolean tracked = false;
                    if (copyOnWriteArrayList == null || !copyOnWriteArrayList.isEmpty()) {
                        Iterator it = copyOnWriteArrayList.iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            WindowEntry candidate = (WindowEntry) it.next();
                            if (candidate.activity.equals(activity)) {
                                tracked = true;
                                break;
                            }
                        }
                    }
                    WindowEntry entry = new WindowEntry(activity, windowSpec, consumer);
                    copyOnWriteArrayList.add(entry);
                    // An activity already being tracked only hands its last known info to the new entry
                    if (tracked) {
                        WindowEntry existing = null;
                        // The first match is always an older entry, because add appends at the
                        // end. If that entry has no info yet, the new consumer receives nothing
                        // now.
                        Iterator it = copyOnWriteArrayList.iterator();
                        while (it.hasNext()) {
                            WindowEntry candidate = (WindowEntry) it.next();
                            if (activity.equals(candidate.activity)) {
                                existing = candidate;
                                break;
                            }
                        }
                        WindowInfo currentInfo = null;
                        if (existing != null) {
                            currentInfo = existing.info;
                        }
                        if (currentInfo != null) {
                            entry.info = currentInfo;
                            entry.consumer.accept(currentInfo);
                        }
                    } else {
                        WindowProvider windowProvider = (WindowProvider) windowManagerBridge;
                        Window window = activity.getWindow();
                        if (window != null) {
                            WindowManager.LayoutParams attributes = window.getAttributes();
                            if (attributes != null) {
                                token = attributes.token;
                                result = token;
                            }
                        }
                        // With a layout token the activity goes to the provider right away.
                        // Otherwise an AttachListener on the decor view is added instead.
                        if (result != null) {
                            windowProvider.addToken((IBinder) token, activity);
                        } else {
                            AttachListener attachListener = new AttachListener(windowProvider, activity);
                            activity.getWindow().getDecorView().addOnAttachStateChangeListener(attachListener);
                        }
                    }
                    // Setting result to the unit value marks the Activity path as handled, so the
                    // final check sends no empty info.
                    unit = UnitValue.INSTANCE;
                    reentrantLock.unlock();
                    result = unit;
                }
            } catch (Throwable th) {
                // Any throw, including one from a consumer, releases the lock before it
                // propagates.
                reentrantLock.unlock();
                throw th;
            }
        }
        // result is still null only for a non-Activity context, which gets the empty state at once
        // and is never stored.
        if (result == null) {
            consumer.accept(new WindowInfo(emptyState));
        }
    }

    @Override
    public final void unregister(LayoutConsumer consumer) {
        lock.lock();
        try {
            // Without a provider, register never adds entries, so there is nothing to remove.
            if (this.owner == null) {
                return;
            }
            ArrayList arrayList = new ArrayList();
            CopyOnWriteArrayList entries = this.entries;
            for (Object obj : entries) {
                // Matching is by identity, so only the exact consumer object given to register is
                // removed.
                if (((WindowEntry) obj).consumer == consumer) {
                    arrayList.add(obj);
                }
            }
            // Entries are removed before the activity scan, so the scan sees only the survivors.
            // For example, with activity A used by consumers c1 and c2, unregister(c1) keeps A
            // registered because c2's entry remains.
            entries.removeAll(arrayList);
            Iterator it = arrayList.iterator();
            // An activity stays registered while any other entry still uses it
            removed:
            while (it.hasNext()) {
                Activity activity2 = ((WindowEntry) it.next()).activity;
                Iterator it2 = entries.iterator();
                while (it2.hasNext()) {
                    if (((WindowEntry) it2.next()).activity.equals(activity2)) {
                        continue removed;
                    }
                }
                WindowProvider windowProvider = (WindowProvider) this.owner;
                if (windowProvider != null) {
                    // Reached only when no remaining entry refers to this activity.
                    windowProvider.removeActivity(activity2);
                }
            }
        } finally {
            lock.unlock();
        }
    }
}
