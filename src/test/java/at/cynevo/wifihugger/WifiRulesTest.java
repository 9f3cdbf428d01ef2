/*
 * Tests the parts behind WifiHugger one at a time: finding a network id by SSID, the connector's
 * and scanner's dropping or deferring of repeats, and the controller thread's retry and rescan.
 * Connector and scanner are built on a queue the test owns, so what they enqueue can be counted.
 * The controller runs as a real thread that is woken with interrupt and ended with shutDown. A
 * Host records permission requests and hands back the listener so the test can answer them.
 */
package at.cynevo.wifihugger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import de.minemex.html5.JsBridge;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules that WifiHugger's jobs rest on. The plugin's classes run on Robolectric's clock, so
 * the 3 s and 40 s windows are passed without waiting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "at.cynevo.wifihugger")
public class WifiRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final ConcurrentLinkedQueue<WifiControllerThread.Command> queue = new ConcurrentLinkedQueue<>();

    @Test
    public void networkIdLookupComparesQuotedSSIDsAndTakesTheLastMatch() {
        // A null list finds nothing and gives -1.
        assertEquals(-1, WifiState.getNetworkIdForSSID("home", null));
        // Id 1 has a null SSID and id 2 an unquoted one, and both are passed over; 3 and 4 both
        // match, and the later one, 4, wins.
        List<WifiConfiguration> networks = Arrays.asList(network(null, 1), network("home", 2),
                network("\"home\"", 3), network("\"home\"", 4), network("\"office\"", 5));
        assertEquals(4, WifiState.getNetworkIdForSSID("home", networks));
        assertEquals(-1, WifiState.getNetworkIdForSSID("cafe", networks));
    }

    @Test
    public void connectorDropsTheSameConnectWithinThreeSeconds() {
        WifiConnector connector = new WifiConnector(app, queue, new Thread());
        connector.connect("home", "secret");
        connector.connect("home", "secret");
        // An identical connect right after the first is dropped.
        assertEquals(1, queue.size());
        connector.connect("home", "other");
        // A different password counts as a new connect.
        assertEquals(2, queue.size());
        SystemClock.sleep(2900);
        connector.connect("home", "other");
        // At 2900 ms the last accepted connect, the one with "other", is still inside the 3 s
        // window.
        assertEquals(2, queue.size());
        SystemClock.sleep(100);
        connector.connect("home", "other");
        // At 3000 ms it is accepted, so the window runs from the last enqueued command, not from
        // the attempt dropped at 2900 ms.
        assertEquals(3, queue.size());
    }

    @Test
    public void scannerDefersAScanWithinFortySecondsOfTheLast() {
        ScanResult result = new ScanResult();
        result.SSID = "home";
        shadowOf(wifi).setScanResults(Arrays.asList(result));
        Host host = new Host();
        // hasPermission now answers true for any permission.
        host.granted = true;
        WifiScanner scanner = new WifiScanner(app, host, queue, new Thread());

        scanner.scanForNetworks();
        // The second request comes 25.7 s after the first scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25700));
        scanner.scanForNetworks();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14000));
        // At 39.7 s only the first scan has started.
        assertEquals(1, scansStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // By 40.7 s the deferred scan has run, about 40 s after the first scan rather than 40 s
        // after the request.
        assertEquals(2, scansStarted());
    }

    @Test
    public void controllerRetriesAFailedConnectAfterFiveSeconds() throws Exception {
        // Every addNetwork fails from here on, so the connect cannot succeed.
        shadowOf(wifi).setAddNetworkFailure();
        WifiControllerThread controller = new WifiControllerThread(app, new Host(), null);
        controller.start();
        controller.queue.offer(new WifiControllerThread.SetConnectorCommand(true));
        WifiControllerThread.ConnectCommand connect = new WifiControllerThread.ConnectCommand("home", "secret");
        controller.queue.offer(connect);
        // The interrupt wakes the controller to work through its queue.
        controller.interrupt();

        // The retry is queued without waking the controller, so it waits in the queue.
        JsBridge.await(() -> controller.queue.peek() instanceof WifiControllerThread.ConnectCommand
                && controller.queue.peek() != connect);
        // The new head is a fresh command for the same SSID.
        assertEquals("home", ((WifiControllerThread.ConnectCommand) controller.queue.peek()).ssid);
        shutDown(controller);
    }

    @Test
    public void controllerScansAgainWhenTheSSIDIsMissing() throws Exception {
        ScanResult result = new ScanResult();
        result.SSID = "office";
        // The results hold only office, so the SSID asked for is not found.
        shadowOf(wifi).setScanResults(Arrays.asList(result));
        Host host = new Host();
        WifiControllerThread controller = new WifiControllerThread(app, host, null);
        controller.start();
        controller.queue.offer(new WifiControllerThread.ScanSSIDCommand("home", "secret"));
        controller.interrupt();
        JsBridge.await(() -> host.requests.size() == 2);

        NetworkWatcher.instance().onReceive(app, new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // The results broadcast, delivered straight to the shared watcher, adds a third request,
        // which is granted through the listener the controller registered.
        host.listener.onRequestPermissionResult(host.requests.get(2), null, new int[] {PackageManager.PERMISSION_GRANTED});
        JsBridge.await(() -> host.requests.size() == 4);
        // location at the start, the scan, reading its results, the next scan
        assertEquals(Arrays.asList(8702, 8701, 8700, 8701), host.requests);
        shutDown(controller);
    }

    private long scansStarted() {
        // Scans started are counted by the scan-results broadcasts.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())).count();
    }

    private static void shutDown(WifiControllerThread controller) throws InterruptedException {
        // The shutdown request is set before the interrupt that wakes the thread, and join waits
        // for it to end so it does not outlive the test.
        controller.requestShutdown();
        controller.interrupt();
        controller.join();
    }

    private static WifiConfiguration network(String ssid, int networkId) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.networkId = networkId;
        return config;
    }

    /** Stands where WifiHugger does: records the requests and lets the test answer them. */
    private static class Host implements IPermissionHost {
        /**
         * Filled from the controller's thread while the test reads it, hence a copy-on-write list;
         * the two fields below are volatile for the same use across threads.
         */
        final List<Integer> requests = new CopyOnWriteArrayList<>();
        volatile IPermissionResultListener listener;
        volatile boolean granted;

        public void requestPermissions(int requestCode, String[] permissions) { requests.add(requestCode); }
        public boolean hasPermission(String permission) { return granted; }
        public void registerObserver(IPermissionResultListener listener) { this.listener = listener; }
        public void removeObserver(IPermissionResultListener listener) { }
    }
}
