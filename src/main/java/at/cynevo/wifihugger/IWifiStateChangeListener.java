/*
 * Is called with each non-null wifi state that the controller thread processes.
 */
package at.cynevo.wifihugger;

public interface IWifiStateChangeListener {
    public abstract void connectionChanged(WifiState state);
}
