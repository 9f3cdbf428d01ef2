/*
 * Cordova plugin that binds the device to a chosen wifi network and reports wifi state changes to
 * the page. The actions bindSSID, clearSSIDbinding and watchSSIDChanges steer a single
 * WifiControllerThread. The thread is started on the first execute, and each action replaces its
 * queued commands and interrupts it. The plugin also serves the thread as its permission host,
 * always for ACCESS_FINE_LOCATION, and as its state listener, passing each state to JavaScript as
 * a document event. pluginInitialize starts the shared NetworkWatcher, and onDestroy stops it,
 * shuts the thread down and waits for it to finish.
 */
package at.cynevo.wifihugger;

import android.Manifest;
import android.net.NetworkInfo;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds the device to a given wifi network and reports wifi state changes to JavaScript.
 */
public class WifiHugger extends CordovaPlugin implements IPermissionHost, IWifiStateChangeListener {
    private WifiControllerThread controllerThread;
    /**
     * The last binding, kept so that repeating the same bindSSID call queues nothing.
     */
    private String targetSSID;
    private String targetKey;
    private ArrayList<IPermissionResultListener> permissionResultListeners;
    /**
     * Starts as true, so state events are sent until watchSSIDChanges turns them off.
     */
    private boolean notifyWifiChanges;

    public WifiHugger() {
        super();
        notifyWifiChanges = true;
        permissionResultListeners = new ArrayList<IPermissionResultListener>();
    }


    @Override
    protected void pluginInitialize() {
        // The watcher is registered with the application context, and onDestroy unregisters it
        // with the same context.
        NetworkWatcher.instance().onStart(cordova.getActivity().getApplicationContext());
    }

    @Override
    public void onDestroy() {
        NetworkWatcher.instance().onDestroy(cordova.getActivity().getApplicationContext());
        if( controllerThread != null) {
            // The order matters: requestShutdown sets the flag and empties the queue, interrupt
            // ends any sleep, and join blocks until run has returned.
            controllerThread.requestShutdown();
            controllerThread.interrupt();
            try {
                controllerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Any action, even an unknown one, starts the thread.
        if( controllerThread == null) {
            controllerThread = new WifiControllerThread(cordova.getActivity().getApplicationContext(),this,this);
            controllerThread.start();
        }

        if( action.equals("bindSSID")) {
            String ssid = args.getString(0);
            String key = args.getString(1);

            // Binding the SSID that is already bound with the same key changes nothing, but still
            // answers the callback.
            if( (targetSSID == null || !targetSSID.equals(ssid) || !key.equals(targetKey)) ) {

                targetSSID = ssid;
                targetKey = key;

                // Stale commands are dropped first. SetConnectorCommand(true) then turns connector
                // mode on and disconnects the previous binding, ConnectCommand tries the new
                // network at once, and ScanSSIDCommand scans so that the connect is repeated once
                // the network is seen.
                controllerThread.queue.clear();
                controllerThread.queue.offer(new WifiControllerThread.SetConnectorCommand(true));
                controllerThread.queue.offer(new WifiControllerThread.ConnectCommand(targetSSID, key));
                controllerThread.queue.offer(new WifiControllerThread.ScanSSIDCommand(targetSSID, key));
                controllerThread.interrupt();
            }
            callbackContext.success();
            return true;
        } else if (action.equals("clearSSIDbinding")) {
            // Only the SSID is cleared, so binding the same network again afterwards queues its
            // commands anew.
            targetSSID = null;

            controllerThread.queue.clear();
            // Turning connector mode off makes pending and timer-queued connect commands do
            // nothing, and disconnects the bound network.
            controllerThread.queue.offer(new WifiControllerThread.SetConnectorCommand(false));
            controllerThread.interrupt();
            callbackContext.success();
            return true;
        } else if( action.equals("watchSSIDChanges")) {
            // Only controls event forwarding. The controller thread keeps working either way.
            notifyWifiChanges = args.getBoolean(0);
            callbackContext.success();
            return true;
        }
        return false;
    }

    @Override
    public void requestPermissions(int requestCode, String[] permissions) {
        // Whatever permissions are passed, only ACCESS_FINE_LOCATION is requested, and
        // hasPermission likewise checks only that one.
        cordova.requestPermission(this,requestCode,Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public boolean hasPermission(String permission) {
        return cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public void registerObserver(IPermissionResultListener listener) {
        if( ! permissionResultListeners.contains(listener))
            permissionResultListeners.add(listener);
    }

    @Override
    public void removeObserver(IPermissionResultListener listener) {
        if( permissionResultListeners.contains(listener))
            permissionResultListeners.remove(listener);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cordova calls this after requestPermission, and the result is passed to every registered
        // observer.
        for (IPermissionResultListener listener : permissionResultListeners)
            listener.onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void connectionChanged(WifiState state) {
        // Called on the controller thread. Example: a CONNECTED state for "Home" produces {"ssid":
        // "Home" , "state": "CONNECTED" }, which the page receives as a string in event.data and
        // must parse itself.
        if( notifyWifiChanges) {
            // The ssid is null in the event when the state is UNKNOWN. Otherwise it is inserted
            // as a JSON string.
            String json = "{\"ssid\": " + (state.state != NetworkInfo.State.UNKNOWN ? JSONObject.quote(state.ssid) : "null") + " , " +
                    "\"state\": \"" + state.state.toString() + "\" }";
            // escape for embedding into a single-quoted JavaScript string literal
            final String escapedJson = json.replace("\\", "\\\\").replace("'", "\\'");

            // WebView calls must run on the UI thread, and the setTimeout fires the document event
            // outside the evaluation call.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.getEngine().evaluateJavascript("setTimeout( function() { cordova.fireDocumentEvent('WifiHugger_ConnectionChanged', {data:'" + escapedJson + "'} ) }, 0);", null);

                }
            });
        }
    }
}
