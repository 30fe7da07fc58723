/*
 * Sets up a WebView whose client checks every navigation. A Play Store link, in web or market:
 * form, goes to the listener in market: form and is never loaded. Any other URL is loaded and
 * stored in the static lastRedirectUrl, which is shared by every WebView set up here. A load error
 * goes to the listener with its error code.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Follows a tracking link's redirects in a WebView until they reach a Play Store link.
 */
public final class TrackingUrlUtils {
    /**
     * The last URL the WebView went to before the Play Store link.
     */
    public static String lastRedirectUrl;

    private TrackingUrlUtils() {
    }

    /**
     * String.replace swaps every {gaid}: click?aid={gaid} with gaid-42 gives click?aid=gaid-42.
     */
    public static String replaceGoogleAdvertiserId(String link, String gaid) {
        return link.replace("{gaid}", gaid);
    }

    /**
     * A referrer that is present but empty, as in "&referrer=", counts as missing.
     */
    public static boolean hasUrlReferrer(String link) {
        return !TextUtils.isEmpty(Uri.parse(link).getQueryParameter("referrer"));
    }

    /**
     * Returns the market:// form of a Play Store link, or null for any other URL.
     */
    static String toPlayStoreLink(String url) {
        Uri uri = Uri.parse(url);
        if ("market".equals(uri.getScheme())) {
            return url;
        }
        if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                && "play.google.com".equals(uri.getHost()) && "/store/apps/details".equals(uri.getPath())) {
            // The encoded query is kept as it is, so ?id=x&referrer=a%3Db stays
            // ?id=x&referrer=a%3Db. Other play.google.com paths fall through to null.
            return "market://details?" + uri.getEncodedQuery();
        }
        return null;
    }

    public static void prepareWebViewForTrackingRedirect(WebView webView, final TrackingRedirectListener listener, Context context) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String playStoreLink = toPlayStoreLink(url);
                if (playStoreLink != null) {
                    listener.onFoundPlayStoreLink(playStoreLink);
                    // Returning true keeps the WebView from loading the store page itself.
                    return true;
                }
                lastRedirectUrl = url;
                // Returning false lets the WebView follow this redirect.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                listener.onError(errorCode);
            }
        });
        // This runs synchronously after the client is in place, so the listener can start loading
        // at once.
        listener.onPrepared();
    }
}
