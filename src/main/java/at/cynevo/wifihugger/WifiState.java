/*
 * Holds a snapshot of a Wi-Fi connection and offers lookups over a list of configured networks.
 * clone copies all four fields into a new object, so a queued snapshot does not change when its
 * source is later updated.
 */
package at.cynevo.wifihugger;

import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;

import java.util.List;

public class WifiState implements Cloneable {
    public String ssid = "";
    public String bssid = "";
    public int networkId = -1;
    public NetworkInfo.State state = NetworkInfo.State.UNKNOWN;

    @Override
    public Object clone(){
        WifiState that = new WifiState();
        that.ssid = this.ssid;
        that.bssid = this.bssid;
        that.networkId = this.networkId;
        that.state = this.state;
        return that;
    }

    //TODO: these methods do not really belong here!
    public static int getNetworkIdForSSID(String ssid, List<WifiConfiguration> list){
        // Configured SSIDs are compared in quoted form, so Home is matched as "Home"; with several
        // matches the last one's id wins, and no match or a null list gives -1.
        if(list == null)
            return -1;
        int id = -1;
        ssid = "\"".concat(ssid).concat("\"");
        for(WifiConfiguration config : list){
            if(config.SSID != null && config.SSID.equals(ssid)){
                id = config.networkId;
            }
        }
        return id;
    }

    public static int getMaxWifiPriority(List<WifiConfiguration> list){
        if(list == null)
            return 0;
        // Because it starts at 0, a null list, an empty list or a list with only negative
        // priorities all give 0.
        int maxPriority = 0;
        for(WifiConfiguration config : list){
            if(config.priority > maxPriority){
                maxPriority = config.priority;
            }
        }
        return maxPriority;
    }
}
