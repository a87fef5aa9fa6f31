package com.bradatra.leltekultrasound;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MVentricleMeasure;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.viewer.model.Probe;
import java.util.Locale;

/**
 * Activity that takes probe, image-view, body-mark, zoom, TGC and gesture callbacks. This part
 * manages the ventricle results drawer and the height/weight/HR entry panel, both inflated on
 * first use.
 */
public class MainActivity2 extends BaseActivity implements
        PopupwindowMeasure.ICallback, Probe.ScanListener, Probe.InfoListener, Probe.UsbListener, MImageView.IPeakCallback
        , MImageView.CommonCallback, UsImageView.CommonCallback, BodyMarkWrapperView.DegressCallback, UsImageView.ZoomCallback
        , MultiSeekBar.TGCCallback, GestureParamCallback {
    private UsImageView mImageView;
    private MImageView imgMMode;
    private SharedPreferences prefs;
    private ImageView imgMeasureInfoPortrait, imgVentricleTapIcon, imgVentricleHeight, imgVentricleWeight, imgVentricleHR;
    private TextView txvVentricleLVIDd, txvVentricleLVIDs, txvVentricleLVPWd, txvVentricleIVSd, txvVentricleLVPWs
            , txvVentricleIVSs, txvVentricleEDV, txvVentricleESV, txvVentricleEDVIndex, txvVentricleESVIndex
            , txvVentricleSV, txvVentricleCO, txvVentricleEF, txvVentricleFS, txvVentricleHeight, txvVentricleWeight, txvVentricleHR, txvVentricleConfirm;
    private TextView txvCardiacHRVal, txvCardiacHeightVal, txvCardiacWeightVal;
    /**
     * Drawer views stay null until initMVentricleDialog runs, so a null lytVentricleDrawer means
     * "not inflated yet" throughout.
     */
    private LinearLayout lytVentricleTap, lytVentricleTapPortrait, lytVentricleDrawer, lytVentricleDrawerWindow;
    private FrameLayout frmVentricleDrawerEdit, frmViewImage;
    private View mMVentricleEditPanel, mMVentriclePanel;
    private RelativeLayout activityBmode;
    private EditText edtVentricleHeight, edtVentricleWeight, edtVentricleHR;
    private boolean VentricleTableOn;

    @Override
    public void MVentricleValue(MVentricleMeasure.Entity entity) {
        // Results that arrive before the drawer exists are dropped, because its text views are
        // still null.
        if (lytVentricleDrawer == null) return;
        // Locale.ENGLISH keeps '.' as the decimal mark whatever the device locale. 12.345 shows as
        // "12.35".
        txvVentricleLVIDd.setText(getString(R.string.ventricle_lvidd) + " " + String.format(Locale.ENGLISH, "%.2f", entity.LVIDdLengthMM) + " " + getString(R.string.ventricle_distence_unit));
        txvVentricleLVIDs.setText(getString(R.string.ventricle_lvids) + " " + String.format(Locale.ENGLISH, "%.2f", entity.LVIDsLengthMM) + " " + getString(R.string.ventricle_distence_unit));
        txvVentricleLVPWd.setText(getString(R.string.ventricle_lvpwd) + " " + String.format(Locale.ENGLISH, "%.2f", entity.LVPWdLengthMM) + " " + getString(R.string.ventricle_distence_unit));
        txvVentricleIVSd.setText(getString(R.string.ventricle_ivsd) + " " + String.format(Locale.ENGLISH, "%.2f", entity.IVSdLengthMM) + " " + getString(R.string.ventricle_distence_unit));
        txvVentricleLVPWs.setText(getString(R.string.ventricle_lvpws) + " " + String.format(Locale.ENGLISH, "%.2f", entity.LVPWsLengthMM) + " " + getString(R.string.ventricle_distence_unit));
        txvVentricleIVSs.setText(getString(R.string.ventricle_ivss) + " " + String.format(Locale.ENGLISH, "%.2f", entity.IVSsLengthMM) + " " + getString(R.string.ventricle_distence_unit));
        txvVentricleEDV.setText(getString(R.string.ventricle_edv) + " " + String.format(Locale.ENGLISH, "%.2f", entity.EDV) + " " + getString(R.string.ventricle_capacity_unit));
        txvVentricleESV.setText(getString(R.string.ventricle_esv) + " " + String.format(Locale.ENGLISH, "%.2f", entity.ESV) + " " + getString(R.string.ventricle_capacity_unit));
        txvVentricleEDVIndex.setText(getString(R.string.ventricle_edv_index) + " " + String.format(Locale.ENGLISH, "%.2f", entity.EDVIndex));
        txvVentricleESVIndex.setText(getString(R.string.ventricle_esv_index) + " " + String.format(Locale.ENGLISH, "%.2f", entity.ESVIndex));
        txvVentricleSV.setText(getString(R.string.ventricle_sv) + " " + String.format(Locale.ENGLISH, "%.2f", entity.SV) + " " + getString(R.string.ventricle_capacity_unit));
        txvVentricleCO.setText(getString(R.string.ventricle_co) + " " + String.format(Locale.ENGLISH, "%.2f", entity.CO) + " " + getString(R.string.ventricle_co_unit));
        // EF and FS are rounded to whole percents. 64.6 shows as "65 %".
        txvVentricleEF.setText(getString(R.string.ventricle_ef) + " " + String.format(Locale.ENGLISH, "%.0f", entity.EF) + " %");
        txvVentricleFS.setText(getString(R.string.ventricle_fs) + " " + String.format(Locale.ENGLISH, "%.0f", entity.FS) + " %");
    }

    @Override
    public void MVentricleToast(String string) {
        showToast(string);
    }

    /**
     * Shows or hides the results drawer. On show it creates the drawer if needed, then applies the
     * systolic-row setting and orientation on every call.
     */
    private void showMVentricleDialog(boolean b) {
        if (b) {
            if (lytVentricleDrawer == null) {
                initMVentricleDialog();
            } else {
                lytVentricleDrawer.setVisibility(View.VISIBLE);
            }

            // The preference controls whether the systolic LVPWs and IVSs rows are shown. It
            // defaults to hidden.
            if (prefs.getBoolean("SETTINGS_VENTRICLE_MEASURE", false)) {
                txvVentricleLVPWs.setVisibility(View.VISIBLE);
                txvVentricleIVSs.setVisibility(View.VISIBLE);
            } else {
                txvVentricleLVPWs.setVisibility(View.GONE);
                txvVentricleIVSs.setVisibility(View.GONE);
            }

            imgMeasureInfoPortrait.setVisibility(View.VISIBLE);
            imgMeasureInfoPortrait.setImageResource(R.drawable.icon_value_info_btn_press);
            // This cast relies on the drawer being a child of frmViewImage, a FrameLayout.
            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) lytVentricleDrawer.getLayoutParams();

            // Landscape docks the drawer at the end with the side tab. Portrait docks it at the
            // start with the portrait tab.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                lytVentricleTapPortrait.setVisibility(View.GONE);
                lytVentricleTap.setVisibility(View.VISIBLE);
                param.gravity = Gravity.END;
                lytVentricleDrawer.setLayoutParams(param);
            } else {
                lytVentricleTapPortrait.setVisibility(View.VISIBLE);
                lytVentricleTap.setVisibility(View.GONE);
                param.gravity = Gravity.START;
                lytVentricleDrawer.setLayoutParams(param);
            }
        } else {
            // Hiding before the drawer was ever inflated does nothing.
            if (lytVentricleDrawer != null) {
                if (lytVentricleDrawer != null) lytVentricleDrawer.setVisibility(View.GONE);
                imgMeasureInfoPortrait.setVisibility(View.GONE);
                imgMeasureInfoPortrait.setImageResource(R.drawable.icon_value_info_btn);
            }
        }
    }

    /**
     * Slides the results drawer in, or slides it out until only the tab is visible.
     */
    private void slideMVentricleDialog(boolean b) {
        // Widths are read before any inflation below, so a drawer created in this call counts as 0
        // wide. Before layout, getWidth also returns 0.
        float mWidth = lytVentricleDrawer != null ? lytVentricleDrawer.getWidth() : 0f;
        float tapWidth = lytVentricleTap != null ? lytVentricleTap.getWidth() : 0f;
        float mainWidth = frmViewImage.getWidth();

        if (b) {
            if (lytVentricleDrawer == null) {
                initMVentricleDialog();
                // Start fully off the right side so the spring slides the drawer in.
                lytVentricleDrawer.setTranslationX(mainWidth);
                // The SpringForce final position replaces the 0f passed to SpringAnimation. X
                // settles at mainWidth - mWidth, with the drawer's right edge on the frame's right
                // edge. With 1080 and 400, X = 680.
                SpringForce springForce = new SpringForce(mainWidth - mWidth)
                        .setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY).setStiffness(100f);
                new SpringAnimation(lytVentricleDrawer, DynamicAnimation.X, 0f).setSpring(springForce).start();
            } else {
                // An already inflated drawer is only slid back in while the probe is in M mode.
                if (DeviceConnActivity.uniqueProbe.getMode() == Probe.EnumMode.MODE_M) {
                    lytVentricleDrawer.setVisibility(View.VISIBLE);
                    // Reset alpha in case it was left faded, so the drawer reappears fully opaque.
                    lytVentricleDrawer.setAlpha(1.0f);
                    lytVentricleDrawer.setTranslationX(mainWidth);
                    SpringForce springForce = new SpringForce(mainWidth - mWidth)
                            .setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY).setStiffness(100f);
                    new SpringAnimation(lytVentricleDrawer, DynamicAnimation.X, 0f).setSpring(springForce).start();
                }
            }
        } else {
            if (lytVentricleDrawer != null) {
                if (lytVentricleDrawer != null) {
                    // Closing leaves only the tab showing at the right edge. With mainWidth 1080
                    // and tapWidth 60, X settles at 1020.
                    SpringForce springForce = new SpringForce(mainWidth - tapWidth)
                            .setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY).setStiffness(100f);
                    new SpringAnimation(lytVentricleDrawer, DynamicAnimation.X, 0f).setSpring(springForce).start();
                }
            }
        }
    }

    /**
     * Inflates the results drawer into frmViewImage and wires its tabs and edit icons. It must run
     * only once per drawer, because each call inflates another copy.
     */
    private void initMVentricleDialog() {
        // With attachToRoot true, inflate returns the parent (frmViewImage), not the layout's
        // root, so every lookup below searches the whole container.
        mMVentriclePanel = getLayoutInflater().inflate(R.layout.ventricle_drawer, frmViewImage, true);
        lytVentricleDrawer = mMVentriclePanel.findViewById(R.id.ventricle_drawer);
        imgVentricleTapIcon = mMVentriclePanel.findViewById(R.id.ventricle_drawer_tap_icon);

        lytVentricleTap = mMVentriclePanel.findViewById(R.id.ventricle_drawer_tap);
        lytVentricleTap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View View) {
                // Tapping either tab hides the drawer and resets the info icon to its unpressed
                // image, but leaves the icon visible.
                VentricleTableOn = false;
                if (lytVentricleDrawer != null) {
                    lytVentricleDrawer.setVisibility(View.GONE);
                    imgMeasureInfoPortrait.setImageResource(R.drawable.icon_value_info_btn);
                }
            }
        });

        lytVentricleTapPortrait = mMVentriclePanel.findViewById(R.id.ventricle_drawer_tap_portrait);
        lytVentricleTapPortrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View View) {
                VentricleTableOn = false;
                if (lytVentricleDrawer != null) {
                    lytVentricleDrawer.setVisibility(View.GONE);
                    imgMeasureInfoPortrait.setImageResource(R.drawable.icon_value_info_btn);
                }
            }
        });

        txvVentricleLVIDd = mMVentriclePanel.findViewById(R.id.ventricle_lvidd);
        txvVentricleLVIDs = mMVentriclePanel.findViewById(R.id.ventricle_lvids);
        txvVentricleLVPWd = mMVentriclePanel.findViewById(R.id.ventricle_lvpwd);
        txvVentricleIVSd = mMVentriclePanel.findViewById(R.id.ventricle_ivsd);
        txvVentricleLVPWs = mMVentriclePanel.findViewById(R.id.ventricle_lvpws);
        txvVentricleIVSs = mMVentriclePanel.findViewById(R.id.ventricle_ivss);
        txvVentricleEDV = mMVentriclePanel.findViewById(R.id.ventricle_edv);
        txvVentricleESV = mMVentriclePanel.findViewById(R.id.ventricle_esv);
        txvVentricleEDVIndex = mMVentriclePanel.findViewById(R.id.ventricle_edv_idx);
        txvVentricleESVIndex = mMVentriclePanel.findViewById(R.id.ventricle_esv_idx);
        txvVentricleSV = mMVentriclePanel.findViewById(R.id.ventricle_sv);
        txvVentricleCO = mMVentriclePanel.findViewById(R.id.ventricle_co);
        txvVentricleEF = mMVentriclePanel.findViewById(R.id.ventricle_ef);
        txvVentricleFS = mMVentriclePanel.findViewById(R.id.ventricle_fs);

        txvVentricleHeight = mMVentriclePanel.findViewById(R.id.ventricle_height);
        txvVentricleWeight = mMVentriclePanel.findViewById(R.id.ventricle_weight);
        txvVentricleHR = mMVentriclePanel.findViewById(R.id.ventricle_hr);

        imgVentricleHeight = mMVentriclePanel.findViewById(R.id.ventricle_height_edit);
        imgVentricleHeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Height, weight and HR icons all open the same entry panel in M-ventricle mode.
                showMVentricleEditDialog(true, true);
            }
        });

        imgVentricleWeight = mMVentriclePanel.findViewById(R.id.ventricle_weight_edit);
        imgVentricleWeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMVentricleEditDialog(true, true);
            }
        });

        imgVentricleHR = mMVentriclePanel.findViewById(R.id.ventricle_hr_edit);
        imgVentricleHR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMVentricleEditDialog(true, true);
            }
        });
    }

    /**
     * isMVentricle only matters when the panel is inflated. An existing panel is just made visible
     * again.
     */
    private void showMVentricleEditDialog(boolean b, boolean isMVentricle) {
        if (b) {
            if (frmVentricleDrawerEdit == null) {
                initMVentricleEditDialog(isMVentricle);
            } else {
                frmVentricleDrawerEdit.setVisibility(View.VISIBLE);
            }
        } else {
            if (frmVentricleDrawerEdit != null) {
                if (frmVentricleDrawerEdit != null) frmVentricleDrawerEdit.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the entry panel. isMVentricle decides whether confirmed values go to the M-mode
     * ventricle measure or to the cardiac BSA labels.
     */
    private void initMVentricleEditDialog(boolean isMVentricle) {
        // Returns activityBmode, not the inflated root, so the removeView calls below detach
        // frmVentricleDrawerEdit from activityBmode.
        mMVentricleEditPanel = getLayoutInflater().inflate(R.layout.ventricle_edit, activityBmode, true);
        frmVentricleDrawerEdit = mMVentricleEditPanel.findViewById(R.id.ventricle_drawer_edit);

        lytVentricleDrawerWindow = mMVentricleEditPanel.findViewById(R.id.ventricle_drawer_window);
        edtVentricleHeight = mMVentricleEditPanel.findViewById(R.id.edtVentricleHeight);
        edtVentricleHeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Keep at most one digit after the decimal point
            @Override
            public void afterTextChanged(Editable edit) {
                String mText = edit.toString();
                if (mText.contains(".")) {
                    if (mText.length() - 1 - mText.indexOf(".") > 1) {
                        // Example: "172.456" becomes "172.4". Deleting here fires afterTextChanged
                        // again, but the second pass finds one decimal and stops. Only the first
                        // '.' is considered.
                        edit.delete(mText.indexOf(".") + 2, edit.length());
                    }
                }
            }
        });
        edtVentricleWeight = mMVentricleEditPanel.findViewById(R.id.edtVentricleWeight);
        edtVentricleWeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Keep at most one digit after the decimal point
            @Override
            public void afterTextChanged(Editable edit) {
                String mText = edit.toString();
                if (mText.contains(".")) {
                    if (mText.length() - 1 - mText.indexOf(".") > 1) {
                        edit.delete(mText.indexOf(".") + 2, edit.length());
                    }
                }
            }
        });
        edtVentricleHR = mMVentricleEditPanel.findViewById(R.id.edtVentricleHR);
        txvVentricleConfirm = mMVentricleEditPanel.findViewById(R.id.edtVentricleConfirm);
        txvVentricleConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // matches("") is true only for an empty field. Blank or malformed input passes
                // this check and is caught by the NumberFormatException handler.
                if (!edtVentricleHeight.getText().toString().matches("")
                        && !edtVentricleWeight.getText().toString().matches("")
                        && !edtVentricleHR.getText().toString().matches("")
                ) {
                    if (isMVentricle) {
                        txvVentricleHeight.setText(
                                getString(R.string.ventricle_height)
                                        + " " + edtVentricleHeight.getText() + getString(R.string.ventricle_height_unit));
                        txvVentricleWeight.setText(
                                getString(R.string.ventricle_weight)
                                        + " " + edtVentricleWeight.getText() + getString(R.string.ventricle_weight_unit));
                        txvVentricleHR.setText(
                                getString(R.string.ventricle_hr)
                                        + " " + edtVentricleHR.getText() + getString(R.string.cardiac_hr_unit));
                        try {
                            imgMMode.setMVentricleMeasure(
                                    Float.parseFloat(edtVentricleHeight.getText().toString()),
                                    Float.parseFloat(edtVentricleWeight.getText().toString()),
                                    Float.parseFloat(edtVentricleHR.getText().toString()));
                            // Hide, then detach and forget the panel, only after all three values
                            // parsed. On failure the panel stays open for correction.
                            showMVentricleEditDialog(false, true);
                            ((ViewGroup) (mMVentricleEditPanel)).removeView(frmVentricleDrawerEdit);
                            // Clearing the reference makes the next open inflate again, so its
                            // listeners capture the isMVentricle of that call.
                            frmVentricleDrawerEdit = null;
                        } catch (NumberFormatException e) {
                            // The toast echoes the three raw inputs as height/weight/HR.
                            showToast(getString(R.string.bsa_input_not_exit) + edtVentricleHeight.getText().toString() + "/" + edtVentricleWeight.getText().toString() + "/" + edtVentricleHR.getText().toString());
                        }
                    } else {
                        txvCardiacHeightVal.setText(edtVentricleHeight.getText() + " " + getString(R.string.cardiac_height_unit));
                        txvCardiacWeightVal.setText(edtVentricleWeight.getText() + " " + getString(R.string.cardiac_weight_unit));
                        txvCardiacHRVal.setText(edtVentricleHR.getText() + " " + getString(R.string.cardiac_hr_unit));
                        try {
                            mImageView.setCardiacBSA(
                                    Float.parseFloat(edtVentricleHeight.getText().toString()),
                                    Float.parseFloat(edtVentricleWeight.getText().toString()),
                                    Float.parseFloat(edtVentricleHR.getText().toString()));
                            showMVentricleEditDialog(false, false);
                            ((ViewGroup) (mMVentricleEditPanel)).removeView(frmVentricleDrawerEdit);
                            frmVentricleDrawerEdit = null;
                        } catch (NumberFormatException e) {
                            showToast(getString(R.string.bsa_input_not_exit) + edtVentricleHeight.getText().toString() + "/" + edtVentricleWeight.getText().toString() + "/" + edtVentricleHR.getText().toString());
                        }
                    }

                } else {
                    showToast(getString(R.string.ob_input_empty));
                }
            }
        });

        // Swallow clicks on the window so they don't reach the dismissing background
        lytVentricleDrawerWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View View) {
            }
        });
        // Tapping the dimmed background dismisses the panel without applying input. It always
        // passes true, whatever mode the panel was opened in.
        frmVentricleDrawerEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View View) {
                showMVentricleEditDialog(false, true);
                ((ViewGroup) (mMVentricleEditPanel)).removeView(frmVentricleDrawerEdit);
                frmVentricleDrawerEdit = null;
            }
        });
    }
}
