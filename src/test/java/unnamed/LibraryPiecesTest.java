// Tests for library pieces in package unnamed, driven as callers use them.
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import androidx.profileinstaller.ProfileInstallerInitializer;
import java.io.*;
import java.util.*;
import kotlin.jvm.functions.Function2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
  /**
   * Minimal context element matched by key identity. get and minusKey only react to its own key,
   * and plus defers to the shared combining logic.
   */
  static final class KeyedElement implements ContextElement {
    final ContextKey k;
    KeyedElement(ContextKey k) { this.k = k; }
    public ContextKey getKey() { return k; }
    public ContextElement get(ContextKey key) { return key == k ? this : null; }
    public Object fold(Object i, FoldOperation op) { return op.apply(i, this); }
    public CoroutineContext plus(CoroutineContext c) { return CoroutineContextFolds.plus(this, c); }
    public CoroutineContext minusKey(ContextKey key) { return key == k ? EmptyContext.EMPTY : this; }
  }

  /**
   * Two-argument lambda whose invoke result is never used. Only its arity and toString are
   * checked.
   */
  static final class PairLambda extends AbstractLambda implements Function2<Object, Object, Object> {
    PairLambda(Resumable r) { super(r); }
    public Object invoke(Object a, Object b) { return null; }
  }

  /**
   * Appends each element to the list accumulator, so a fold shows which elements a context holds
   * and in what order.
   */
  static final FoldOperation LIST = (acc, e) -> { ((List<Object>) acc).add(e); return acc; };

  @Test
  public void contextsCombineByKey() {
    EmptyContext e = EmptyContext.EMPTY;
    ContextElementKey x = ContextElementKey.INSTANCE;
    assertSame(x, e.plus(x));
    assertSame(x, x.plus(e));
    assertNull(e.get(x));
    assertEquals("init", e.fold("init", LIST));
    assertSame(x, x.get(x));
    assertSame(e, x.minusKey(x));
    assertEquals(List.of(x), x.fold(new ArrayList<>(), LIST));
    assertSame(x, x.plus(x));
    ContextKey k = new ContextKey() {};
    KeyedElement a = new KeyedElement(k), b = new KeyedElement(k);
    CoroutineContext both = x.plus(a);
    assertSame(x, both.get(x));
    assertSame(a, both.get(k));
    assertEquals(List.of(x, a), both.fold(new ArrayList<>(), LIST));
    assertSame(a, both.minusKey(x));
    assertSame(x, both.minusKey(k));
    CoroutineContext replaced = both.plus(b);
    assertSame(b, replaced.get(k));
    assertEquals(List.of(x, b), replaced.fold(new ArrayList<>(), LIST));
  }

  @Test
  public void lambdasCallbacksAndResults() {
    PairLambda bare = new PairLambda(null);
    assertEquals(2, bare.getArity());
    assertEquals("Function2<java.lang.Object, java.lang.Object, java.lang.Object>", bare.toString());
    PairLambda held = new PairLambda(v -> {});
    assertEquals(PairLambda.class.getName() + "@" + Integer.toHexString(held.hashCode()), held.toString());
    List<Object> got = new ArrayList<>();
    ResumeLambda r = new ResumeLambda(got::add);
    assertSame(UnitValue.INSTANCE, r.call(new IllegalStateException()));
    assertEquals(List.of(UnitValue.INSTANCE), got);
    List<Throwable> causes = new ArrayList<>();
    OnceCallback once = new OnceCallback(causes::add);
    Throwable first = new RuntimeException("1");
    once.invoke(first);
    once.invoke(new RuntimeException("2"));
    assertEquals(List.of(first), causes);
    Throwable boom = new IOException();
    assertSame(boom, ResultUtils.exceptionOrNull(new FailureResult(boom)));
    assertNull(ResultUtils.exceptionOrNull(boom));
    assertFalse(new RootCheckState().isTerminal());
  }

  @Test
  public void windowRegistryTracksActivities() throws InterruptedException {
    WindowProvider provider = new WindowProvider();
    WindowListenerRegistry reg = new WindowListenerRegistry(provider);
    Activity act = Robolectric.buildActivity(Activity.class).setup().get();
    List<WindowInfo> one = new ArrayList<>(), two = new ArrayList<>(), app = new ArrayList<>();
    LayoutConsumer c1 = one::add, c2 = two::add;
    reg.register(act, new WindowSpec(), c1);
    assertEquals(1, one.size());
    assertSame(WindowState.EMPTY, one.get(0).state);
    assertTrue(provider.activities.containsKey(act));
    reg.register(act, new WindowSpec(), c2);
    assertEquals(List.of(one.get(0)), two);
    assertEquals(1, one.size());
    Application ctx = RuntimeEnvironment.getApplication();
    reg.register(ctx, new WindowSpec(), app::add);
    assertEquals(1, app.size());
    assertSame(WindowState.EMPTY, app.get(0).state);
    reg.unregister(c1);
    assertTrue(provider.activities.containsKey(act));
    reg.unregister(c2);
    assertFalse(provider.activities.containsKey(act));

    ActivityController<Activity> late = Robolectric.buildActivity(Activity.class).create();
    List<WindowInfo> three = new ArrayList<>();
    LayoutConsumer c3 = three::add;
    reg.register(late.get(), new WindowSpec(), c3);
    assertTrue(three.isEmpty());
    assertFalse(provider.activities.containsKey(late.get()));
    late.start().resume().visible();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, three.size());
    assertSame(WindowState.EMPTY, three.get(0).state);
    assertNotNull(provider.activities.get(late.get()));

    // An unregister on another thread waits while a register of the same activity is under way
    Thread[] other = new Thread[1];
    reg.register(late.get(), new WindowSpec(), info -> {
      other[0] = new Thread(() -> reg.unregister(c3));
      other[0].start();
      try { other[0].join(300); } catch (InterruptedException e) { throw new AssertionError(e); }
      assertTrue(other[0].isAlive());
    });
    other[0].join();
    assertTrue(provider.activities.containsKey(late.get()));
  }

  @Test
  public void lightBarsSetAndClearSeparately() {
    Window w = Robolectric.buildActivity(Activity.class).setup().get().getWindow();
    LightBarController bars = new LightBarController(w);
    View d = w.getDecorView();
    WindowInsetsController ic = w.getInsetsController();
    int st = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
    int nav = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
    bars.setLightStatusBars(true);
    assertEquals(8192, d.getSystemUiVisibility() & (8192 | 16));
    assertEquals(st, ic.getSystemBarsAppearance() & (st | nav));
    bars.setLightNavigationBars(true);
    assertEquals(8192 | 16, d.getSystemUiVisibility() & (8192 | 16));
    assertEquals(st | nav, ic.getSystemBarsAppearance() & (st | nav));
    bars.setLightStatusBars(false);
    assertEquals(16, d.getSystemUiVisibility() & (8192 | 16));
    assertEquals(nav, ic.getSystemBarsAppearance() & (st | nav));
    bars.setLightNavigationBars(false);
    assertEquals(0, d.getSystemUiVisibility() & (8192 | 16));
    assertEquals(0, ic.getSystemBarsAppearance() & (st | nav));
  }

  /**
   * Reads the first eight bytes of the record as one big-endian long, the way DataInputStream
   * writes it.
   */
  static long read(File f) throws IOException {
    try (DataInputStream in = new DataInputStream(new FileInputStream(f))) { return in.readLong(); }
  }

  @Test
  public void profileInstallWritesRecordOnce() throws Exception {
    Application ctx = RuntimeEnvironment.getApplication();
    android.content.pm.PackageInfo info =
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName());
    info.lastUpdateTime = 123456789L;
    File rec = new File(ctx.getFilesDir(), "profileinstaller_profileWrittenFor_lastUpdateTime.dat");
    new ProfileInstallTask(new ProfileInstallerInitializer(), ctx).run();
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(4999));
    Thread.sleep(200);
    assertFalse(rec.exists());
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1001));
    // Polls for up to about five seconds, since the write finishes off the main thread.
    for (int i = 0; i < 100 && rec.length() < 8; i++) Thread.sleep(50);
    assertEquals(123456789L, read(rec));
    assertEquals(8, rec.length());
    assertTrue(rec.setLastModified(0));
    ProfileWriter.writeProfile(ctx, new WindowSpec(), ProfileWriter.EMPTY_DIAGNOSTICS, false);
    assertEquals(0, rec.lastModified());
    ProfileWriter.writeProfile(ctx, new WindowSpec(), ProfileWriter.EMPTY_DIAGNOSTICS, true);
    assertNotEquals(0, rec.lastModified());
    info.lastUpdateTime = 42L;
    ProfileWriter.writeProfile(ctx, new WindowSpec(), ProfileWriter.EMPTY_DIAGNOSTICS, false);
    assertEquals(42L, read(rec));
  }

  /**
   * Records success values and error codes in call order, so each test can check exactly what a
   * call answered.
   */
  static final class Reply implements MethodResult {
    final List<Object> log = new ArrayList<>();
    public void success(Object r) { log.add(r); }
    public void error(String c, String m, Object d) { log.add("error:" + c); }
  }

  @Test
  public void restorationChannelAnswersCalls() {
    Map<String, ChannelCallback> handlers = new HashMap<>();
    BinaryMessenger m = handlers::put;
    RestorationState s = new RestorationState(m, true);
    ChannelCallback h = handlers.get("flutter/restoration");
    assertNotNull(h);
    byte[] bytes = {1, 2, 3};
    Reply put = new Reply(), wait = new Reply(), now = new Reply(), bad = new Reply();
    h.onMethodCall("put", bytes, put);
    assertSame(bytes, s.data);
    assertEquals(Collections.singletonList(null), put.log);
    h.onMethodCall("get", null, wait);
    assertTrue(wait.log.isEmpty());
    assertSame(wait, s.pendingReply);
    s.pending = true;
    h.onMethodCall("get", null, now);
    assertEquals(List.of(RestorationState.packageData(bytes)), now.log);
    Map<?, ?> ans = (Map<?, ?>) now.log.get(0);
    assertEquals(true, ans.get("enabled"));
    assertSame(bytes, ans.get("data"));
    h.onMethodCall("other", null, bad);
    assertEquals(List.of("error:notImplemented"), bad.log);
    Map<String, ChannelCallback> h2 = new HashMap<>();
    RestorationState off = new RestorationState(h2::put, false);
    Reply offReply = new Reply();
    h2.get("flutter/restoration").onMethodCall("get", null, offReply);
    assertEquals(1, offReply.log.size());
    assertEquals(true, ((Map<?, ?>) offReply.log.get(0)).get("enabled"));
    assertNull(off.pendingReply);
  }
}
