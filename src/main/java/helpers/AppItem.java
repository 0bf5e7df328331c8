/*
 * One picker entry: a fixed package name, label, icon and colour, plus a selection flag that
 * starts false and is the only mutable part.
 */
package helpers;

import android.graphics.drawable.Drawable;

/**
 * An installed app in the picker. appId is the colour its display shows.
 */
public class AppItem {

    private final String packageName;
    private final String label;
    private final Drawable icon;
    private final int appId;
    /**
     * Read by InstalledAppAdapter for the row's check box; AppListLoader sets it for saved apps.
     */
    private boolean selected;

    public AppItem(String packageName, String label, Drawable icon, int appId) {
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
        this.appId = appId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int getAppId() {
        return appId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
