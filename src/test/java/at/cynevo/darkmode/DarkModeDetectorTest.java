/*
 * Calls DarkModeDetector through the Cordova bridge of a started MainActivity and reads its
 * answers in Cordova's message form, where the leading number is the length of the rest and the
 * callback id is the service name plus a running count.
 */
package at.cynevo.darkmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import de.minemex.html5.JsBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class DarkModeDetectorTest {
    private final JsBridge bridge = new JsBridge();
    /**
     * Sensors are added, and readings sent, through this manager's shadow.
     */
    private final SensorManager sensors = (SensorManager) bridge.activity.getSystemService(Context.SENSOR_SERVICE);

    @Test
    public void getStateAnswersTheLatestLightReading() throws Exception {
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensors).addSensor(light);
        // Before any reading the answer holds an empty array; "S01 DarkModeDetector1 []" is 24
        // characters long.
        assertEquals("24 S01 DarkModeDetector1 []", bridge.exec("DarkModeDetector", "getState", "[]"));

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {3f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {120.5f}).build());
        // Of the two readings, 3 and 120.5, only the later one is reported.
        assertEquals("29 S01 DarkModeDetector2 [120.5]", bridge.exec("DarkModeDetector", "getState", "[]"));
    }

    @Test
    public void withoutALightSensorGetStateStaysEmpty() throws Exception {
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        assertEquals("24 S01 DarkModeDetector1 []", bridge.exec("DarkModeDetector", "getState", "[]"));
        // With only a proximity sensor present, the plugin leaves no sensor listener registered.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void anUnknownActionIsRefused() throws Exception {
        // F07 marks the refusal, and "F07 DarkModeDetector1 sInvalid action" counts 37 characters.
        assertEquals("37 F07 DarkModeDetector1 sInvalid action", bridge.exec("DarkModeDetector", "setState", "[]"));
    }
}
