/*
 * Turns each broadcast it receives into a recheck of the active notifications.
 */
package com.brilatra.edge.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by EdgeNotificationService, which is the context it receives with: rechecks the
 * active notifications.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The cast holds only when the receiver is registered on the service itself; any other
        // context throws ClassCastException.
        EdgeNotificationService.triggerRecheck((EdgeNotificationService) context);
    }
}
