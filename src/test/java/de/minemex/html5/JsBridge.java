package de.minemex.html5;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity and calls its Cordova bridge as cordova.js does.
 */
public final class JsBridge {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final ShadowWebView webView;
    private final ExposedJsApi api;
    private final int secret;
    private int callbackCount;

    public JsBridge() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        WebView view = activity.findViewById(100);
        webView = shadowOf(view);
        api = (ExposedJsApi) webView.getJavascriptInterface("_cordovaNative");
        JsPromptResult result = new JsPromptResult(r -> { });
        webView.getWebChromeClient().onJsPrompt(view, "file:///android_asset/www/index.html", "", "gap_init:0", result);
        secret = Integer.parseInt(result.getStringResult());
    }

    public PluginManager plugins() {
        return ((SystemWebView) activity.findViewById(100)).getCordovaWebView().getPluginManager();
    }

    /** Calls service.action with the JSON arguments; returns the messages queued so far. */
    public String exec(String service, String action, String argsJson) throws Exception {
        return api.exec(secret, service, action, service + ++callbackCount, argsJson);
    }

    /**
     * Answers the activity's pending permission request as the system's dialog does; returns the
     * permissions it asked for.
     */
    public String[] answerPermissionRequest(boolean granted) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted)
            shadowOf(activity.getApplication()).grantPermissions(names);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        return names;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Gives the plugin's threads time to act on what they were told, then runs the main looper. */
    public static void settle() throws InterruptedException {
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
