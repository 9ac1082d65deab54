package unnamed;

// Switches the system bars between light and dark icons.
public abstract class SystemBarsController {
    public abstract void setLightStatusBars(boolean darkIcons);

    public abstract void setLightNavigationBars(boolean darkIcons);
}
