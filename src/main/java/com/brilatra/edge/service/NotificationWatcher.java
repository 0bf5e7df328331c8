/*
 * Starts and stops the service's repeating poll task through the service's own handler, keeping no
 * state but the service.
 */
package com.brilatra.edge.service;

import android.os.Handler;

/**
 * Runs the service's poll task on the service's poll handler.
 */
class NotificationWatcher {

    private final EdgeNotificationService service;

    NotificationWatcher(EdgeNotificationService service) {
        this.service = service;
    }

    void start() {
        Handler handler = EdgeNotificationService.getPollHandler(service);
        // Removing first means repeated start calls leave one queued run, not several.
        handler.removeCallbacks(EdgeNotificationService.getPollTask(service));
        handler.post(EdgeNotificationService.getPollTask(service));
    }

    void stop() {
        EdgeNotificationService.getPollHandler(service).removeCallbacks(EdgeNotificationService.getPollTask(service));
    }
}
