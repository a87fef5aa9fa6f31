package com.bradatra.leltekultrasound;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.utils.CommonId;
import com.bradatra.utils.Log;
import com.bradatra.viewer.model.Probe;
import java.util.ArrayList;

public class MainActivity2 extends BaseActivity implements PopupwindowMeasure.ICallback,
        Probe.ScanListener,
        Probe.InfoListener,
        Probe.UsbListener,
        MImageView.IPeakCallback,
        MImageView.CommonCallback,
        UsImageView.CommonCallback,
        BodyMarkWrapperView.DegressCallback,
        UsImageView.ZoomCallback,
        MultiSeekBar.TGCCallback,
        GestureParamCallback {

    private Dialog progressDialog;
    private Dialog progressDialogMsg;

    /**
     * Dialog state is only touched inside runOnUiThread, so callers on any thread may use this;
     * the extra thread only posts the work.
     */
    private void setProgressDlgVisibilityMsg(final boolean enable, final String msg) {
        new Thread() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialogMsg == null) {
                            progressDialogMsg = new Dialog(MainActivity2.this, R.style.CustomProgressDialog);
                            progressDialogMsg.setContentView(R.layout.progress_dialog);
                            progressDialogMsg.getWindow().getAttributes().gravity = Gravity.CENTER;
                            progressDialogMsg.setCancelable(false);
                            if (!enable) return;
                        }
                        TextView txvLoading = (TextView) progressDialogMsg.findViewById(R.id.txvLoading);
                        txvLoading.setText(msg);
                        if (!enable) {
                            txvLoading.setVisibility(View.GONE);
                            progressDialogMsg.dismiss();
                            // Clearing the field makes the next enable build a fresh dialog and
                            // makes later dismiss calls no-ops.
                            progressDialogMsg = null;
                        } else {
                            progressDialogMsg.setCancelable(false);
                            txvLoading.setVisibility(View.VISIBLE);
                            // Showing a dialog while the activity is finishing can fail because
                            // its window is going away.
                            if (!isFinishing()) progressDialogMsg.show();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Unlike setProgressDlgVisibilityMsg this runs on the caller's thread, so call it from the UI
     * thread.
     */
    private void dismissProgressDlg() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void dismissProgressDlgMsg() {
        if (progressDialogMsg != null) {
            progressDialogMsg.dismiss();
            progressDialogMsg = null;
        }
    }

    /**
     * The wrap bound is the probe's available-channel count for the current band, not
     * wifi_channels.size(); index 0 of wifi_channels is used first.
     */
    private boolean setWiFiChannel() {
        boolean setSucced = false;
        int probe_available_channel_count = 0;
        if (LelJNI.LelGetWiFiGeneration() == 2){
            // Channel numbers above 14 are taken as 5 GHz, so the 5 GHz list length is read.
            if (Probe.LelGetWiFiChannel() > 14){
                probe_available_channel_count = Probe.LelGetParamArray(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_5G_AVAILABLE_CHANNEL.getValue()).length;
            }else {
                probe_available_channel_count = Probe.LelGetParamArray(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_2_4G_AVAILABLE_CHANNEL.getValue()).length;
            }
        } else {
            probe_available_channel_count = Probe.LelGetParamArray(Probe.EnumMode.MODE_B.getValue(), CommonId.ParamId.SYS_2_4G_AVAILABLE_CHANNEL.getValue()).length;
        }

        // + If there is 0 channel, then not to change WiFi channel !!
        if (Probe.wifi_channels.size() > 0) {
            // move on to the next channel index
            Probe.currChannelIndex = Probe.nextChannelIndex;

            // currChannelIndex must be updated first because calculateWiFiChannel reads it.
            int setChannel = calculateWiFiChannel(Probe.wifi_channels);

            // set the new wifi channel
            if (DeviceConnActivity.uniqueProbe.LelSetWiFiChannel(setChannel)) {
                setSucced = true;
                // next only advances on success, so a failed set retries the same channel next
                // time.
                Probe.nextChannelIndex++;
                // With 11 channels, next 10 sets entry 10, then next becomes 11 and both indices
                // reset to 0.
                if (Probe.nextChannelIndex >= probe_available_channel_count) {
                    // wrap around to the first channel
                    Probe.currChannelIndex = 0;
                    Probe.nextChannelIndex = 0;
                }
            }

            Log.d(getString(R.string.log_tag) + " setWiFiChannel result", setSucced + "," +
                    "currChannelIndex:" + Probe.currChannelIndex + "," +
                    "nextChannelIndex:" + Probe.nextChannelIndex + "," +
                    "setChannel:" + setChannel);
        }
        return setSucced;
    }

    private boolean setWiFiChannelUpperLimit() {
        boolean setSucced = false;
        if (Probe.wifi_channels.size() > 0) {
            setSucced = true;
        }

        Log.d(getString(R.string.log_tag) + " setWiFiChannelUpperLimit result", setSucced + "," +
                "arr:" + Probe.wifi_channels);

        return setSucced;
    }

    /**
     * Precondition: currChannelIndex is within wifi_channels.
     */
    private int calculateWiFiChannel(ArrayList<Integer> wifi_channels) {
        int wifiChannelset = wifi_channels.get(Probe.currChannelIndex);
        Log.d(getString(R.string.log_tag) + " set new wifiChannel", Integer.toHexString(wifiChannelset));

        return wifiChannelset;
    }

    /**
     * Picks the entry of Probe.channels closest to the current channel; on ties the first stays,
     * since the test is strict. The list must not be empty, as remove(0) would throw.
     */
    private void removeNearestWiFiChannel() {
        int wifiChannel = Probe.LelGetWiFiChannel();
        Log.d(getString(R.string.log_tag) + " get curr wifiChannel 0:", Integer.toHexString(wifiChannel));

        int diffMax = 100;
        int removeIndex = 0;
        for (int i = 0; i < Probe.channels.size(); i++) {
            if (Math.abs(wifiChannel - Probe.channels.get(i)) < diffMax) {
                diffMax = Math.abs(wifiChannel - Probe.channels.get(i));
                removeIndex = i;
            }
        }
        // removeIndex is an int, so this removes by position, not by value.
        Probe.channels.remove(removeIndex);

        Log.d(getString(R.string.log_tag) + " removeNearestWiFiChannel", "arr:" + Probe.channels);
    }

    /**
     * Expects wifi_channels empty and the current channel in 1..11, otherwise indexOf gives -1 and
     * remove throws. The result is 11 entries with the current channel at index 10. Example:
     * current 3 gives [11,6,1,2,4,5,7,8,9,10,3].
     */
    private void defineWiFiChannelOrder() {
        int wifiChannelCurr = Probe.LelGetWiFiChannel();

        ArrayList<Integer> channelsWeight1 = new ArrayList<Integer>();
        channelsWeight1.add(1);
        channelsWeight1.add(6);
        channelsWeight1.add(11);
        ArrayList<Integer> channelsWeight2 = new ArrayList<Integer>();
        channelsWeight2.add(2);
        channelsWeight2.add(3);
        channelsWeight2.add(4);
        channelsWeight2.add(5);
        channelsWeight2.add(7);
        channelsWeight2.add(8);
        channelsWeight2.add(9);
        channelsWeight2.add(10);

        Log.d(getString(R.string.log_tag) + " get curr wifiChannel defineWiFiChannelOrder:", Integer.toHexString(wifiChannelCurr));
        int Index = 0;
        int diffMax = 0;
        // if the current channel is not 1, 6, 11
        if (wifiChannelCurr != 1 && wifiChannelCurr != 6 && wifiChannelCurr != 11) {
            // remove channel from arr
            channelsWeight2.remove(channelsWeight2.indexOf(wifiChannelCurr));
            // add 1, 6, 11 first, farthest from the current channel first
            for (int i = 0; i < 3; i++) {
                Index = 0;
                diffMax = 0;
                for (int j = 0; j < channelsWeight1.size(); j++) {
                    if (Math.abs(wifiChannelCurr - channelsWeight1.get(j)) > diffMax) {
                        diffMax = Math.abs(wifiChannelCurr - channelsWeight1.get(j));
                        Index = j;
                    }
                }
                Probe.wifi_channels.add(i, channelsWeight1.get(Index));
                channelsWeight1.remove(Index);
            }
            // then add rest channels
            for (int k = 0; k < channelsWeight2.size(); k++) {
                Probe.wifi_channels.add(k + 3, channelsWeight2.get(k));
            }
        } else { // if the current channel is 1, 6, 11
            // remove channel from arr
            channelsWeight1.remove(channelsWeight1.indexOf(wifiChannelCurr));
            // add the other two of 1, 6, 11 first, farthest from the current channel first
            for (int i = 0; i < 2; i++) {
                Index = 0;
                diffMax = 0;
                for (int j = 0; j < channelsWeight1.size(); j++) {
                    // ">=" lets a tie pick the later entry: current 6 is 5 from both 1 and 11, so
                    // 11 comes first, giving [11,1,2,3,4,5,7,8,9,10,6].
                    if (Math.abs(wifiChannelCurr - channelsWeight1.get(j)) >= diffMax) {
                        diffMax = Math.abs(wifiChannelCurr - channelsWeight1.get(j));
                        Index = j;
                    }
                }
                Probe.wifi_channels.add(i, channelsWeight1.get(Index));
                channelsWeight1.remove(Index);
            }
            // then add rest channels
            for (int k = 0; k < channelsWeight2.size(); k++) {
                Probe.wifi_channels.add(k + 2, channelsWeight2.get(k));
            }
        }

        // the current channel goes last
        Probe.wifi_channels.add(10, wifiChannelCurr);

        Log.d(getString(R.string.log_tag) + " defineWiFiChannelOrder", "arr:" + Probe.wifi_channels);
    }

    /**
     * Hex without a prefix, e.g. 26 becomes "1a".
     */
    private String getWiFiVersion() {
        int wifiVersion = LelJNI.LelGetWiFiVersion();

        return Integer.toHexString(wifiVersion);
    }

}
