/*
 * Connects the device to a requested WPA-PSK network and reports the outcome to the controller
 * thread. connect creates or updates the stored configuration for the network, enables it, queues
 * a connect-succeeded or connect-failed command and interrupts the controller so that it wakes. It
 * returns early for empty input, for a network that is already the active wifi connection, and for
 * a repeat of the same SSID and key within delayTimeInSeconds. lastSSID, lastKey and lastTime
 * record the last attempt, and disconnect only removes the network when it matches that record.
 */
package at.cynevo.wifihugger;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

public class WifiConnector {
    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;
    private Thread controller;
    private ConcurrentLinkedQueue<WifiControllerThread.Command> queue;

    /**
     * -1 means no attempt has been recorded, so the repeat check is skipped.
     */
    private long lastTime = -1;
    private long delayTimeInSeconds = 3;
    private String lastSSID;
    private String lastKey;

    public WifiConnector(Context context,ConcurrentLinkedQueue<WifiControllerThread.Command> queue, Thread controller) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        this.queue = queue;
        this.controller = controller;
    }

    public void connect(String ssid, String key) {
        // An empty SSID or key returns without queueing any command, so the controller gets
        // neither success nor failure.
        if( ssid == null || ssid.length() == 0 )
            return;
        if( key == null || key.length() == 0 )
            return;

        WifiInfo info = wifiManager.getConnectionInfo();
        NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.getType() == ConnectivityManager.TYPE_WIFI
                && activeInfo.isConnectedOrConnecting()) {
            // getSSID returns the name wrapped in double quotes, and the quotes are stripped
            // before comparing with the plain SSID.
            if( info.getSSID().replaceAll("\"","").equals(ssid)) {
                Log.d("WifiConnector","connect " + ssid + " obsolete - already connected");
                return;
            }
        }

        // Example: the same SSID and key were tried 2.5 s ago. The delta of 2,500,000,000 ns is
        // divided down to 2 s by integer division, and 2 < 3, so the call is skipped. At 3.9 s the
        // delta is 3 s and the attempt goes ahead.
        if( lastTime != -1) {
            if (lastSSID != null && lastKey != null && ssid.equals(lastSSID) && key.equals(lastKey)) {
                long currentTime = System.nanoTime();
                long delta = currentTime - lastTime;
                delta /= 1000000000l; //ns -> s
                if (delta < delayTimeInSeconds) {
                    Log.d("WifiConnector", "connect " + ssid + " skipped (within 5 seconds multiple attempts)");
                    return;
                }
            }
        }
        // The attempt is recorded before configuring, so a failed attempt also starts the repeat
        // window.
        lastTime = System.nanoTime();
        lastSSID = ssid;
        lastKey = key;

        resetSocketBindings();

        Log.d("WifiConnector","connect " + ssid);
        WifiConfiguration config = new WifiConfiguration();

        // WifiConfiguration expects the SSID and the passphrase wrapped in double quotes.
        config.SSID = "\"".concat(ssid).concat("\"");

        config.preSharedKey = "\"".concat(key).concat("\"");
        config.hiddenSSID = false;
        config.status = WifiConfiguration.Status.ENABLED;

        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

        // -1 means the network is not configured yet. Any other value reuses the stored entry
        // through updateNetwork, so no second entry is added.
        config.networkId = WifiState.getNetworkIdForSSID(ssid,wifiManager.getConfiguredNetworks());

        // before android O, give the config a priority above all configured networks
        if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            // One above the highest configured priority, so this network is preferred over all
            // others.
            config.priority = WifiState.getMaxWifiPriority(wifiManager.getConfiguredNetworks()) + 1;
        }

        // addNetwork and updateNetwork return -1 on failure. A failed add leaves networkId at -1,
        // which leads to the failure branch. A failed update keeps the earlier id, and enabling is
        // still tried.
        int updateResult = -1;
        if( config.networkId == -1) {
            updateResult = wifiManager.addNetwork(config);
            if( updateResult > -1)
                config.networkId = updateResult;
        } else {
            updateResult = wifiManager.updateNetwork(config);
            if( updateResult > -1)
                config.networkId = updateResult;
        }

        if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
            wifiManager.saveConfiguration();


        // Passing true asks the system to connect to this network. A true result means the request
        // was accepted, not that the link is already up.
        if( config.networkId != -1 && (wifiManager.enableNetwork(config.networkId, true)) ) {
            queue.offer(new WifiControllerThread.Command(WifiControllerThread.CommandTypes.COMMAND_CONNECT_SUCCEED));
            // The interrupt ends the controller's sleep so that it handles the queued command
            // right away.
            controller.interrupt();

            Log.d("WifiConnector","connection succeed " + ssid);
        } else {
            queue.offer(new WifiControllerThread.Command(WifiControllerThread.CommandTypes.COMMAND_CONNECT_FAILED));
            controller.interrupt();
            Log.d("WifiConnector","connection failed " + ssid);
        }
    }

    /**
     * Acts only when the current SSID is the one connect last configured with a non-empty key. It
     * clears the recorded attempt so the next connect is not throttled, then disconnects, disables
     * and removes that configuration. Any exception along the way is caught and logged.
     */
    public void disconnect() {
        try {
            String ssid = wifiManager.getConnectionInfo().getSSID().replaceAll("\"","");

            if (lastSSID != null && lastSSID.equals(ssid) && lastKey != null && lastKey.length() > 0) {
                int networkId = WifiState.getNetworkIdForSSID(ssid, wifiManager.getConfiguredNetworks());

                if (networkId != -1) {
                    lastSSID = null;
                    lastKey = null;
                    lastTime = -1;
                    wifiManager.disconnect();

                    if (wifiManager.disableNetwork(networkId)) {
                        resetSocketBindings();

                        Log.d("WifiConnector", "disconnect succeed ");
                    }

                    if( ! wifiManager.removeNetwork(networkId))
                        Log.d("WifiConnector", "removing network failed");
                }
            }
        } catch ( Exception e) {
            Log.d("WifiConnector", "disconnect failed ");
        }
    }

    /**
     * Clears any process-wide binding to a specific network so that new sockets follow the system
     * default. API 23 and later uses bindProcessToNetwork, API 21 to 22 uses the older static
     * call, and earlier versions do nothing.
     */
    private void resetSocketBindings() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager.bindProcessToNetwork(null);
        } else if ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            ConnectivityManager.setProcessDefaultNetwork(null);
        }
    }

}
