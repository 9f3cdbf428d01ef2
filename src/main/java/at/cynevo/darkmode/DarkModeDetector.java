/*
 * Keeps the most recent light-sensor reading for JavaScript. Initialization registers this plugin
 * for updates from the first light sensor the device lists. Each sensor event replaces the stored
 * JSONArray of values, and the "getState" action returns whatever array is currently stored. If
 * the device has no light sensor, nothing is registered and "getState" keeps returning the empty
 * array created in the constructor.
 */
package at.cynevo.darkmode;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reports the latest readings of the light sensor to JavaScript.
 */
public class DarkModeDetector extends CordovaPlugin implements SensorEventListener {


    private SensorManager sensorManager;
    private Sensor mSensor;
    private JSONArray values;
    /**
     * Starts at 1 and is replaced by the sensor's maximum range when a light sensor is found.
     */
    private float maxRange;

    public DarkModeDetector() {
        values = new JSONArray();
        maxRange = 1;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        sensorManager = (SensorManager) cordova.getActivity().getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_LIGHT);
        // An empty or null list leaves mSensor null and no listener registered, so values stays
        // the empty array.
        if (sensors != null && sensors.size() > 0) {
            mSensor = sensors.get(0);
            maxRange = mSensor.getMaximumRange();
            sensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the sensor, and with it this plugin.
        sensorManager.unregisterListener(this);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("getState")) {
            this.getState(callbackContext);
            return true;
        }
        // Returning false for any other action makes Cordova report an invalid action to the
        // caller.
        return false;
    }

    private void getState(CallbackContext callbackContext) {
        callbackContext.success(this.values);

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            int type = event.sensor.getType();
            // The listener is only registered for the light sensor, but the type is checked before
            // the values are copied.
            if (type == Sensor.TYPE_LIGHT) {
                JSONArray val = new JSONArray();
                for (int i = 0; i < event.values.length; i++) {
                    val.put(event.values[i]);
                }
                // The stored array is replaced as a whole rather than filled in place, so getState
                // hands out either the old or the new reading, never a partly written one.
                this.values = val;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
