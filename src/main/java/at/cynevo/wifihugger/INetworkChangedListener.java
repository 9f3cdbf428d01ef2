/*
 * Receives the two wifi broadcasts that NetworkWatcher forwards, network-state changes and
 * available scan results, each with the receiving context and intent.
 */
package at.cynevo.wifihugger;

import android.content.Context;
import android.content.Intent;

public interface INetworkChangedListener {
    public abstract void onNetworkChanged(Context context,
                                          Intent intent);
    public abstract void onWifiScanResultsAvailable(Context context,
                                          Intent intent);
}
