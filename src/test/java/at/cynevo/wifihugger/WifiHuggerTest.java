/*
 * Calls WifiHugger through the Cordova bridge of a started MainActivity and checks what it does to
 * Robolectric's wifi, connectivity and permission shadows. JsBridge.exec answers at once, with a
 * reply ending in the status and a callback id made of WifiHugger and a running count. The
 * plugin's own threads act later, so the tests wait with JsBridge.await or settle before looking.
 * System wifi events are sent as broadcasts on the application, and permission dialogs are
 * answered by hand.
 */
package at.cynevo.wifihugger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import de.minemex.html5.JsBridge;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiHuggerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final JsBridge bridge = new JsBridge();

    @After
    public void destroyActivity() {
        // Ending the activity stops the controller thread and unregisters the receiver, as the
        // last test shows; controllerRunning looks at every thread in the process, so a thread
        // left over from one test would spoil the next. The check skips the test that has already
        // destroyed the activity.
        if (!bridge.activity.isDestroyed())
            bridge.controller.pause().stop().destroy();
    }

    @Test
    public void bindSSIDAddsAndEnablesTheNetwork() throws Exception {
        // The reply comes at once; the network appears in the configuration only once the plugin's
        // thread has added and enabled it.
        assertTrue(bridge.exec("WifiHugger", "bindSSID", "[\"home\",\"secret\"]").endsWith(" S01 WifiHugger1 sOK"));
        JsBridge.await(() -> enabled("home"));
        WifiConfiguration home = network("home");
        // The key is stored in quotes, the form WifiConfiguration uses for a passphrase.
        assertEquals("\"secret\"", home.preSharedKey);
        assertTrue(home.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // Binding also leaves a pending request for fine location, which is granted here.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, bridge.answerPermissionRequest(true));

        // A repeated bind and one with a new password each answer sOK, with callback counts 2 and
        // 3, and the stored key ends up with the later password.
        assertTrue(bridge.exec("WifiHugger", "bindSSID", "[\"home\",\"secret\"]").endsWith(" S01 WifiHugger2 sOK"));
        assertTrue(bridge.exec("WifiHugger", "bindSSID", "[\"home\",\"corrected\"]").endsWith(" S01 WifiHugger3 sOK"));
        JsBridge.await(() -> "\"corrected\"".equals(network("home").preSharedKey));
        bridge.exec("WifiHugger", "bindSSID", "[\"office\",\"\"]");
        JsBridge.settle();
        // With an empty password, no office network is configured even after the threads have had
        // time to act.
        assertNull(network("office"));
    }

    @Test
    public void scanResultsAreReadOnlyOnceLocationIsGranted() throws Exception {
        connectTo("home");
        bridge.exec("WifiHugger", "bindSSID", "[\"home\",\"secret\"]");
        // the scan asks as well, while the request for location is pending
        JsBridge.await(() -> shadowOf(bridge.activity).getLastRequestedPermission().requestCode == 1);
        // The pending location request is denied.
        bridge.answerPermissionRequest(false);
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        ScanResult result = new ScanResult();
        result.SSID = "home";
        shadowOf(wifi).setScanResults(Arrays.asList(result));

        // The device is now disconnected and the results list home; before reading them the plugin
        // asks for fine location again.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        JsBridge.settle();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, bridge.answerPermissionRequest(false));
        JsBridge.settle();
        // That request is denied too, so the results are not used and home stays unconfigured.
        assertNull(network("home"));

        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        JsBridge.settle();
        bridge.answerPermissionRequest(true);
        // A second round of results, granted this time, ends with home added and enabled.
        JsBridge.await(() -> enabled("home"));
    }

    @Test
    public void clearSSIDbindingRemovesOnlyTheBoundNetwork() throws Exception {
        bridge.exec("WifiHugger", "bindSSID", "[\"home\",\"secret\"]");
        JsBridge.await(() -> network("home") != null);
        // The plugin's network is the first one configured, so it gets id 0.
        assertEquals(0, network("home").networkId);
        WifiConfiguration office = new WifiConfiguration();
        office.SSID = "\"office\"";
        int officeId = wifi.addNetwork(office);
        wifi.enableNetwork(officeId, true);

        connectTo("office");
        // While the device is on office, clearing still answers sOK.
        assertTrue(bridge.exec("WifiHugger", "clearSSIDbinding", "[]").endsWith(" sOK"));
        connectTo("home");
        bridge.exec("WifiHugger", "clearSSIDbinding", "[]");
        JsBridge.await(() -> network("home") == null);
        assertFalse(shadowOf(wifi).isNetworkEnabled(0));
        assertTrue(shadowOf(wifi).isNetworkEnabled(officeId));
        // Cleared while on home, the bound network is removed and id 0 disabled, while office
        // keeps its id and stays enabled.
        assertEquals(officeId, network("office").networkId);
    }

    @Test
    public void wifiChangesReachJavaScriptWhileWatched() throws Exception {
        bridge.exec("WifiHugger", "watchSSIDChanges", "[true]");
        announceConnection("home");
        // Each change arrives as a WifiHugger_ConnectionChanged event whose data is a JSON object
        // inside a single-quoted JavaScript string.
        JsBridge.await(() -> String.valueOf(bridge.webView.getLastEvaluatedJavascript())
                .contains("'WifiHugger_ConnectionChanged', {data:'{\"ssid\": \"home\" , \"state\": \"CONNECTED\" }'}"));

        assertTrue(bridge.exec("WifiHugger", "watchSSIDChanges", "[false]").endsWith(" sOK"));
        announceConnection("office");
        JsBridge.settle();
        // With watching switched off, the office change leaves no script behind.
        assertFalse(bridge.webView.getLastEvaluatedJavascript().contains("office"));

        bridge.exec("WifiHugger", "watchSSIDChanges", "[true]");
        announceConnection("cafe");
        JsBridge.await(() -> bridge.webView.getLastEvaluatedJavascript().contains("\"ssid\": \"cafe\""));

        announceConnection("cafe\\2");
        // The wait ends once the last script no longer carries the plain cafe SSID, that is, once
        // the one with the backslash has come through.
        JsBridge.await(() -> !bridge.webView.getLastEvaluatedJavascript().contains("\"ssid\": \"cafe\" ,"));
        String js = bridge.webView.getLastEvaluatedJavascript();
        // 7 is the length of "{data:'", so the substring is the text between the single quotes.
        String data = js.substring(js.indexOf("{data:'") + 7, js.lastIndexOf("'}"));
        // The backslash is escaped twice, for JSON and again for the JavaScript string; halving
        // the doubled backslashes undoes the second, and the JSON parser the first, giving back
        // cafe\2.
        assertEquals("cafe\\2", new JSONObject(data.replace("\\\\", "\\")).getString("ssid"));
    }

    @Test
    public void destroyingTheActivityEndsTheControllerAndUnregistersTheReceiver() throws Exception {
        bridge.exec("WifiHugger", "watchSSIDChanges", "[true]");
        assertTrue(watcherRegistered());
        assertTrue(controllerRunning());
        bridge.controller.pause().stop().destroy();
        assertFalse(watcherRegistered());
        // Watching registers the shared NetworkWatcher and starts the controller thread;
        // destroying the activity undoes both.
        assertFalse(controllerRunning());

        // the watcher is process-wide: a later WifiHugger registers it again
        NetworkWatcher.instance().onReceive(app, new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Reached directly after the destroy, the receiver must leave the activity's last
        // permission request at code 0.
        assertEquals(0, shadowOf(bridge.activity).getLastRequestedPermission().requestCode);
    }

    private boolean watcherRegistered() {
        // Matched by identity against the single NetworkWatcher instance.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver == NetworkWatcher.instance());
    }

    private static boolean controllerRunning() {
        // Looks at every live thread in the process, not only those started by this test.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread instanceof WifiControllerThread);
    }

    /** The device is on the given network, as wifi and connectivity report it. */
    private void connectTo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is set in quotes, the form the wifi manager reports for a readable name.
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(wifi).setConnectionInfo(info);
        // Connectivity is set too, so both services report wifi as connected.
        shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void announceConnection(String ssid) {
        connectTo(ssid);
        // The broadcast carries the active network info as its extra.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connectivity().getActiveNetworkInfo()));
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private boolean enabled(String ssid) {
        // Checks for null first, since an absent network has no id.
        return network(ssid) != null && shadowOf(wifi).isNetworkEnabled(network(ssid).networkId);
    }

    private WifiConfiguration network(String ssid) {
        // Compares against the quoted name and returns the first configuration that has it, or
        // null.
        for (WifiConfiguration config : wifi.getConfiguredNetworks())
            if (config.SSID.equals("\"" + ssid + "\""))
                return config;
        return null;
    }
}
