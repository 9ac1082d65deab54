/*
 * Switches the status and navigation bars of one window between light and dark icon appearance.
 * Each setter applies the choice two ways. It sets or clears the legacy light-bar flag on the
 * decor view's system UI visibility, then passes the same choice to the API 30 helper through the
 * window's WindowInsetsController, which is read once in the constructor.
 */
package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

public class LightBarController extends SystemBarsController {
    public final WindowInsetsController insetsController;
    public final Window window;

    public LightBarController(Window window) {
        this.insetsController = window.getInsetsController();
        this.window = window;
    }

    /**
     * When darkIcons is true the flag is ORed in; otherwise it is masked out with its complement.
     * All other visibility bits are left as they were. The insets-controller call runs even when
     * the window field is null.
     */
    @Override
    public final void setLightStatusBars(boolean darkIcons) {
        Window window = this.window;
        if (darkIcons) {
            if (window != null) {
                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            LightBarControllerImplApi30.setLightStatusBarsOn(this.insetsController);
            return;
        }
        if (window != null) {
            View decorView2 = window.getDecorView();
            decorView2.setSystemUiVisibility(decorView2.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        LightBarControllerImplApi30.setLightStatusBarsOff(this.insetsController);
    }

    /**
     * Does the same as setLightStatusBars, but with the navigation-bar flag and the matching
     * helper calls.
     */
    @Override
    public final void setLightNavigationBars(boolean darkIcons) {
        Window window = this.window;
        if (darkIcons) {
            if (window != null) {
                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
            LightBarControllerImplApi30.setLightNavigationBarsOn(this.insetsController);
            return;
        }
        if (window != null) {
            View decorView2 = window.getDecorView();
            decorView2.setSystemUiVisibility(decorView2.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        LightBarControllerImplApi30.setLightNavigationBarsOff(this.insetsController);
    }
}
