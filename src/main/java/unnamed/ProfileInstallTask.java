/*
 * Runs a three-step chain chosen by step. Step 0 schedules step 1 on the main looper after a
 * delay, step 1 hands step 2 to a background executor, and step 2 calls
 * ProfileWriter.writeProfile with a new WindowSpec. The constructor that takes an initializer
 * always starts at step 0 and does not keep
 * that argument.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.profileinstaller.ProfileInstallerInitializer;

import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ProfileInstallTask implements Runnable {
  public final Context context;
  public final int step;

  public ProfileInstallTask(ProfileInstallerInitializer profileInstallerInitializer, Context context) {
    this.step = 0;
    this.context = context;
  }

  public ProfileInstallTask(Context context, int step) {
    this.step = step;
    this.context = context;
  }

  @Override
  public final void run() {
    Context context = this.context;
    switch (this.step) {
      case 0:
        Handler handler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? HandlerCompat.createAsync(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
        // k is in the range 0 to 999, so step 1 runs between 5000 and 5999 ms later.
        int k = new Random().nextInt(Math.max(1000, 1));
        handler.postDelayed(new ProfileInstallTask(context, 1), 5000 + k);
        return;
      case 1:
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
        TimeUnit milliseconds = TimeUnit.MILLISECONDS;
        // Step 2 runs on a worker thread rather than the main thread. With no core threads and
        // zero keep-alive, the worker ends once it is idle.
        new ThreadPoolExecutor(0, 1, 0L, milliseconds, queue).execute(new ProfileInstallTask(context, 2));
        return;
      default:
        WindowSpec windowSpec = new WindowSpec();
        ProfileWriter.writeProfile(context, windowSpec, ProfileWriter.EMPTY_DIAGNOSTICS, false);
        return;
    }
  }
}
