/*
 * Robolectric tests for TrackingActivity, which is started with a tracking link, app id, campaign
 * id and advertiser id. It loads the link in its WebView and ends by opening the Play Store. The
 * tests call the activity's WebViewClient by hand instead of loading pages. They read started
 * intents from the shadow application and find events through ShadowLog under AppLog.TAG. They
 * cover the referrer and app-id checks, retries after load errors, a timeout between 11 and 12
 * seconds, the back key, promotion notifications, and a missing extra or missing store.
 */
package de.miralor.applike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import de.miralor.applike.utils.DeviceUtils;
import online.moneyrawr.app.R;
import unnamed.AppLog;
import unnamed.TrackingUrlUtils;

@RunWith(RobolectricTestRunner.class)
public class TrackingActivityTest {
    private static final String APP_ID = "com.example.game";
    private static final String PLAIN_STORE_LINK = "market://details?id=" + APP_ID;
    private static final ComponentName STORE = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");

    private ActivityController<TrackingActivity> controller;
    private TrackingActivity activity;
    private WebView webView;

    @Before
    public void installStore() throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(STORE);
        packageManager.addIntentFilterForActivity(STORE, filter);
    }

    /**
     * The link carries {gaid}, which must be replaced by the gaid extra before it is loaded.
     */
    private static Intent trackingIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), TrackingActivity.class)
                .putExtra("trackingLink", "https://tracker.example/click?aid={gaid}")
                .putExtra("appid", APP_ID)
                .putExtra("campaignid", "campaign-7")
                .putExtra("gaid", "gaid-42");
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(TrackingActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.trackingWebView);
    }

    /**
     * Drives the activity's client directly. The result tells whether the navigation was taken
     * over instead of loaded.
     */
    private boolean redirect(String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        return client.shouldOverrideUrlLoading(webView, url);
    }

    /**
     * Pops the next started intent, or returns null. Each call consumes one intent, so a later
     * call sees only newer starts.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void assertStoreOpened(String link) {
        Intent started = nextStarted();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(link, started.getDataString());
    }

    /**
     * True when any line under AppLog.TAG contains the text, including lines logged by earlier
     * starts in the same test.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AppLog.TAG)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static void waitSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void followsTrackingLinkToStoreWithReferrer() {
        start(trackingIntent());
        // The placeholder is filled in before the first load.
        assertEquals("https://tracker.example/click?aid=gaid-42", shadowOf(webView).getLastLoadedUrl());

        // A redirect to another page is left to the WebView. A web store link is taken over and
        // opened in market: form with the referrer still encoded.
        assertFalse(redirect("https://tracker.example/hop?aid=gaid-42"));
        String storeLink = "market://details?id=" + APP_ID + "&referrer=utm_source%3Dtracker";
        assertTrue(redirect("https://play.google.com/store/apps/details?id=" + APP_ID + "&referrer=utm_source%3Dtracker"));

        assertStoreOpened(storeLink);
        // The app_store_launched event carries the final link with reason success, and the
        // activity finishes.
        assertTrue(logged("link: " + storeLink + ", reason: success"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storeLinkWithoutReferrerOpensAsItIsAndOtherAppGivesPlainLink() {
        start(trackingIntent());
        // This URL becomes lastRedirectUrl, which the referrer_missing log reports as "previous
        // url".
        redirect("https://tracker.example/last");
        // A store link without a referrer is still opened unchanged, with reason referrer_missing.
        redirect(PLAIN_STORE_LINK + "&hl=de");
        assertStoreOpened(PLAIN_STORE_LINK + "&hl=de");
        assertTrue(logged("reason: referrer_missing"));
        assertTrue(logged("previous url: https://tracker.example/last"));

        start(trackingIntent());
        // A store link for another app id is replaced by the plain link for the expected app, with
        // reason app_id_mismatch.
        redirect("market://details?id=com.other.app&referrer=x");
        assertStoreOpened(PLAIN_STORE_LINK);
        assertTrue(logged("reason: app_id_mismatch"));
    }

    @Test
    public void emptyReferrerAndOtherStorePagesAreNotTakenForStoreLinks() {
        // An empty referrer counts as none. A developer page on play.google.com is not a store
        // link, is not taken over and starts nothing.
        assertFalse(TrackingUrlUtils.hasUrlReferrer(PLAIN_STORE_LINK + "&referrer="));
        start(trackingIntent());
        assertFalse(redirect("https://play.google.com/store/apps/developer?id=Example"));
        assertNull(nextStarted());
    }

    @Test
    public void loadErrorsRetryUpToThreeLoadsThenOpenPlainStore() {
        start(trackingIntent());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Two failed loads start nothing. The third gives up and opens the plain store link with
        // reason network_error.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "https://tracker.example");
        client.onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "timeout", "https://tracker.example");
        assertNull(nextStarted());

        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "connect", "https://tracker.example");
        assertStoreOpened(PLAIN_STORE_LINK);
        assertTrue(logged("reason: network_error"));
    }

    @Test
    public void timeoutOpensPlainStoreButNeverASecondStore() {
        start(trackingIntent());
        // Nothing has started at 11 seconds. At 12 seconds the plain store opens, logged with
        // reason timeout.
        waitSeconds(11);
        assertNull(nextStarted());
        waitSeconds(1);
        assertStoreOpened(PLAIN_STORE_LINK);
        assertTrue(logged("reason: timeout"));

        // Once a store link has been opened, the pending timeout must not open a second store.
        start(trackingIntent());
        redirect(PLAIN_STORE_LINK + "&referrer=r");
        // Discards the first store start, so the next check sees only later ones.
        nextStarted();
        waitSeconds(13);
        assertNull(nextStarted());
    }

    @Test
    public void backAbortsTrackingWithoutLaterStoreLaunch() {
        start(trackingIntent());
        // Back finishes the activity and logs tracking_aborted, and no store opens afterwards.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(logged("Event tracking_aborted"));
        waitSeconds(13);
        assertNull(nextStarted());
    }

    @Test
    public void promotionNotificationStoresGameKeepsActivityAndReturnsToMain() {
        // An appdetails extra marks a start from a promotion notification. The activity logs
        // notification_clicked with type app_promotion and stores the details string as true in
        // games_to_track.
        start(trackingIntent().putExtra("appdetails", "{\"appId\":\"" + APP_ID + "\"}"));
        assertTrue(logged("type: app_promotion"));
        assertTrue(activity.getSharedPreferences(DeviceUtils.GAMES_TO_TRACK, Context.MODE_PRIVATE)
                .getBoolean("{\"appId\":\"" + APP_ID + "\"}", false));

        redirect(PLAIN_STORE_LINK + "&referrer=r");
        assertStoreOpened(PLAIN_STORE_LINK + "&referrer=r");
        // In this mode the activity stays open after opening the store.
        assertFalse(activity.isFinishing());

        // Coming back to it, via pause then resume, starts MainActivity with exactly NEW_TASK and
        // CLEAR_TOP.
        controller.pause().resume();
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
    }

    @Test
    public void missingExtraLoadsNothingAndMissingStoreStartsNothing() {
        // Without gaid nothing loads, the activity stays open and no timeout starts a store.
        Intent withoutGaid = trackingIntent();
        withoutGaid.removeExtra("gaid");
        start(withoutGaid);
        assertNull(shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        waitSeconds(13);
        assertNull(nextStarted());

        // With no activity for market: links nothing starts, and "No Playstore installed" is
        // logged.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(STORE);
        start(trackingIntent());
        redirect(PLAIN_STORE_LINK + "&referrer=r");
        assertNull(nextStarted());
        assertTrue(logged("No Playstore installed"));
    }
}
