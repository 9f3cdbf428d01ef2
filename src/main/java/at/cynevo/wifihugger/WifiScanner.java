/*
 * Keeps Wi-Fi on, starts scans at most once per 40 seconds, and passes scan results and connection
 * changes to a controller thread. The constructor turns Wi-Fi on, asks the permission host for
 * fine location, and subscribes to both the permission host and the NetworkWatcher singleton;
 * onDestroy removes these subscriptions. Starting a scan and reading results both check the
 * location permission first. If it is missing, they request it with a distinct code so
 * onRequestPermissionResult can resume that step. Each update is offered to the shared command
 * queue, and then the controller thread is interrupted.
 */
package at.cynevo.wifihugger;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Triggers Wi-Fi scans and stores the scan results.
 */
public class WifiScanner implements INetworkChangedListener, IPermissionResultListener {
    /**
     * Each permission request carries its own code so onRequestPermissionResult knows which step
     * to resume.
     */
    private static final int SCAN_RESULTS_CODE = 8700;
    private static final int SCAN_CODE = 8701;
    private static final int LOCATION_REQUEST_CODE = 8702;

    /**
     * Minimum gap in seconds between scan starts; triggerScan uses it both for the check and to
     * size the retry delay.
     */
    private final static int delayTimeInSeconds = 40;

    private boolean permissionFineLocationGranted = false;

    //service variables
    private WifiManager wifiManager;
    private IPermissionHost permissionHost;
    private ConcurrentLinkedQueue<WifiControllerThread.Command> queue;
    private Thread controller;

    //scanner variables
    private List<ScanResult> scanResults;
    /**
     * Updated in place by onNetworkChanged; callers and the queue receive clones, so later updates
     * do not change their copy.
     */
    private WifiState lastWifiState = new WifiState();
    /**
     * lastScanned holds System.nanoTime() of the last scan start and lastUpdated the wall-clock
     * milliseconds of the last result read; -1 means not yet.
     */
    private long lastScanned = -1, lastUpdated = -1;

    /**
     * Bound to the looper of the thread that creates the scanner; it runs the deferred scan when a
     * request arrives inside the 40 second gap.
     */
    private Handler delayedScanHandler = new Handler();
    private Runnable delayedTriggerScan = new Runnable() {
        @Override
        public void run() {
            triggerScan();
        }
    };

    public WifiScanner(Context context, IPermissionHost permissionHost, ConcurrentLinkedQueue<WifiControllerThread.Command> queue, Thread controller){
        //initialize variables
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.permissionHost = permissionHost;
        this.queue = queue;
        this.controller = controller;

        //enable Wi-Fi
        enableWifi(true);

        //register scanner for permission results and request the location permission
        permissionHost.registerObserver(this);
        permissionHost.requestPermissions(LOCATION_REQUEST_CODE, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION
        });

        //register scanner to be called upon network change
        NetworkWatcher.instance().registerObserver(this);
    }

    /**
     * Unsubscribes from both sources and drops a pending deferred scan so no further callback
     * reaches this object.
     */
    public void onDestroy(Context context){
        permissionHost.removeObserver(this);
        NetworkWatcher.instance().removeObserver(this);
        delayedScanHandler.removeCallbacks(delayedTriggerScan);
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }
    /**
     * Returns true when Wi-Fi already has the wanted state, otherwise the result of asking
     * WifiManager to change it.
     */
    public boolean enableWifi(boolean enable){
        Log.d("WifiScanner", "enableWifi " + enable);
        if(wifiManager.isWifiEnabled() != enable){
            return wifiManager.setWifiEnabled(enable);
        }
        return true;
    }

    /**
     * Without fine location no scan starts here; it resumes from onRequestPermissionResult under
     * SCAN_CODE if the permission is granted.
     */
    public void scanForNetworks() {
        if(permissionHost.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)){
            triggerScan();
        }else{
            permissionHost.requestPermissions(SCAN_CODE, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            });
        }
    }

    /**
     * Triggers the WiFi-Scan
     */
    private void triggerScan(){
        //enable Wi-Fi
        enableWifi(true);
        //start Wi-Fi Scan with respect to the delay between starts of 40s
        delayedScanHandler.removeCallbacks(delayedTriggerScan);
        // Any earlier deferred scan was cancelled just above, so at most one retry is pending at a
        // time.
        boolean startScan = true;
        if(lastScanned != -1){
            // Integer division truncates to whole seconds: if the last start was 25.7 s ago, diff
            // is 25 and the retry is posted for (40 - 25) * 1000 = 15000 ms, after which diff
            // reaches 40 and the scan proceeds. lastScanned stays unchanged on the delayed path.
            long diff = (System.nanoTime() - lastScanned) / 1000000000;
            if(diff >= delayTimeInSeconds){
                lastScanned = System.nanoTime();
            }else{
                startScan = false;
                delayedScanHandler.postDelayed(delayedTriggerScan, (delayTimeInSeconds - diff) * 1000);
                Log.d("WifiScanner", "Scan delayed!");
            }
        }else{
            lastScanned = System.nanoTime();
        }
        //scan for networks
        if(startScan && !wifiManager.startScan()){
            Log.d("WifiScanner", "Scan could not started");
        }else{
            Log.d("WifiScanner", "Scan started");
        }
    }

    /**
     * Retrieves the Wi-Fi Scan Results and notifies the controller thread
     */
    private void retrieveScanResults() {
        // The lock makes the list, its timestamp and the queued notice change together with
        // respect to getScanResults and scanResultsUpdatedAt.
        synchronized (this) {
            scanResults = wifiManager.getScanResults();
            lastUpdated = new Date().getTime();
            queue.offer(new WifiControllerThread.Command(WifiControllerThread.CommandTypes.COMMAND_SCAN_RESULTS_READY));
            controller.interrupt();
        }
    }
    public List<ScanResult> getScanResults(){
        synchronized (this) {
            // Returns a fresh copy so the caller's list is independent of later retrievals.
            return new ArrayList<>(scanResults);
        }
    }

    public long scanResultsUpdatedAt(){
        synchronized (this) {
            return lastUpdated;
        }
    }

    public WifiState getLastWifiState(){
        return (WifiState) lastWifiState.clone();
    }

    @Override
    public void onNetworkChanged(Context context, Intent intent) {
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

        // Only changes of a Wi-Fi network update the state; other network types are ignored.
        if (networkInfo.getType()==ConnectivityManager.TYPE_WIFI) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            if(wifiInfo.getBSSID() != null){
                // Surrounding double quotes are stripped; getNetworkIdForSSID adds them back when
                // matching configured networks.
                lastWifiState.bssid = wifiInfo.getBSSID().replaceAll("\"", "");
            }

            if(wifiInfo.getSSID() != null){
                lastWifiState.ssid = wifiInfo.getSSID().replaceAll("\"", "");
            }

            if(wifiInfo.getSSID() != null){
                lastWifiState.networkId = WifiState.getNetworkIdForSSID(lastWifiState.ssid,
                        wifiManager.getConfiguredNetworks());
            }

            lastWifiState.state = networkInfo.getState();

            // A clone goes to the queue so the controller sees this snapshot even if another
            // change arrives before it reads the command.
            queue.offer(new WifiControllerThread.WifiChangedCommand((WifiState) lastWifiState.clone()));
            controller.interrupt();
        }
    }

    @Override
    public void onWifiScanResultsAvailable(Context context, Intent intent) {
        if(permissionHost.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)){
            retrieveScanResults();
        }else{
            permissionHost.requestPermissions(SCAN_RESULTS_CODE, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            });
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String permissions[], int[] grantResults) {
        // Any single denial ends handling; an empty grantResults array has no denial and still
        // reaches the switch.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                Log.d("WifiScanner", "PERMISSION_DENIED");
                return;
            }
        }
        // Each code resumes the step that asked for it: SCAN_RESULTS_CODE reads results, SCAN_CODE
        // starts a scan, LOCATION_REQUEST_CODE only records the grant.
        switch (requestCode) {
            case SCAN_RESULTS_CODE:
                retrieveScanResults();
                break;
            case SCAN_CODE:
                triggerScan();
                break;
            case LOCATION_REQUEST_CODE:
                permissionFineLocationGranted = true;
                break;
        }
    }
}
