/*
 * Single worker thread that drives wifi scanning and connecting through a command queue. It drains
 * a shared queue of Command objects and acts on WifiScanner and WifiConnector: scan for the
 * target, connect when it appears, and retry after failures or when a different network is joined.
 * The plugin, the connector and timers add commands and interrupt the thread to cut short its
 * 30-second idle sleep. connectorMode decides whether connect commands and automatic reconnection
 * are acted on, and targetSSID and targetSSIDKey hold the network being sought. requestShutdown
 * ends the loop, but the caller must also interrupt the thread to end a sleep already in progress.
 */
package at.cynevo.wifihugger;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class WifiControllerThread extends Thread {
    /**
     * Longest idle wait between passes, 30,000 ms. An interrupt ends it early.
     */
    private long SLEEP_TIME = 30 * 1000;
    private boolean shutdown;
    private Object lock;
    private WifiConnector connector;
    private WifiScanner scanner;
    /**
     * Shared with the scanner, the connector and the plugin, which all add commands to it.
     */
    public ConcurrentLinkedQueue<Command> queue;
    private IWifiStateChangeListener wifiStateChangeListener;

    private String targetSSID;
    private String targetSSIDKey;
    /**
     * Set to true by a scan command or SetConnectorCommand(true). While false, connect commands
     * and reconnect attempts do nothing.
     */
    private boolean connectorMode;

    /**
     * Holds at most one pending retry after a failed connect. Each new failure replaces it.
     */
    private Timer delayedExecuter = null;

    public WifiControllerThread(Context context, IPermissionHost permissionHost, IWifiStateChangeListener wifiStateChangeListener) {
        lock = new Object();
        shutdown = false;
        connectorMode = false;
        queue = new ConcurrentLinkedQueue<Command>();
        scanner = new WifiScanner(context, permissionHost, queue, this);
        connector = new WifiConnector(context, queue, this);
        this.wifiStateChangeListener = wifiStateChangeListener;
    }

    @Override
    public void run() {
        while( !shutdown) {
            System.out.println("SlaveThread: process commands");
            // The inner loop drains commands added during processing as well, so a ConnectCommand
            // queued by scan results is handled in the same pass.
            while(!queue.isEmpty()) {
                Command cmd = queue.poll();
                if( cmd == null)
                    continue;

                switch (cmd.type) {
                    // Stores the target and turns connector mode on, then starts a scan. The scan
                    // results are handled under COMMAND_SCAN_RESULTS_READY.
                    case COMMADND_SCAN_SSID:
                        System.out.println("SlaveThread: process COMMADND_SCAN_SSID");

                        ScanSSIDCommand cmdScan = (ScanSSIDCommand) cmd;
                        targetSSID = cmdScan.ssid;
                        targetSSIDKey = cmdScan.presharedkey;
                        connectorMode = true;

                        scanner.scanForNetworks();
                        break;
                    // List scans are taken off the queue with no further action.
                    case COMMADND_SCAN_SSID_LIST:
                        System.out.println("SlaveThread: process COMMADND_SCAN_SSID_LIST");
                        break;
                    case COMMADND_CONNECT_SSID:
                        System.out.println("SlaveThread: process COMMADND_CONNECT_SSID");

                        // Outside connector mode a connect command is dropped, including one
                        // queued later by a timer after the binding was cleared.
                        if(! connectorMode)
                            break;

                        ConnectCommand cmdConnect = (ConnectCommand) cmd;
                        targetSSID = cmdConnect.ssid;
                        targetSSIDKey = cmdConnect.password;

                        if( targetSSID != null && targetSSIDKey != null)
                            connector.connect(targetSSID,targetSSIDKey);
                        break;
                    case COMMAND_WIFI_CHANGED:
                        System.out.println("SlaveThread: process COMMAND_WIFI_CHANGED");
                        WifiChangedCommand cmdChanged = (WifiChangedCommand) cmd;

                        // A null state is dropped without notifying the listener.
                        if( cmdChanged.state == null)
                            break;

                        // When the link drops in connector mode, the scanner is asked to enable
                        // wifi.
                        if( cmdChanged.state.state == NetworkInfo.State.DISCONNECTED && connectorMode) {
                            scanner.enableWifi(true);
                        }

                        if( wifiStateChangeListener != null)
                            wifiStateChangeListener.connectionChanged(cmdChanged.state);

                        // If the reported network is not the target, a one-shot timer queues a
                        // ConnectCommand 3 s later. It reads targetSSID when it fires, not when it
                        // is scheduled. The timer does not interrupt, so the command waits for the
                        // thread's next pass.
                        if( targetSSID != null && !cmdChanged.state.ssid.equals(targetSSID) && connectorMode) {
                            final Timer t = new Timer();
                            t.schedule( new TimerTask() {
                                @Override
                                public void run() {
                                    System.out.println("Attempt connect in 3 seconds");
                                    queue.offer(new ConnectCommand(targetSSID, targetSSIDKey));
                                    // one task per timer: ending it ends its thread
                                    t.cancel();

                                }
                            }, 3 * 1000);
                        }
                        break;
                    case COMMAND_SCAN_RESULTS_READY:
                        System.out.println("SlaveThread: process COMMAND_SCAN_RESULTS_READY");

                        boolean found = false;

                        // The first result whose unquoted SSID equals the target queues a connect.
                        // If none matches and connector mode is on, another scan is queued, which
                        // is handled in the same pass, so scanning repeats until the target is
                        // seen.
                        for(ScanResult s : scanner.getScanResults()) {
                            String ssid = s.SSID.replaceAll("\"","");

                            if( ssid.equals(targetSSID)) {
                                found = true;
                                queue.offer(new ConnectCommand(targetSSID, targetSSIDKey));

                                break;
                            }
                        }

                        if( !found && connectorMode)
                            queue.offer(new ScanSSIDCommand(targetSSID,targetSSIDKey));
                        break;
                    case COMMAND_CONNECT_FAILED:
                        System.out.println("SlaveThread: process COMMAND_CONNECT_FAILED");

                        // Only one retry may be pending at a time. A cancelled Timer cannot
                        // schedule again, so a fresh one is created each time.
                        if( delayedExecuter != null) {
                            delayedExecuter.cancel();
                            delayedExecuter = null;
                        }
                        if( delayedExecuter == null) {
                            delayedExecuter = new Timer();
                        }

                        // retry the connection after a delay
                        delayedExecuter.schedule( new TimerTask() {
                            @Override
                            public void run() {
                                // Retries the current target 5 s after a failure. Like the
                                // reconnect timer, it does not interrupt the sleeping thread.
                                queue.offer(new ConnectCommand(targetSSID, targetSSIDKey));
                            }
                        }, 5000);
                        break;
                    case COMMAND_CONNECT_SUCCEED:
                        System.out.println("SlaveThread: process COMMAND_CONNECT_SUCCEED");

                        // A successful connect cancels any pending retry.
                        if( delayedExecuter != null) {
                            delayedExecuter.cancel();
                            delayedExecuter = null;
                        }

                        break;
                    case COMMAND_SET_CONNECTOR_MODE:
                        // Sets the mode and asks the connector to disconnect. The disconnect only
                        // acts if the current network is the one the connector last configured.
                        connectorMode = ((SetConnectorCommand) cmd).connect;
                        connector.disconnect();
                        break;
                }
            }

            try {
                // Clear a pending interrupt; a command or shutdown that came with it is seen here,
                // and a later interrupt still cuts the sleep short.
                Thread.interrupted();
                // Skips the sleep when commands arrived during processing or shutdown was
                // requested.
                if( queue.isEmpty() && !shutdown)
                    sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                System.out.println("SlaveThread: wake up.");
            }
        }
        // A pending retry would only queue a command that is never handled.
        if( delayedExecuter != null)
            delayedExecuter.cancel();
    }

    /**
     * Clearing the queue makes the loop exit after the command being handled. The caller still has
     * to interrupt the thread to end a running sleep.
     */
    public void requestShutdown() {
        synchronized (lock) {
            queue.clear();
            shutdown = true;
        }
        // The scanner stops listening to the process-wide watcher and drops its pending scan.
        scanner.onDestroy(null);
    }

    /**
     * Base of all queued messages. type selects the case in run, which casts to the matching
     * subclass, so each subclass constructor sets the type that matches it.
     */
    public static class Command {
        public CommandTypes type;

        public Command(CommandTypes type) {
            this.type = type;
        }
    }

    public enum CommandTypes {
        COMMADND_SCAN_SSID,
        COMMADND_SCAN_SSID_LIST,
        COMMADND_CONNECT_SSID,

        COMMAND_WIFI_CHANGED,
        COMMAND_SCAN_RESULTS_READY,

        COMMAND_CONNECT_FAILED,
        COMMAND_CONNECT_SUCCEED,

        COMMAND_SET_CONNECTOR_MODE
    }

    /**
     * Asks for a scan and carries the target SSID and key that connector mode will pursue.
     */
    public static class ScanSSIDCommand extends Command {
        public String ssid;
        public String presharedkey;

        public ScanSSIDCommand(String ssid,String key) {
            super(CommandTypes.COMMADND_SCAN_SSID);
            this.ssid = ssid;
            this.presharedkey = key;
        }
    }

    /**
     * Carries a list of SSIDs, but its type is handled with no action.
     */
    public static class ScanSSIDListCommand extends Command {
        public List<String> ssids;

        public ScanSSIDListCommand(List<String> ssids) {
            super(CommandTypes.COMMADND_SCAN_SSID_LIST);
            this.ssids = ssids;
        }
    }

    /**
     * true turns connector mode on and false turns it off. In both cases the current binding is
     * disconnected.
     */
    public static class SetConnectorCommand extends Command {
        public boolean connect;

        public SetConnectorCommand(boolean connect) {
            super(CommandTypes.COMMAND_SET_CONNECTOR_MODE);
            this.connect = connect ;
        }
    }

    /**
     * Connects to the given network only while connector mode is on.
     */
    public static class ConnectCommand extends Command {
        public String ssid;
        public String password;

        public ConnectCommand(String ssid, String password) {
            super(CommandTypes.COMMADND_CONNECT_SSID);
            this.ssid = ssid;
            this.password = password;
        }
    }

    /**
     * Reports a new wifi state to the listener. A null state is ignored.
     */
    public static class WifiChangedCommand extends Command {
        public WifiState state;

        public WifiChangedCommand(WifiState state) {
            super(CommandTypes.COMMAND_WIFI_CHANGED);
            this.state = state;
        }
    }
}
