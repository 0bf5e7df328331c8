/*
 * Builds the picker's list from PackageManager, joining each installed app with the saved filter
 * parsed by AppUtils.loadMonitoredPackages.
 */
package helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import common.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppListLoader {

    /**
     * The installed apps sorted by label. Each gets its saved colour, or an opaque colour derived
     * from its package name; with markSaved the saved apps come selected.
     */
    public static List<AppItem> getInstalledApps(Context context, boolean markSaved) {
        PackageManager pm = context.getPackageManager();
        HashMap<String, Integer> saved = AppUtils.loadMonitoredPackages(context);
        List<AppItem> apps = new ArrayList<>();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            // Lower-cased to match the keys loadMonitoredPackages produces.
            String key = info.packageName.toLowerCase();
            Integer color = saved.get(key);
            AppItem item = new AppItem(info.packageName, String.valueOf(info.loadLabel(pm)), info.loadIcon(pm),
                    color != null ? color : 0xFF000000 | info.packageName.hashCode());
            item.setSelected(markSaved && color != null);
            apps.add(item);
        }
        // Case-insensitive label order; the sort is stable, so equal labels keep their
        // install-list order.
        apps.sort((a, b) -> a.getLabel().compareToIgnoreCase(b.getLabel()));
        return apps;
    }
}
