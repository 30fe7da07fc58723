/*
 * Follows a campaign's tracking link in a WebView until it reaches a Play Store link, then opens
 * the store. If loading fails too often or takes too long, it opens the app's plain store page
 * instead. onCreate reads four required extras, puts the advertising ID into the link and hands
 * the WebView to TrackingUrlUtils with a listener. onPrepared and onError load the link and arm a
 * 12-second timeout, and onFoundPlayStoreLink picks the store URL to open. Once the store is
 * launched, onResume sends the user to MainActivity.
 */
package de.miralor.applike;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import de.miralor.applike.utils.DeviceUtils;

import online.moneyrawr.app.R;

import unnamed.AppLog;
import unnamed.CompatActivity;
import unnamed.TrackingEvents;
import unnamed.TrackingRedirectListener;
import unnamed.TrackingUrlUtils;

public class TrackingActivity extends CompatActivity {

    private String trackingLink;
    private String campaignId;
    private String appId;
    private String gaid;
    private WebView webView;
    /**
     * Counts loads of the tracking link. With maxRedirects at 2, counts 0, 1 and 2 pass the check,
     * so the link loads at most three times before the plain store page is used.
     */
    private int redirectCount;
    private final int maxRedirects = 2;
    /**
     * Set once a store link is found or a store intent is started; it keeps the timeout from
     * opening the store again and makes onResume start MainActivity.
     */
    private boolean playStoreStarted = false;
    private final Handler handler = new Handler();
    /**
     * Posted 12 seconds after each load. If no store link has turned up by then, it opens the
     * app's store page directly and logs the launch with reason timeout.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!playStoreStarted) {
                String playStoreLink = "market://details?id=" + appId;
                TrackingEvents.logAppStoreLaunched(TrackingActivity.this, appId, campaignId, playStoreLink, "timeout");
                startPlayStore(playStoreLink);
            } else {
                AppLog.verbose("play store already started");
            }
        }
    };

    /**
     * Opens the URL with ACTION_VIEW only if some activity can handle it, and only logs otherwise.
     * After launching, this activity finishes unless it was opened with the appdetails extra, in
     * which case it stays and onResume later starts MainActivity. Any throwable is caught and
     * logged.
     */
    private void startPlayStore(String finalUrl) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (intent.resolveActivity(getPackageManager()) != null) {
                playStoreStarted = true;
                startActivity(intent);
                if (!getIntent().hasExtra("appdetails")) {
                    finish();
                }
            } else {
                AppLog.error("No Playstore installed, or Market deeplink changed: " + finalUrl, this);
            }
        } catch (Throwable e) {
            AppLog.error("Problem with Starting playstore from url: " + finalUrl, e, this);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Drops the pending timeout so the store is not opened after the user has left, then logs
        // the abort and finishes.
        handler.removeCallbacksAndMessages(null);
        TrackingEvents.logTrackingAborted(this, appId, campaignId, "null");
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking);


        Intent data = getIntent();

        try {
            // All four extras are required; if any is missing, nothing is loaded and the activity
            // stays on its layout.
            if (data.hasExtra("trackingLink") && data.hasExtra("appid") && data.hasExtra("campaignid") && data.hasExtra("gaid")) {
                trackingLink = data.getStringExtra("trackingLink");
                appId = data.getStringExtra("appid");
                campaignId = data.getStringExtra("campaignid");
                gaid = data.getStringExtra("gaid");

                webView = findViewById(R.id.trackingWebView);

                if (webView == null) {
                    finish();
                }

                AppLog.cinfo("Start tracking", "appId: " + appId + ", link: " + trackingLink, this);

                // When the appdetails extra is present, the launch is logged as a notification
                // click and the details are passed to DeviceUtils.insertGameToTrack.
                if (data.hasExtra("appdetails")) {
                    TrackingEvents.logNotificationClicked(this, "app_promotion");
                    DeviceUtils.insertGameToTrack(this, data.getStringExtra("appdetails"), true);
                }
                // The advertising ID goes into the link before any load, so every retry uses the
                // same URL.
                trackingLink = TrackingUrlUtils.replaceGoogleAdvertiserId(trackingLink, gaid);

                TrackingUrlUtils.prepareWebViewForTrackingRedirect(webView, new TrackingRedirectListener() {
                    @Override
                    public void onPrepared() {
                        try {
                            // Same retry rule as onError: load again while the count is within
                            // maxRedirects, otherwise open the plain store page with reason
                            // network_error.
                            if (redirectCount <= maxRedirects) {
                                redirectCount++;
                                webView.loadUrl(trackingLink);
                                // Each load arms its own 12-second timeout.
                                handler.postDelayed(timeoutRunnable, 12000);
                            } else {
                                AppLog.error("No automatic redirect for tracking link successfull because of network errors (default playstore started) for app:" + appId, trackingLink, null, TrackingActivity.this);
                                String playStoreLink = "market://details?id=" + appId;
                                TrackingEvents.logAppStoreLaunched(TrackingActivity.this, appId, campaignId, playStoreLink, "network_error");
                                startPlayStore(playStoreLink);
                            }
                        } catch (Exception ex) {
                            AppLog.error("Error loadWebView", ex, TrackingActivity.this);
                        }
                    }

                    @Override
                    public void onError(final int errorCode) {
                        if (redirectCount > maxRedirects) {
                            AppLog.error("Error while Loading Tracking Link in WebViewClient for code:" + errorCode + " :app:" + appId, trackingLink, null, TrackingActivity.this);
                        }

                        // Cancels the timeout armed by the failed load, so only the retry's
                        // timeout stays pending.
                        if (timeoutRunnable != null) {
                            handler.removeCallbacks(timeoutRunnable);
                        }
                        try {
                            if (redirectCount <= maxRedirects) {
                                redirectCount++;
                                webView.loadUrl(trackingLink);
                                handler.postDelayed(timeoutRunnable, 12000);
                            } else {
                                AppLog.error("No automatic redirect for tracking link successfull because of network errors (default playstore started) for app:" + appId, trackingLink, null, TrackingActivity.this);
                                String playStoreLink = "market://details?id=" + appId;
                                TrackingEvents.logAppStoreLaunched(TrackingActivity.this, appId, campaignId, playStoreLink, "network_error");
                                startPlayStore(playStoreLink);
                            }
                        } catch (Exception ex) {
                            AppLog.error("Error loadWebView", ex, TrackingActivity.this);
                        }
                    }

                    @Override
                    public void onFoundPlayStoreLink(String link) {
                        // Setting this here keeps the pending timeout from opening a second store
                        // page.
                        playStoreStarted = true;
                        // Three outcomes, each logged with its own reason. A link without the app
                        // ID is replaced by the plain store page (app_id_mismatch), a link with a
                        // referrer is used as it is (success), and a link without one is also used
                        // as it is (referrer_missing).
                        if (!link.contains(appId)) {
                            TrackingEvents.logAppStoreLaunched(TrackingActivity.this, appId, campaignId, link, "app_id_mismatch");
                            AppLog.error("Final url does not include appString. Start PlayStore without referrer link for appId: " + appId, "directLink: " + trackingLink, null, TrackingActivity.this);
                            link = "market://details?id=" + appId;
                        } else if (TrackingUrlUtils.hasUrlReferrer(link)) {
                            TrackingEvents.logAppStoreLaunched(TrackingActivity.this, appId, campaignId, link, "success");
                            AppLog.cinfo("Start PlayStore with referrer url: " + link, TrackingActivity.this);
                        } else {
                            TrackingEvents.logAppStoreLaunched(TrackingActivity.this, appId, campaignId, link, "referrer_missing");
                            AppLog.cinfo("Start PlayStore without referrer after redirect url: " + link + " and previous url: " + TrackingUrlUtils.lastRedirectUrl, TrackingActivity.this);
                        }

                        startPlayStore(link);
                    }
                }, this);
            }
        } catch (Exception ex) {
            AppLog.error("Error loading webview", ex, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Once the store has been launched, coming back to this activity starts MainActivity with
        // CLEAR_TOP, which removes the activities above it.
        if (playStoreStarted) {
            Intent toMainActivity = new Intent(this, MainActivity.class);
            toMainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(toMainActivity);
        }
    }
}
