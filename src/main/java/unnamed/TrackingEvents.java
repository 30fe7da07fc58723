/*
 * Each method writes one info line through AppLog.cinfo, with the event name as the message and
 * its fields as comma-separated "name: value" pairs.
 */
package unnamed;

import android.content.Context;

/**
 * Records the tracking events with all their fields through AppLog.
 */
public final class TrackingEvents {

    private TrackingEvents() {
    }

    /**
     * For example, reason success gives details ending in "link: <link>, reason: success", and a
     * null field is printed as the word null.
     */
    public static void logAppStoreLaunched(Context context, String appId, String campaignId, String link, String reason) {
        AppLog.cinfo("Event app_store_launched", "appId: " + appId + ", campaignId: " + campaignId + ", link: " + link + ", reason: " + reason, context);
    }

    public static void logTrackingAborted(Context context, String appId, String campaignId, String reason) {
        AppLog.cinfo("Event tracking_aborted", "appId: " + appId + ", campaignId: " + campaignId + ", reason: " + reason, context);
    }

    public static void logNotificationClicked(Context context, String type) {
        AppLog.cinfo("Event notification_clicked", "type: " + type, context);
    }
}
