/*
 * Manages the phone's Wi-Fi link to networks whose names hitSSID treats as probe SSIDs. Older
 * releases use saved WifiConfiguration entries through WifiManager, and the Q path uses a
 * WifiNetworkSpecifier network request. init must run first: it keeps the WifiManager in static
 * state, records the network the phone was on, deletes other saved probe networks and binds the
 * process to Wi-Fi once one is available. connectSSID then either hands off to
 * connectSSID_AndroidQ, which keeps one registered callback and retries after a loss, or saves or
 * reuses a configuration and enables it. wifiDisconnect ends the link and, on the older path,
 * tries to go back to the recorded network.
 */
package com.bradatra.viewer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.bradatra.leltekultrasound.ApplicationInitializer;
import com.bradatra.leltekultrasound.LelJNI;
import com.bradatra.leltekultrasound.R;
import com.bradatra.utils.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiControl {
    /**
     * Assigned only in init; methods that call it without a null check need init to have run
     * first.
     */
    public static WifiManager wifiManager;

    /**
     * initSSID and initNetworkId hold the network connected when init ran. connectingSSID is set
     * by connectSSID and cleared by init and by the older-release path of wifiDisconnect.
     */
    public static String initSSID, connectingSSID;
    public static int initNetworkId;

    /**
     * Negative on purpose: wifiDisconnect only re-enables initNetworkId when it is zero or more,
     * so this value stops it from reconnecting to a probe network.
     */
    public static int probeAlreadyConnectedNetworkId = -702;    // when probe is already connected.

    /**
     * Indexed by wifiSignal0to5, so it needs exactly six entries, ordered from weakest (0) to
     * strongest (5).
     */
    public static int[] idImageViewWifiSignal = {
        R.drawable.signal0_128x128,
        R.drawable.signal1_128x128,
        R.drawable.signal2_128x128,
        R.drawable.signal3_128x128,
        R.drawable.signal4_128x128,
        R.drawable.signal5_128x128
    };

    /**
     * Written on each hitSSID call and read back through getProductTest.
     */
    private static boolean  producttest = false;

    /**
     * Keys are stored trimmed but getCapabilities does not trim, so lookups must pass an already
     * trimmed SSID, as connectSSID does.
     */
    static Map<String, String> capabilities = new HashMap<String, String>();
    public static void setCapabilities(String ssid, String capability) {
        capabilities.put(ssid.trim(), capability);
    }
    public static String getCapabilities(String ssid) {
        return capabilities.get(ssid);
    }

    /**
     * Request code passed to startActivityForResult when the app asks for scan-always mode.
     */
    static final int MY_REQUEST_CODE = 912;
    private static boolean  initDone = false, isAndroidQ = false;
    private static ConnectivityManager.NetworkCallback networkCallback_Q;
    /**
     * The status callback is replaced on every call, even after the first, but the rest runs only
     * once. The context must be an Activity when scan-always mode is off, because it is cast to
     * Activity to start the request.
     */
    public static void init(final Context context, boolean isQ, WiFiStatusCallback wiFiStatusCallback) {
        WifiControl.wiFiStatusCallback = wiFiStatusCallback;
        if (initDone) {
            return ;
        }

        isAndroidQ = isQ;

        wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (!(wifiManager.isScanAlwaysAvailable())) {
            Intent intent = new Intent(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE);
            ((Activity)context).startActivityForResult(intent, MY_REQUEST_CODE);
        }

        // Records the starting network before anything is removed. removeExistingNetworkId is
        // given this id so that it keeps the current network even if that network is a probe
        // network.
        initNetworkId = wifiManager.getConnectionInfo().getNetworkId();
        initSSID = removeHeadTail(wifiManager.getConnectionInfo().getSSID());
        removeExistingNetworkId(initNetworkId);

        // If the phone is already on a probe network, the sentinel replaces the id so
        // wifiDisconnect will not try to return to it later.
        if (hitSSID(getConnectedSSID())) {
            initNetworkId = probeAlreadyConnectedNetworkId;
        }

        Log.d(LelJNI.DEBUG_TAG,"WifiControl.init: original WiFi name= "+initSSID+", Id= "+initNetworkId+"...");

        connectingSSID = null;
        ConnectivityManager connection_manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

        // Requests any Wi-Fi transport. When one becomes available, the process is bound to it so
        // that app sockets go over Wi-Fi. A failed bind is logged and does not stop init.
        connection_manager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback(){
            @Override
            public void onAvailable(Network network) {
                Log.d(LelJNI.DEBUG_TAG,"WifiControl.init: ConnectivityManager.requestNetwork.onAvailable");
                try {
                    connection_manager.bindProcessToNetwork(network);
                    Log.d(LelJNI.DEBUG_TAG,"WifiControl.init: bindProcessToNetwork successful");
                }
                catch (Exception e) {
                    Log.e(LelJNI.DEBUG_TAG,"WifiControl.init: bindProcessToNetwork failed: "+e.getMessage());
                    e.printStackTrace();
                }
            }
        });

        // Set last, so a second call returns early after only updating the callback.
        initDone = true;
    }

    /**
     * With the Q flag set, Wi-Fi cannot be switched on here, so the user gets a toast and the
     * internet connectivity panel. The return value is read right away, so on that path it stays
     * false until the user acts.
     */
    public static boolean setWifiEnabled (Context context) {
        if (!wifiManager.isWifiEnabled()) {
            if (isAndroidQ) {
                Toast.makeText(context, R.string.turn_on_wifi, Toast.LENGTH_LONG).show();

                // move to Internet setting panel.
                Intent panel = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
                context.startActivity(panel);
            }
            else {
                wifiManager.setWifiEnabled(true);
            }
        }
        Log.d(LelJNI.DEBUG_TAG,"WifiControl.setWifiEnabled: "+wifiManager.isWifiEnabled());
        return wifiManager.isWifiEnabled();
    }

    /**
     * Returns the networkId of a saved entry whose key-management bits and quoted SSID (compared
     * ignoring case) both match config. Returns -1 if there is no match or no location permission.
     * Example: config.SSID "\"AB-12-CD\"" with WPA_PSK only matches a saved WPA_PSK entry with
     * that SSID.
     */
    public static int getExistingNetworkId(WifiConfiguration config) {
        if (ActivityCompat.checkSelfPermission(ApplicationInitializer.getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return -1;
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration existingConfig : configuredNetworks) {
                Log.d(LelJNI.DEBUG_TAG, "WifiControl.getExistingNetworkId: found SSID: " + existingConfig.SSID+", networkId: "+existingConfig.networkId);
                if (existingConfig.allowedKeyManagement.equals(config.allowedKeyManagement)) {
                    if (config.SSID.equalsIgnoreCase(existingConfig.SSID)) {
                        return existingConfig.networkId;
                    }
                }
            }
        }
        return -1;
    }
    /**
     * Returns -1 when init has not run, connection info is missing, or the phone is not on a
     * network.
     */
    public static int getConnectedNetworkId() {
        int netId = -1;

        if (wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                netId = info.getNetworkId();
            }
        }
        return netId;
    }
    /**
     * Returns the SSID without its surrounding quotes, or an empty string when not connected.
     * Callers such as connectSSID compare it with equals, so it never returns null.
     */
    public static String getConnectedSSID() {
        if (getConnectedNetworkId() != -1) {
            String ssid = wifiManager.getConnectionInfo().getSSID();
            Log.d(LelJNI.DEBUG_TAG, "WifiControl.getConnectedSSID: return ssid: "+ssid);
            return removeHeadTail(ssid);
        }
        Log.d(LelJNI.DEBUG_TAG, "WifiControl.getConnectedSSID: return null");
        return "";
    }
    /**
     * Returns -1000 when not connected. wifiSignal0to5 maps that to level 0.
     */
    public static int getConnectedRssi() {
        if (getConnectedNetworkId() != -1) {
            return wifiManager.getConnectionInfo().getRssi();
        }
        Log.d(LelJNI.DEBUG_TAG, "WifiControl.getConnectedRssi: not connected.");
        return -1000;

    }

    /**
     * Returns whether the platform accepted the scan request; scan results arrive later through
     * the system.
     */
    public static boolean startScan() {
        if (wifiManager != null) {
            Log.d(LelJNI.DEBUG_TAG, "WifiControl.startScan");
            return wifiManager.startScan();
        }
        else {
            Log.d(LelJNI.DEBUG_TAG, "WifiControl.startScan: wifiManager null");
            return false;
        }
    }
    /**
     * Deletes every saved network whose unquoted SSID passes hitSSID, except the one with the
     * given id, so stale probe entries cannot compete with the one in use. Non-probe entries are
     * only logged. Nothing happens before init or without location permission.
     */
    public static void removeExistingNetworkId(int connectingNetworkId) {
        if (wifiManager == null) return;

        if (ActivityCompat.checkSelfPermission(ApplicationInitializer.getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            Log.d(LelJNI.DEBUG_TAG, "WifiControl.removeExistingNetworkId: found "+configuredNetworks.size()+" configured networks.");

            for (WifiConfiguration existingConfig : configuredNetworks) {
                if (hitSSID(removeHeadTail(existingConfig.SSID))) {
                    if (existingConfig.networkId != connectingNetworkId) {
                        boolean status = wifiManager.removeNetwork(existingConfig.networkId);
                        Log.d(LelJNI.DEBUG_TAG, "WifiControl.removeExistingNetworkId: found hit SSID: "+
                                        existingConfig.SSID+", networkId: "+existingConfig.networkId+
                                        ", status: "+status);
                    }
                }
                else  {
                    Log.d(LelJNI.DEBUG_TAG, "WifiControl.removeExistingNetworkId: found none probe SSID: "+existingConfig.SSID+", networkId: "+existingConfig.networkId);
                }
            }
        }
    }
    /**
     * On Q and later this only releases the request callback, if one exists. The older path below
     * disconnects, forgets a probe network, and then tries to go back to the network recorded by
     * init.
     */
    public static void wifiDisconnect(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (networkCallback_Q != null && wifiManager != null) {
                Release_networkCallback_AndroidQ(context);
            }
        } else {
            // Read before disconnect, because afterwards the connection info no longer names the
            // probe network.
            String connectedSSID = getConnectedSSID();

            connectingSSID = null;      // stop connecting.
            int connectedNetworkId = getConnectedNetworkId();
            boolean status = wifiManager.disconnect();
            Log.d(LelJNI.DEBUG_TAG, "WifiControl.wifiDisconnect: status: " + status);

            if (hitSSID(connectedSSID)) {
                status = wifiManager.removeNetwork(connectedNetworkId);
                Log.d(LelJNI.DEBUG_TAG, "WifiControl.wifiDisconnect: removeNetwork status: " + status);
            }

            // Reconnects only to a real saved id. The target must differ from the network just
            // dropped and must not be a probe network. The & operator evaluates both checks, and
            // initSSID is never null once init has run.
            if (initNetworkId >= 0) {
                if (!initSSID.equals(connectedSSID) & !hitSSID(initSSID)) {
                    // try to connect initNetworkId.
                    status = wifiManager.enableNetwork(initNetworkId, true);
                    Log.d(LelJNI.DEBUG_TAG, "WifiControl.wifiDisconnect: connect WiFi name= " + initSSID + ", Id= " + initNetworkId+", status: "+status);
                } else {
                    Log.d(LelJNI.DEBUG_TAG, "WifiControl.wifiDisconnect: does not connect WiFi name= " + initSSID + ", Id= " + initNetworkId);
                }
            }
        }
    }

    /**
     * Keeps at most one outstanding request by releasing the previous callback first. A failed
     * request is reported through onUnavailable, and a loss is handled by calling this method
     * again.
     */
    public static void connectSSID_AndroidQ(final Context context, final String ssid) {

        Log.d(LelJNI.DEBUG_TAG, "connectSSID_AndroidQ, ssid= " + ssid);

        final int connCount=3;

        Log.d(LelJNI.DEBUG_TAG, "connectSSID_AndroidQ, onAvailable" + Build.VERSION.SDK_INT + ",Q:" + Build.VERSION_CODES.Q);// 29

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {   // 29
            Release_networkCallback_AndroidQ(context);

            WifiNetworkSpecifier.Builder specifierBuilder = new WifiNetworkSpecifier.Builder();
            specifierBuilder.setSsid(ssid);
            // SSIDs matching mysimplelink.* are requested as open networks. All others get the
            // WPA2 passphrase returned by LelJNI.getPassword.
            if (!ssid.matches("mysimplelink.*"))
                specifierBuilder.setWpa2Passphrase(LelJNI.getPassword(ssid));
            WifiNetworkSpecifier specifier = specifierBuilder.build();

            NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
            networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            networkRequestBuilder.setNetworkSpecifier(specifier);
            NetworkRequest request = networkRequestBuilder.build();

            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Stored in a static field so the onLost retry reconnects to this SSID.
            targetSsid = ssid;

            networkCallback_Q = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    WifiInfo wifiInfo = (WifiInfo) wifiManager.getConnectionInfo();

                    Log.d(LelJNI.DEBUG_TAG, "connectSSID_AndroidQ, onAvailable" + ", conn_ssid= " + wifiInfo.getSSID());

                    // Routes the process's traffic over the requested network until
                    // Release_networkCallback_AndroidQ unbinds it.
                    cm.bindProcessToNetwork(network);
                    if (wiFiStatusCallback != null) {
                        wiFiStatusCallback.onAvailable(network);
                    }
                    // Each successful connection restores the retry budget, so up to three
                    // reconnects can follow every success.
                    tryCount = connCount;
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    Log.d(LelJNI.DEBUG_TAG, "connectSSID_AndroidQ, onUnavailable" + ", ssid= " + ssid + ", TGet_ssid= " + targetSsid);
                    if (wiFiStatusCallback != null) {
                        wiFiStatusCallback.onUnavailable();
                    }
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    Log.d(LelJNI.DEBUG_TAG, "connectSSID_AndroidQ, onLost" + ", ssid= " + ssid + ", TGet_ssid= " + targetSsid);
                    if (wiFiStatusCallback != null) {
                        wiFiStatusCallback.onLost(network);
                    }
                    // The retry unregisters this callback through Release_networkCallback_AndroidQ
                    // and registers a new request for the same SSID. After three losses with no
                    // onAvailable in between, tryCount reaches 0 and retries stop.
                    if (tryCount > 0) {
                        tryCount--;
                        connectSSID_AndroidQ(context, targetSsid);
                    }
                }

                @Override
                public void onLosing(Network network, int maxMsToLive) {
                    Log.d(LelJNI.DEBUG_TAG, "connectSSID_AndroidQ, onLosing");
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    Log.d(LelJNI.DEBUG_TAG, "connectSSID_AndroidQ, onCapabilitiesChanged");
                }

                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                    Log.d(LelJNI.DEBUG_TAG, "connectSSID_AndroidQ, onLinkPropertiesChanged");
                }

                @Override
                public void onBlockedStatusChanged(Network network, boolean blocked) {
                    Log.d(LelJNI.DEBUG_TAG, "connectSSID_AndroidQ, onBlockedStatusChanged");
                }
            };

            cm.requestNetwork(request, networkCallback_Q);
        }
    }
    /**
     * Unbinds the process before unregistering the callback, so traffic no longer goes to the
     * released network. Nulling the field makes a second call do nothing.
     */
    public static void Release_networkCallback_AndroidQ(Context context) {
        if (networkCallback_Q != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.bindProcessToNetwork(null);
            cm.unregisterNetworkCallback(networkCallback_Q);
            networkCallback_Q = null;
        }
    }
    /**
     * Leading and trailing spaces in SSID are trimmed before comparing, and an SSID equal to the
     * connected one returns without doing anything.
     */
    public static void connectSSID(Context context, String SSID) {
        String connectedSSID = getConnectedSSID();

        connectingSSID = SSID.trim();

        Log.d(LelJNI.DEBUG_TAG, "WifiControl.connectSSID");

        if (connectedSSID.equals(connectingSSID)) {
            Log.d(LelJNI.DEBUG_TAG, "WifiControl.connectSSID: "+connectingSSID+" is already connected!");
            return;
        }

        // The Q path starts the retry budget at three before the first request.
        if (isAndroidQ) {
            final int connCount=3;
            tryCount = connCount;

            connectSSID_AndroidQ(context, connectingSSID);
            return;
        }

        final int maxWaitCount = 3;

        WifiConfiguration config = new WifiConfiguration();
        // SSIDs in WifiConfiguration are stored in quotes, and getExistingNetworkId and the search
        // loop below compare against the quoted form.
        config.SSID = "\"" + connectingSSID + "\"";

        // setCapabilities must already hold an entry for this SSID. A capability string containing
        // WPA selects WPA-PSK with a quoted passphrase; any other string selects an open network.
        String capability = WifiControl.getCapabilities(connectingSSID);
        boolean hasPsw = capability.contains("WPA");

        if (hasPsw) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.preSharedKey = "\"" + LelJNI.getPassword(connectingSSID) + "\"";
            Log.d(LelJNI.DEBUG_TAG, "WifiControl.connectSSID: WifiConfiguration.KeyMgmt.WPA_PSK");
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            Log.d(LelJNI.DEBUG_TAG, "WifiControl.connectSSID: WifiConfiguration.KeyMgmt.NONE");
        }

        // Reuses a matching saved entry when one exists; otherwise the network is added below.
        int netId = getExistingNetworkId(config);

        if (netId == -1) {
            Log.d(LelJNI.DEBUG_TAG, "WifiControl.connectSSID: "+config.SSID+" is not saved before.");
            // addNetwork returns -1 on failure, in which case the connection attempt stops here.
            @SuppressLint("MissingPermission") int existingNetworkId = wifiManager.addNetwork(config);
            netId = existingNetworkId;
            if (netId == -1) {
                Log.e(LelJNI.DEBUG_TAG, "WifiControl.connectSSID: Fail wifiManager.addNetwork.netId. Look up network id: " + netId);
                return;
            }
        }
        else {
            Log.d(LelJNI.DEBUG_TAG, "WifiControl.connectSSID: "+config.SSID+" is saved before.");
        }

        // Without location permission this returns before connecting, even if addNetwork already
        // saved the entry.
        if (ActivityCompat.checkSelfPermission(ApplicationInitializer.getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        boolean foundSSID = false;
        // Checks the saved list up to maxWaitCount times, with no delay, for the same quoted SSID
        // and netId. foundSSID only decides which message is logged below.
        for (int i=0;i<maxWaitCount;i++) {
            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            if (list != null) {
                for (WifiConfiguration configuredNetwork : list) {
                    if (config.SSID.equalsIgnoreCase(configuredNetwork.SSID) && netId == configuredNetwork.networkId) {
                        Log.d(LelJNI.DEBUG_TAG, "WifiControl.connectSSID: found target netowrk, SSID= "+config.SSID+", NetworkId= "+netId+", iteration "+i);
                        foundSSID = true;
                        break;
                    }
                    else {
                        Log.d(LelJNI.DEBUG_TAG, "WifiControl.connectSSID: miss target netowrk, SSID= "+config.SSID+", NetworkId= "+netId+", found SSID= "+configuredNetwork.SSID+", NetworkId= "+configuredNetwork.networkId+", iteration "+i);
                    }
                }
                if (foundSSID)
                    break;
            }
        }

        // Disconnects and then enables netId with attemptConnect true only when the phone is not
        // already on netId.
        if (getConnectedNetworkId() != netId) {
            boolean disconnectStatus = wifiManager.disconnect();
            boolean enableStatus = wifiManager.enableNetwork(netId, true);

            if (foundSSID)
                Log.d(LelJNI.DEBUG_TAG, "WifiControl.connectSSID: SSID: "+connectingSSID+", netId: "+netId+", status: "+disconnectStatus+" "+enableStatus+" false");
            else
                Log.d(LelJNI.DEBUG_TAG, "WifiControl.connectSSID: SSID NOT found: "+connectingSSID+", netId: "+netId+", status: "+disconnectStatus+" "+enableStatus+" false");
        }
        else {
            Log.d(LelJNI.DEBUG_TAG, "WifiControl.connectSSID: SSID: "+connectingSSID+", netId: "+netId+" was already connected.");
        }
    }

    /**
     * Returns false for null. The fixed name used here does not contain "bradatra", so the first
     * branch runs. That branch clears producttest and matches a dash, digits, dash anywhere in the
     * name, or a name starting with H3 then C or L. Example: "AB-12-CD" matches, "AB12CD" does
     * not.
     */
    public static boolean hitSSID(String ssid) {
        if (ssid == null) return false;
        String Package_name = "com.symetec.handheldultrasound";

        Log.d(LelJNI.DEBUG_TAG,"hitSSID APPLICATION_ID: "+ Package_name);

        if (!Package_name.contains("bradatra")) {
            producttest = false;
            return (ssid.matches(".*-\\d+-.*")
                    || ssid.matches("H3[CL].*"));   // H3C, H3L
        }
        else if (!Package_name.contains("ultrasound")) {
            if (ssid.matches("mysimplelink.*")) producttest = true;
            else producttest = false;
            return (ssid.matches(".*-\\d+-.*")
                    || ssid.matches("H3[CL].*")     // H3C, H3L
                    || ssid.matches("mysimplelink.*")); // mysimplelink: product test
        }
        else {
            producttest = false;
            return (ssid.matches(".*-\\d+-.*")
                    || ssid.matches("H3[CL].*"));   // H3C, H3L
        }
    }
    /**
     * Returns the value that the latest hitSSID call left.
     */
    public static boolean getProductTest(){
        return producttest; //for product test
    }
    /**
     * Drops the first and last characters, which are the surrounding quotes of a platform SSID.
     * Example: "\"AB-12-CD\"" becomes AB-12-CD. Strings shorter than two characters are returned
     * as they are, and null becomes an empty string.
     */
    public static String removeHeadTail(String str) {
        if (str != null) {
            if (str.length() < 2)
                return str;
            return str.substring(1, str.length() - 1);
        }
        else
            return "";
    }
    /**
     * Example: rssi -50 gives level 3, so signal3_128x128 is returned.
     */
    public static int wifiSignal0to5ImageId(int rssi) {
        return idImageViewWifiSignal[wifiSignal0to5(rssi)];
    }
    /**
     * Returns false before init, when Wi-Fi is off, or when there is no current network id.
     */
    public static boolean isWifiConnected() {
        if (wifiManager == null || !(wifiManager.isWifiEnabled()))
            return false;
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getNetworkId() == -1)
            return false;
        return true;
    }

    /**
     * Needs init to have set wifiManager.
     */
    public static boolean is5GHzBandSupported(){
        return  wifiManager.is5GHzBandSupported();
    }

    /**
     * Thresholds are strict, so a boundary value falls to the lower level. Example: -45 fails the
     * test for 4, passes the test for 3, and returns 3. Anything at -75 or below returns 0.
     */
    public static int wifiSignal0to5(int rssi) {
        if (rssi > -35) return 5;
        if (rssi > -45) return 4;
        if (rssi > -55) return 3;
        if (rssi > -65) return 2;
        if (rssi > -75) return 1;
        return 0;
    }

    /**
     * Receives the onAvailable, onUnavailable and onLost events forwarded from the request
     * callback built in connectSSID_AndroidQ.
     */
    public interface WiFiStatusCallback{
        public void onAvailable(Network network);
        public void onUnavailable();
        public void onLost(Network network);
    }

    private static WiFiStatusCallback wiFiStatusCallback = null;

    public static String targetSsid;
    /**
     * Retry budget shared by connectSSID, onAvailable and onLost.
     */
    public static int tryCount;
    public static final int tryLimit = 3;

    /**
     * Stops the forwarding of status events. The next init call sets a callback again.
     */
    public static void DisableWiFiStatus(){
        Log.d(LelJNI.DEBUG_TAG,"WifiControl DisableWiFiStatus connectSSID_AndroidQ");
        wiFiStatusCallback = null;
    }
}
