/*
 * Binds a list of AppItem objects to picker rows, one row per item in list order, showing its
 * icon, label and selection. The adapter keeps the caller's own list, so changes made to items,
 * such as setSelected, show once the list view redraws.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilatra.edge.R;

import helpers.AppItem;

import java.util.List;

/**
 * Rows of the app picker: icon, label and a check box showing the selection.
 */
public class InstalledAppAdapter extends BaseAdapter {

    private final Context context;
    private final List<AppItem> apps;

    public InstalledAppAdapter(Context context, List<AppItem> apps) {
        this.context = context;
        this.apps = apps;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as IDs, so an ID follows the row's place in the list rather than the
        // app.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still shows its previous app, so every view below is set again on each
        // call.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.app_list_item, parent, false);
        AppItem item = apps.get(position);
        ((ImageView) row.findViewById(R.id.iv_app_icon)).setImageDrawable(item.getIcon());
        ((TextView) row.findViewById(R.id.tv_app_label)).setText(item.getLabel());
        ((CheckBox) row.findViewById(R.id.cb_app_selected)).setChecked(item.isSelected());
        return row;
    }
}
