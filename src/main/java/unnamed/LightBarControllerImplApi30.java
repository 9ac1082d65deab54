/*
 * Turns light appearance (dark icons) on or off for the status and navigation bars through
 * setSystemBarsAppearance, whose second argument is the mask of bits to change and whose first
 * gives their new values.
 */
package unnamed;

import android.view.WindowInsetsController;

public final class LightBarControllerImplApi30 {
    public static void setLightStatusBarsOn(WindowInsetsController controller) {
        int flag = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        controller.setSystemBarsAppearance(flag, flag);
    }

    /**
     * Appearance 0 under this mask clears only the light-status bit, and every other appearance
     * bit keeps its value.
     */
    public static void setLightStatusBarsOff(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public static void setLightNavigationBarsOn(WindowInsetsController controller) {
        int flag = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        controller.setSystemBarsAppearance(flag, flag);
    }

    public static void setLightNavigationBarsOff(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
