/*
 * Robolectric tests that launch MainActivity from its launcher intent and drive its Capacitor
 * bridge without a device. Setup fakes a WebView package and a service worker controller, then
 * keeps the bridge's web view for the tests. Page loads go straight to the web view client's
 * request interceptor. Plugin calls are posted through the "androidBridge" JavaScript interface,
 * and the reply is read back from the last script the shadow web view evaluated.
 */
package com.caldenor.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import com.getcapacitor.MessageHandler;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView webView;

    @Before
    public void launchFromTheLauncher() {
        // The fake WebView package is installed before the activity is built, so it is already in
        // place when the bridge starts.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.caldenor.app");
        // setup() drives the activity through create, start and resume, so the bridge and its web
        // view exist once this returns.
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void launchShowsTheBundledPage() throws Exception {
        assertTrue(activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(R.style.AppTheme_NoActionBarLaunch,
            activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).theme);
        assertEquals("Caldenor", activity.getString(R.string.app_name));
        // The loaded URL has no trailing slash, while the bundled page is fetched below with path
        // "/".
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());

        String page = new String(request("https://localhost/").getData().readAllBytes(), UTF_8);
        assertTrue(page, page.contains("<h1>Caldenor</h1>"));
        // If the bridge script is missing, indexOf gives -1, which can never be greater than the
        // index of "<head>", so the check fails.
        int bridgeScript = page.indexOf("var nativeBridge");
        assertTrue(page, bridgeScript > page.indexOf("<head>") && bridgeScript < page.indexOf("</head>"));
    }

    @Test
    public void pluginCallsAreAnsweredIntoThePage() {
        // The reply is JavaScript that passes a JSON result to window.Capacitor.fromNative, keyed
        // by the string callback id.
        String answer = call("7", "WebView", "getServerBasePath");
        assertTrue(answer, answer.startsWith("window.Capacitor.fromNative("));
        assertTrue(answer, answer.contains("\"callbackId\":\"7\"") && answer.contains("\"success\":true"));
        assertTrue(answer, answer.contains("\"data\":{\"path\":"));
    }

    @Test
    public void unbundledFilesAndUnknownPluginsAreRefused() {
        // A file that is not bundled gets a response with status 404 rather than no response.
        assertEquals(404, request("https://localhost/missing.js").getStatusCode());
        String answer = call("8", "Missing", "run");
        assertTrue(answer, answer.contains("\"callbackId\":\"8\"") && answer.contains("\"success\":false"));
        assertTrue(answer, answer.contains("unable to find plugin : Missing"));
    }

    /** Posts a call as the page's JS does; waits for the answer evaluated in the page. */
    private String call(String callbackId, String pluginId, String methodName) {
        ShadowWebView page = shadowOf(webView);
        ((MessageHandler) page.getJavascriptInterface("androidBridge")).postMessage(String.format(
            "{\"type\":\"message\",\"callbackId\":\"%s\",\"pluginId\":\"%s\",\"methodName\":\"%s\",\"options\":{}}",
            callbackId, pluginId, methodName));
        // Polls for up to five seconds of wall-clock time, idling the main looper so the bridge's
        // posted work can run and evaluate its reply.
        long deadline = System.currentTimeMillis() + 5000;
        // String.valueOf keeps the check from failing on null before anything has been evaluated.
        while (!String.valueOf(page.getLastEvaluatedJavascript()).contains("\"callbackId\":\"" + callbackId + "\"")
            && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On timeout this returns whatever was last evaluated, so the caller's assertion message
        // shows it.
        return page.getLastEvaluatedJavascript();
    }

    private WebResourceResponse request(String url) {
        // A main-frame GET request with no headers, enough for the interceptor to resolve a path.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // Calls the client's interceptor directly, as the web view would for each request.
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
    }

    /** Gives the host a service worker controller, as a device's WebView provider does. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Returns a new controller on each call, with null settings and a client setter that
            // does nothing.
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
