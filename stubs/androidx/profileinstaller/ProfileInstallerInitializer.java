/*
 * Stand-in for androidx.profileinstaller's initializer, which is not served here. The app's
 * start-up hands it to ProfileInstallTask; it holds nothing.
 */
package androidx.profileinstaller;

public class ProfileInstallerInitializer {
}
