/*
 * Callbacks installed by TrackingUrlUtils.prepareWebViewForTrackingRedirect, which calls
 * onPrepared once at setup.
 */
package unnamed;

/**
 * Told by the WebView that follows a tracking link when it is ready, when a load fails and when
 * the redirects reach a Play Store link.
 */
public interface TrackingRedirectListener {
    void onPrepared();

    void onError(int errorCode);

    void onFoundPlayStoreLink(String link);
}
