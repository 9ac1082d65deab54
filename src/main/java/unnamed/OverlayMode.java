/*
 * Two overlay kinds, each holding the platform string it maps to.
 */
package unnamed;

public enum OverlayMode {
  TOP_OVERLAYS("SystemUiOverlay.top"),
  BOTTOM_OVERLAYS("SystemUiOverlay.bottom");

  public final String platformValue;

  OverlayMode(String platformValue) {
    this.platformValue = platformValue;
  }
}
