/*
 * Tests the InstalledAppList picker against packages installed in the shadow PackageManager. The
 * list loads on a background looper, so each test drains the background loopers and then the main
 * looper before reading rows. Save writes the selection to the filter preference as
 * "package:colour," entries, updates AppSettings.monitoredPackages, shows a result dialog and
 * opens a preview of the chosen display, and 500 ms later broadcasts "closeApp". Other tests cover
 * saving before the list has loaded, cancel, the loader thread ending, and how stored filter
 * entries are parsed.
 */
package com.brilatra.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.AppSettings;
import common.AppUtils;
import helpers.AppItem;
import helpers.AppListLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Job 2: the app picker, started from its intent.
 */
@RunWith(RobolectricTestRunner.class)
public class InstalledAppListTest {

    /**
     * Preference key holding the saved selection as "package:colour," entries.
     */
    private static final String FILTER = "SHRD_PREFS_NOTIFICATION_FILTER";
    private static final String ALPHA = "com.example.alpha";
    private static final String BETA = "com.example.beta";

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = AppUtils.getSettings(app);
        // Cleared so a test can see whether a save set it, including staying null when the save
        // fails.
        AppSettings.monitoredPackages = null;
        install(ALPHA, "Alpha");
        install(BETA, "Beta");
    }

    private void install(String pkg, String label) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = pkg;
        // nonLocalizedLabel gives the app a label without any resource lookup.
        info.nonLocalizedLabel = label;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = pkg;
        packageInfo.applicationInfo = info;
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
    }

    private InstalledAppList open() {
        return Robolectric.buildActivity(InstalledAppList.class, new Intent(app, InstalledAppList.class))
                .setup().get();
    }

    /**
     * Background loopers are drained first so the loaded list is posted to the main looper, which
     * is then drained to deliver it; the other order would leave the list unloaded.
     */
    private static void finishLoading() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int position(ListView list, String pkg) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item(list, i).getPackageName().equals(pkg)) {
                return i;
            }
        }
        // Throws instead of returning -1, so a missing package fails at once with its name.
        throw new AssertionError(pkg + " not listed");
    }

    private static AppItem item(ListView list, int position) {
        return (AppItem) list.getAdapter().getItem(position);
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row that shows the current selection.
        return list.getAdapter().getView(position, null, list);
    }

    private static void tap(ListView list, int position) {
        // performItemClick goes through the list's item-click listener, as a real tap would.
        list.performItemClick(row(list, position), position, position);
    }

    private static String latestAlertTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void listsAppsTapTogglesAndSaveStoresReloadsAndPreviews() {
        // -65536 is 0xFFFF0000, so Beta starts out selected with opaque red as its colour.
        prefs.edit().putString(FILTER, BETA + ":-65536,").commit();
        InstalledAppList activity = open();
        finishLoading();
        ListView list = activity.findViewById(R.id.lv_app_list);
        assertEquals(View.GONE, activity.findViewById(R.id.pb_loading).getVisibility());
        int alpha = position(list, ALPHA);
        int beta = position(list, BETA);
        View betaRow = row(list, beta);
        assertEquals("Beta", ((TextView) betaRow.findViewById(R.id.tv_app_label)).getText().toString());
        assertNotNull(((ImageView) betaRow.findViewById(R.id.iv_app_icon)).getDrawable());
        assertTrue(((CheckBox) betaRow.findViewById(R.id.cb_app_selected)).isChecked());
        assertEquals(0xFFFF0000, item(list, beta).getAppId());
        assertFalse(((CheckBox) row(list, alpha).findViewById(R.id.cb_app_selected)).isChecked());

        // Each tap toggles a row: Alpha becomes selected and Beta unselected.
        tap(list, alpha);
        tap(list, beta);
        assertTrue(((CheckBox) row(list, alpha).findViewById(R.id.cb_app_selected)).isChecked());
        assertFalse(((CheckBox) row(list, beta).findViewById(R.id.cb_app_selected)).isChecked());

        List<String> home = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                home.add(intent.getStringExtra("ntype"));
            }
        }, new IntentFilter("com.brilatra.edge.NOTIFICATION_LISTENER_HOME"));
        activity.findViewById(R.id.btn_installed_apps_save).performClick();

        // Alpha had no stored colour, so the colour it was given is read back to build the
        // expected value.
        int alphaColour = item(list, alpha).getAppId();
        // Only the selected package is written, and each entry ends with a comma.
        assertEquals(ALPHA + ":" + alphaColour + ",", prefs.getString(FILTER, null));
        assertEquals(Map.of(ALPHA, alphaColour), AppSettings.monitoredPackages);
        assertEquals(activity.getString(R.string.install_apps_activity_save_success), latestAlertTitle());
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(DisplayLightingEdge.class.getName(), preview.getComponent().getClassName());
        assertEquals("PREVIEW", preview.getStringExtra("launchLocation"));

        // Idling 499 ms and then 1 ms shows that "closeApp" goes out exactly 500 ms after the
        // save, not earlier.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertTrue(home.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("closeApp"), home);
    }

    @Test
    public void savingNothingStoresAnEmptyFilterAndPreviewsTheChosenDisplay() {
        // Display style RING decides which activity the preview opens.
        prefs.edit().putString(FILTER, BETA + ":5,").putString("SHRD_PREFS_DISPLAY_STYLE", "RING").commit();
        InstalledAppList activity = open();
        finishLoading();
        ListView list = activity.findViewById(R.id.lv_app_list);
        tap(list, position(list, BETA));
        activity.findViewById(R.id.btn_installed_apps_save).performClick();

        // Unselecting everything stores an empty string rather than removing the key, and leaves
        // an empty map rather than null.
        assertEquals("", prefs.getString(FILTER, null));
        assertTrue(AppSettings.monitoredPackages.isEmpty());
        assertEquals(DisplayRing.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saveBeforeTheListLoadsFailsAndWritesNothing() throws Exception {
        prefs.edit().putString(FILTER, BETA + ":5,").commit();
        InstalledAppList activity;
        // The loader's preference read needs this lock, so the list cannot load while it is held.
        synchronized (Class.forName("android.app.ContextImpl")) {
            activity = open();
            // Save is pressed while the list still cannot load.
            activity.findViewById(R.id.btn_installed_apps_save).performClick();
            assertEquals(activity.getString(R.string.install_apps_activity_save_failed), latestAlertTitle());
            assertEquals(BETA + ":5,", prefs.getString(FILTER, null));
        }
        finishLoading();
        // After loading finishes, nothing was started and monitoredPackages was never set, so the
        // failed save had no delayed effect.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(AppSettings.monitoredPackages);
    }

    @Test
    public void cancelClosesWithoutSavingAndDestroyEndsTheLoaderThread() throws Exception {
        prefs.edit().putString(FILTER, BETA + ":5,").commit();
        // Loopers that exist before the activity opens, so any looper not in this set belongs to
        // the loader.
        Set<Looper> others = new HashSet<>(ShadowLooper.getAllLoopers());
        ActivityController<InstalledAppList> controller = Robolectric.buildActivity(InstalledAppList.class).setup();
        InstalledAppList activity = controller.get();
        finishLoading();
        ListView list = activity.findViewById(R.id.lv_app_list);
        tap(list, position(list, ALPHA));
        activity.findViewById(R.id.btn_installed_apps_cancel).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(BETA + ":5,", prefs.getString(FILTER, null));
        assertNull(shadowOf(app).getNextStartedActivity());

        controller.destroy();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (!others.contains(looper)) {
                // Waits up to one second for each new loader thread to end after destroy.
                looper.getThread().join(1000);
                assertFalse(looper.getThread().isAlive());
            }
        }
    }

    @Test
    public void coloursAreOpaqueAndStableAndSavedEntriesMatchWhateverTheirCase() {
        install("com.Example.Mixed", "Mixed");
        // Four entries: a lower-case package name, "bad" with no colon, ":9" with no package, and
        // Alpha with a colour that is not a number.
        prefs.edit().putString(FILTER, "com.example.mixed:123,bad,:9," + ALPHA + ":x,").commit();
        Map<String, AppItem> first = byPackage(AppListLoader.getInstalledApps(app, true));
        Map<String, AppItem> second = byPackage(AppListLoader.getInstalledApps(app, true));

        // The lower-case entry still selects the package installed as com.Example.Mixed and gives
        // it the stored colour 123.
        assertTrue(first.get("com.Example.Mixed").isSelected());
        assertEquals(123, first.get("com.Example.Mixed").getAppId());
        for (String pkg : List.of(ALPHA, BETA)) {
            assertFalse(first.get(pkg).isSelected());
            // A top byte of 0xFF means an assigned colour is fully opaque.
            assertEquals(0xFF, first.get(pkg).getAppId() >>> 24);
            // Two separate loads give each unsaved app the same colour.
            assertEquals(first.get(pkg).getAppId(), second.get(pkg).getAppId());
        }
        // Only the well-formed entry survives parsing, keyed in the case it was stored in.
        assertEquals(Map.of("com.example.mixed", 123), AppUtils.loadMonitoredPackages(app));
    }

    private static Map<String, AppItem> byPackage(List<AppItem> apps) {
        Map<String, AppItem> map = new HashMap<>();
        for (AppItem item : apps) {
            map.put(item.getPackageName(), item);
        }
        return map;
    }
}
