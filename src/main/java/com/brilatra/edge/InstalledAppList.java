/*
 * Shows a list of installed apps and saves the ones the user ticks as a notification filter.
 * setupViews must run before loadApps, because it starts the HandlerThread whose handler loadApps
 * posts to. The loader runs on that thread and hands the adapter to the UI thread, which then
 * hides the progress bar. Taps flip an item's selected flag in the shared apps list. The save
 * button reads that list to build a preference string, reloads settings and runs a short preview.
 * Until loading finishes, apps is null and saving shows the failure alert.
 */
package com.brilatra.edge;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.preference.PreferenceManager;

import adapters.InstalledAppAdapter;

import helpers.AppItem;
import helpers.AppListLoader;
import common.AppUtils;

import java.util.List;

public class InstalledAppList extends Activity {

    //Vars

    private List<AppItem> apps = null;
    private ListView appListView;
    private ProgressBar progressBar;
    private InstalledAppAdapter adapter;
    private Button cancelButton;
    private Button saveButton;
    private SharedPreferences prefs;

    //Background

    private HandlerThread backgroundThread;
    /**
     * Bound to backgroundThread's looper, so work posted here runs off the UI thread, one job at a
     * time.
     */
    private Handler backgroundHandler;


    //Listener

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            AppItem item = null;

            boolean state = false;

            // Whatever the current flag, the tapped item's selection is inverted, and
            // notifyDataSetChanged then redraws the rows so the change shows. The adapter is set
            // only after loading, so taps arrive only once it exists.
            if (((AppItem) adapter.getItem(position)).isSelected() == true)
            {
                item = ((AppItem) adapter.getItem(position));
                state = false;
            }
            else
            {
                item = ((AppItem) adapter.getItem(position));
                state = true;
            }

            item.setSelected(state);
            adapter.notifyDataSetChanged();
        }
    };

    View.OnClickListener buttonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {

                case R.id.btn_installed_apps_save:

                    if (apps != null)
                    {

                        String selected_notification_app = "";

                        for (AppItem item: apps)
                        {
                            String packagename = item.getPackageName();
                            int appid = item.getAppId();

                            if (item.isSelected() == true)
                            {
                                // Each selected item adds "package:id,", so two picks give for
                                // example "a.b:3,c.d:7," with a trailing comma. With none selected
                                // the stored value is an empty string.
                                selected_notification_app += packagename + ":" + appid + ",";
                            }
                        }

                        prefs = PreferenceManager.getDefaultSharedPreferences(InstalledAppList.this);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("SHRD_PREFS_NOTIFICATION_FILTER", selected_notification_app);
                        // commit() writes before it returns, so the new filter is stored by the
                        // time loadSettings runs.
                        editor.commit();

                        AppUtils.loadSettings(InstalledAppList.this);

                        AppUtils.showAlert(InstalledAppList.this,
                            getResources().getString(R.string.install_apps_activity_save_success),
                            getResources().getString(R.string.install_apps_activity_save_success_desc));

                        // The application context outlives this activity, so the stop call 500 ms
                        // later still has a context even if the activity has been finished.
                        final Context context = getApplicationContext();

                        AppUtils.startPreview(context);

                        // Posting to the main looper runs stopPreview on the UI thread, so the
                        // preview stays on for about 500 ms after startPreview.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run()
                            {
                                AppUtils.stopPreview(context);
                            }
                        }, 500);

                    }
                    else
                    {
                        AppUtils.showAlert(InstalledAppList.this,
                            getResources().getString(R.string.install_apps_activity_save_failed),
                            getResources().getString(R.string.install_apps_activity_save_failed_desc));
                    }

                    break;

                case R.id.btn_installed_apps_cancel:

                    finish();
                    break;
            }
        }
    };


    //Main


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_installed_list);

        setupViews();
        loadApps();
    }

    private void setupViews()
    {
        progressBar = (ProgressBar) this.findViewById(R.id.pb_loading);
        appListView = (ListView) this.findViewById(R.id.lv_app_list);
        saveButton = (Button) this.findViewById(R.id.btn_installed_apps_save);
        cancelButton = (Button) this.findViewById(R.id.btn_installed_apps_cancel);

        appListView.setOnItemClickListener(itemClickListener);

        saveButton.setOnClickListener(buttonClickListener);
        cancelButton.setOnClickListener(buttonClickListener);

        // Background priority keeps app loading from competing with the UI thread. start must come
        // before getLooper, which waits for the started thread's looper.
        backgroundThread = new HandlerThread("background_thread", Process.THREAD_PRIORITY_BACKGROUND);
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());

        progressBar.setVisibility(View.VISIBLE);

        AppUtils.showAlert(this,
            getResources().getString(R.string.install_apps_activity_message),
            getResources().getString(R.string.install_apps_activity_message_desc));
    }

    private void loadApps()
    {

        backgroundHandler.post(new Runnable() {
            @Override
            public void run()
            {

                // Runs on backgroundThread. If the loader returns null nothing is posted, so the
                // progress bar stays visible and no list appears.
                apps = AppListLoader.getInstalledApps(InstalledAppList.this, true);

                if (apps != null)
                {
                    adapter = new InstalledAppAdapter(InstalledAppList.this, apps);

                    // The adapter is built here but attached on the UI thread, since views may
                    // only be touched from the thread that created them.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            appListView.setAdapter(adapter);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }


    //Lifecycle


    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // quitSafely lets messages already due finish, so a load in progress completes before the
        // looper stops; apps is then dropped.
        backgroundThread.quitSafely();
        apps = null;
    }

}
