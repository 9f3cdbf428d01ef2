/*
 * Process-wide singleton receiver that relays wifi broadcasts to its listeners. onStart registers
 * it with a context for the network-state-changed and scan-results-available actions. Each
 * received broadcast is then passed to every registered listener: network-state intents go to
 * onNetworkChanged and all others go to onWifiScanResultsAvailable. onDestroy must be given a
 * context that this receiver was registered with. The listener list holds each observer at most
 * once.
 */
package at.cynevo.wifihugger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

public class NetworkWatcher extends BroadcastReceiver {
    private static final IntentFilter NETWORK_STATE_CHANGED_FILTER;
    private static final IntentFilter SCAN_RESULTS_AVAILABLE_FILTER;
    /**
     * Created on the first instance() call, and every later call returns that same object.
     */
    private static NetworkWatcher INSTANCE = null;
    private ArrayList<INetworkChangedListener> listeners;

    static {
        NETWORK_STATE_CHANGED_FILTER = new IntentFilter();
        NETWORK_STATE_CHANGED_FILTER.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        SCAN_RESULTS_AVAILABLE_FILTER = new IntentFilter();
        SCAN_RESULTS_AVAILABLE_FILTER.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    }


    private NetworkWatcher() {
        listeners = new ArrayList<INetworkChangedListener>();
    }

    public static NetworkWatcher instance() {
        if( INSTANCE == null)
            INSTANCE = new NetworkWatcher();
        return INSTANCE;
    }

    public void onStart(final Context context) {
        context.registerReceiver(this, NETWORK_STATE_CHANGED_FILTER);
        context.registerReceiver(this, SCAN_RESULTS_AVAILABLE_FILTER);
    }


    public void onDestroy(final Context context) {
        // Unregistering a receiver removes all filters registered for it, so this one call undoes
        // both registrations made in onStart.
        context.unregisterReceiver(this);
    }

    public void registerObserver(INetworkChangedListener observer) {
        // The duplicate check keeps a listener from being called twice for one broadcast.
        if( !listeners.contains(observer))
            listeners.add(observer);
    }

    public void removeObserver(INetworkChangedListener observer) {
        if( listeners.contains(observer))
            listeners.remove(observer);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if( intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            for (INetworkChangedListener listener : listeners) {
                listener.onNetworkChanged(context,intent);
            }
        } else {
            // Only the two actions in the filters reach this receiver, so any action other than
            // network-state is treated as scan results.
            for (INetworkChangedListener listener : listeners) {
                listener.onWifiScanResultsAvailable(context, intent);
            }
        }
    }
}
