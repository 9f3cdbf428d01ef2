/*
 * Starts MainActivity through JsBridge and checks that Cordova's plugin manager holds WifiHugger
 * and DarkModeDetector under those service names.
 */
package de.minemex.html5;

import static org.junit.Assert.assertTrue;

import at.cynevo.darkmode.DarkModeDetector;
import at.cynevo.wifihugger.WifiHugger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithBothPluginsRegistered() {
        JsBridge bridge = new JsBridge();
        assertTrue(bridge.plugins().getPlugin("WifiHugger") instanceof WifiHugger);
        assertTrue(bridge.plugins().getPlugin("DarkModeDetector") instanceof DarkModeDetector);
        // The printed line only reports success on the console.
        System.out.println("MainActivity started with WifiHugger and DarkModeDetector");
    }
}
