package com.bradatra.leltekultrasound;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import com.bradatra.leltekultrasound.animation.GestureParamCallback;
import com.bradatra.leltekultrasound.customview.BodyMarkWrapperView;
import com.bradatra.leltekultrasound.customview.MultiSeekBar;
import com.bradatra.leltekultrasound.customview.PopupwindowMeasure;
import com.bradatra.utils.CommonId;
import com.bradatra.viewer.model.Probe;

/**
 * This excerpt of the activity holds the dump-table dialog. It builds the dialog's
 * checkboxes and text fields, wires the select-all toggle, and sends the hex values
 * entered for each checked row to the probe.
 */
public class MainActivity2 extends BaseActivity implements PopupwindowMeasure.ICallback, Probe.ScanListener, Probe.InfoListener, Probe.UsbListener, MImageView.IPeakCallback, MImageView.CommonCallback, UsImageView.CommonCallback, BodyMarkWrapperView.DegressCallback, UsImageView.ZoomCallback, MultiSeekBar.TGCCallback, GestureParamCallback {

    /**
     * Each cb field pairs with the edt field of the same suffix. The checkbox decides whether the
     * row is sent and the text field holds its value. Both stay null until showDumpTable first
     * runs, and each call points them at the newly inflated views.
     */
    private CheckBox cbApo_Profile;
    private CheckBox cbFIR_63_TAP;
    private CheckBox cbGain_Ctrl_B;
    private CheckBox cbGain_Ctrl_Mag;
    private CheckBox cbIQ_Gain_B;
    private CheckBox cbLog_Table;
    private CheckBox cbLog_Table_P;
    private CheckBox cbPoly_Reg_WallF;
    private CheckBox cbProbe_Geom;
    private CheckBox cbR_Table;
    private CheckBox cbR_Table_Odd;
    private CheckBox cbSPI_Flash_WD;
    private CheckBox cbSelect_All;
    private CheckBox cbTGC_Table_B;
    private CheckBox cbTGC_Table_C;
    private CheckBox cbTx_Apodiztion;
    private CheckBox cbTx_Event_Apo;
    private CheckBox cbTx_Patt_32_B;
    private CheckBox cbTx_Patt_32_C;
    private CheckBox cbTx_Tb_Conv50;
    private CheckBox cbTx_Tb_Conv60;
    private CheckBox cbTx_Tb_Linear;
    private CheckBox cbTx_Tb_MC;
    private CheckBox cbTx_Tb_Rx;
    private CheckBox cbTx_Tb_Tx;
    private CheckBox cbTx_pattern;
    private CheckBox cbTz_Table;
    /**
     * These hold hex text that Save parses. An empty field means the row is left out.
     */
    private EditText edtApo_Profile;
    private EditText edtFIR_63_TAP;
    private EditText edtGain_Ctrl_B;
    private EditText edtGain_Ctrl_Mag;
    private EditText edtIQ_Gain_B;
    private EditText edtLog_Table;
    private EditText edtLog_Table_P;
    private EditText edtPoly_Reg_WallF;
    private EditText edtProbe_Geom;
    private EditText edtR_Table;
    private EditText edtR_Table_Odd;
    private EditText edtSPI_Flash_WD;
    private EditText edtTGC_Table_B;
    private EditText edtTGC_Table_C;
    private EditText edtTx_Apodiztion;
    private EditText edtTx_Event_Apo;
    private EditText edtTx_Patt_32_B;
    private EditText edtTx_Patt_32_C;
    private EditText edtTx_Tb_Conv50;
    private EditText edtTx_Tb_Conv60;
    private EditText edtTx_Tb_Linear;
    private EditText edtTx_Tb_MC;
    private EditText edtTx_Tb_Rx;
    private EditText edtTx_Tb_Tx;
    private EditText edtTx_pattern;
    private EditText edtTz_Table;

    /**
     * Builds and shows the dump-table dialog. Each row pairs a checkbox with a hex text field.
     * Save sends every checked, non-empty row to DeviceConnActivity.uniqueProbe on a background
     * thread. Cancel sends nothing.
     */
    private void showDumpTable () {
        // The view is inflated with no parent because the dialog attaches it itself through
        // setView.
        View view = LayoutInflater.from(MainActivity2.this).inflate(R.layout.dump_table, null);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainActivity2.this);
        builder.setTitle("Dump Table Data");
        builder.setView(view);
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The sends run off the UI thread. The widgets are read when the thread runs, not
                // when Save is clicked, through fields that the next call to showDumpTable
                // reassigns.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        // Each block uses the same rule: a row is sent only if its checkbox is
                        // checked and its text field is not empty. Any checked, non-empty subset
                        // is sent in this fixed order.
                        if (cbR_Table.isChecked()) {
                            // An empty field skips its row even when the box is checked.
                            // Whitespace counts toward the length and then fails the parse.
                            if (0 != edtR_Table.length()) {
                                // The text is read as base-16, so "1A" gives 26 and "-1" gives -1.
                                // A "0x" prefix, spaces or non-hex letters throw
                                // NumberFormatException. Nothing in this thread catches it, so the
                                // run stops and none of the rows below it are sent.
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtR_Table.getText()),16);
                                // Every row sends under the same id, RD_TABLE_LOG, with the
                                // current mode, so the probe tells rows apart only by arrival
                                // order. That order is the order of these if blocks, so reordering
                                // them changes what the probe receives. The mode is read again for
                                // each send, so a mode change while this thread runs affects only
                                // the later rows.
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(), CommonId.ParamId.RD_TABLE_LOG.getValue(), i_data.floatValue());
                            }
                        }
                        // This block sends under the same id as the one above, with no marker that
                        // tells the two rows apart.
                        if (cbR_Table_Odd.isChecked()) {
                            if (0 != edtR_Table_Odd.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtR_Table_Odd.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(), CommonId.ParamId.RD_TABLE_LOG.getValue(), i_data.floatValue());
                            }
                        }
                        if (cbTx_pattern.isChecked()) {
                            if (0 != edtTx_pattern.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtTx_pattern.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(), CommonId.ParamId.RD_TABLE_LOG.getValue(), i_data.floatValue());
                            }
                        }
                        if (cbTx_Apodiztion.isChecked()) {
                            if (0 != edtTx_Apodiztion.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtTx_Apodiztion.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(), CommonId.ParamId.RD_TABLE_LOG.getValue(), i_data.floatValue());
                            }
                        }

                        if(cbTGC_Table_B.isChecked()) {
                            if(0 != edtTGC_Table_B.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtTGC_Table_B.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbTGC_Table_C.isChecked()) {
                            if(0 != edtTGC_Table_C.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtTGC_Table_C.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbLog_Table.isChecked()) {
                            if(0 != edtLog_Table.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtLog_Table.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbLog_Table_P.isChecked()) {
                            if(0 != edtLog_Table_P.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtLog_Table_P.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbSPI_Flash_WD.isChecked()) {
                            if(0 != edtSPI_Flash_WD.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtSPI_Flash_WD.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }

                        if(cbTx_Event_Apo.isChecked()) {
                            if(0 != edtTx_Event_Apo.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtTx_Event_Apo.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbTx_Patt_32_B.isChecked()) {
                            if(0 != edtTx_Patt_32_B.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtTx_Patt_32_B.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbTx_Patt_32_C.isChecked()) {
                            if(0 != edtTx_Patt_32_C.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtTx_Patt_32_C.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbProbe_Geom.isChecked()) {
                            if(0 != edtProbe_Geom.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtProbe_Geom.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }

                        if(cbApo_Profile.isChecked()) {
                            if(0 != edtApo_Profile.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtApo_Profile.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbIQ_Gain_B.isChecked()) {
                            if(0 != edtIQ_Gain_B.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtIQ_Gain_B.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbPoly_Reg_WallF.isChecked()) {
                            if(0 != edtPoly_Reg_WallF.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtPoly_Reg_WallF.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbGain_Ctrl_B.isChecked()) {
                            if(0 != edtGain_Ctrl_B.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtGain_Ctrl_B.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbGain_Ctrl_Mag.isChecked()) {
                            if(0 != edtGain_Ctrl_Mag.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtGain_Ctrl_Mag.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbFIR_63_TAP.isChecked()) {
                            if(0 != edtFIR_63_TAP.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtFIR_63_TAP.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbTz_Table.isChecked()) {
                            if(0 != edtTz_Table.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtTz_Table.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbTx_Tb_Linear.isChecked()) {
                            if(0 != edtTx_Tb_Linear.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtTx_Tb_Linear.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbTx_Tb_MC.isChecked()) {
                            if(0 != edtTx_Tb_MC.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtTx_Tb_MC.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbTx_Tb_Conv50.isChecked()) {
                            if(0 != edtTx_Tb_Conv50.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtTx_Tb_Conv50.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbTx_Tb_Conv60.isChecked()) {
                            if(0 != edtTx_Tb_Conv60.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtTx_Tb_Conv60.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbTx_Tb_Tx.isChecked()) {
                            if(0 != edtTx_Tb_Tx.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtTx_Tb_Tx.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                        if(cbTx_Tb_Rx.isChecked()) {
                            if(0 != edtTx_Tb_Rx.length()) {
                                java.lang.Long i_data = java.lang.Long.parseLong(String.valueOf(edtTx_Tb_Rx.getText()),16);
                                DeviceConnActivity.uniqueProbe.LelSetParam(DeviceConnActivity.uniqueProbe.getMode().getValue(),CommonId.ParamId.RD_TABLE_LOG.getValue(),i_data.floatValue());
                            }
                        }
                    }
                };
                t.start();
                // This does not wait for the thread. The dialog is gone before any value reaches
                // the probe, and no result or error is reported back.
                dialog.dismiss();
            }
        });
        // Cancel only closes the dialog. The checkbox and text state is discarded with the views,
        // because the next call inflates fresh ones.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        // Touching outside does not close the dialog. Only Save, Cancel or back close it, so a
        // half-filled table is not lost to a stray tap.
        dialog.setCanceledOnTouchOutside(false);
        // This view is passed to setCustomTitle below and is the title that shows, with the dark
        // background and centred text.
        TextView textView = new TextView(this);
        textView.setText("Dump Table Data");
        textView.setPadding(10, 20, 10, 20);// in pixels (left, top, right, bottom)
        textView.setGravity(Gravity.CENTER);
        // The single-argument setTextSize takes scaled pixels, so the title follows the user's
        // font size setting.
        textView.setTextSize(18);
        // The colour is ARGB: FF is full opacity, followed by a dark grey.
        textView.setBackgroundColor(0xFF303030);

        // Set the newly created TextView as a custom title
        dialog.setCustomTitle(textView);

        // These lookups run after create but before show. The Save thread reads the fields only
        // after a click, so they are always assigned by then.
        cbSelect_All = view.findViewById(R.id.cbSelect_All);
        cbR_Table = view.findViewById(R.id.cbR_Table);
        cbR_Table_Odd = view.findViewById(R.id.cbR_Table_Odd);
        cbTx_pattern = view.findViewById(R.id.cbTx_pattern);
        cbTx_Apodiztion = view.findViewById(R.id.cbTx_Apodiztion);
        cbTGC_Table_B = view.findViewById(R.id.cbTGC_Table_B);
        cbTGC_Table_C = view.findViewById(R.id.cbTGC_Table_C);
        cbLog_Table = view.findViewById(R.id.cbLog_Table);
        cbLog_Table_P = view.findViewById(R.id.cbLog_Table_P);
        cbSPI_Flash_WD = view.findViewById(R.id.cbSPI_Flash_WD);
        cbTx_Event_Apo = view.findViewById(R.id.cbTx_Event_Apo);
        cbTx_Patt_32_B = view.findViewById(R.id.cbTx_Patt_32_B);
        cbTx_Patt_32_C = view.findViewById(R.id.cbTx_Patt_32_C);
        cbProbe_Geom = view.findViewById(R.id.cbProbe_Geom);
        cbApo_Profile = view.findViewById(R.id.cbApo_Profile);
        cbIQ_Gain_B = view.findViewById(R.id.cbIQ_Gain_B);
        cbPoly_Reg_WallF = view.findViewById(R.id.cbPoly_Reg_WallF);
        cbGain_Ctrl_B = view.findViewById(R.id.cbGain_Ctrl_B);
        cbGain_Ctrl_Mag = view.findViewById(R.id.cbGain_Ctrl_Mag);
        cbFIR_63_TAP = view.findViewById(R.id.cbFIR_63_TAP);
        cbTz_Table = view.findViewById(R.id.cbTz_Table);
        cbTx_Tb_Linear = view.findViewById(R.id.cbTx_Tb_Linear);
        cbTx_Tb_MC = view.findViewById(R.id.cbTx_Tb_MC);
        cbTx_Tb_Conv50 = view.findViewById(R.id.cbTx_Tb_Conv50);
        cbTx_Tb_Conv60 = view.findViewById(R.id.cbTx_Tb_Conv60);
        cbTx_Tb_Tx = view.findViewById(R.id.cbTx_Tb_Tx);
        cbTx_Tb_Rx = view.findViewById(R.id.cbTx_Tb_Rx);
        // Text field ids follow the checkbox ids with "edt" in place of "cb". A new row needs both
        // a field pair here and a block in Save.
        edtR_Table = view.findViewById(R.id.edtR_Table);
        edtR_Table_Odd = view.findViewById(R.id.edtR_Table_Odd);
        edtTx_pattern = view.findViewById(R.id.edtTx_pattern);
        edtTx_Apodiztion = view.findViewById(R.id.edtTx_Apodiztion);
        edtTGC_Table_B = view.findViewById(R.id.edtTGC_Table_B);
        edtTGC_Table_C = view.findViewById(R.id.edtTGC_Table_C);
        edtLog_Table = view.findViewById(R.id.edtLog_Table);
        edtLog_Table_P = view.findViewById(R.id.edtLog_Table_P);
        edtSPI_Flash_WD = view.findViewById(R.id.edtSPI_Flash_WD);
        edtTx_Event_Apo = view.findViewById(R.id.edtTx_Event_Apo);
        edtTx_Patt_32_B = view.findViewById(R.id.edtTx_Patt_32_B);
        edtTx_Patt_32_C = view.findViewById(R.id.edtTx_Patt_32_C);
        edtProbe_Geom = view.findViewById(R.id.edtProbe_Geom);
        edtApo_Profile = view.findViewById(R.id.edtApo_Profile);
        edtIQ_Gain_B = view.findViewById(R.id.edtIQ_Gain_B);
        edtPoly_Reg_WallF = view.findViewById(R.id.edtPoly_Reg_WallF);
        edtGain_Ctrl_B = view.findViewById(R.id.edtGain_Ctrl_B);
        edtGain_Ctrl_Mag = view.findViewById(R.id.edtGain_Ctrl_Mag);
        edtFIR_63_TAP = view.findViewById(R.id.edtFIR_63_TAP);
        edtTz_Table = view.findViewById(R.id.edtTz_Table);
        edtTx_Tb_Linear = view.findViewById(R.id.edtTx_Tb_Linear);
        edtTx_Tb_MC = view.findViewById(R.id.edtTx_Tb_MC);
        edtTx_Tb_Conv50 = view.findViewById(R.id.edtTx_Tb_Conv50);
        edtTx_Tb_Conv60 = view.findViewById(R.id.edtTx_Tb_Conv60);
        edtTx_Tb_Tx = view.findViewById(R.id.edtTx_Tb_Tx);
        edtTx_Tb_Rx = view.findViewById(R.id.edtTx_Tb_Rx);
        // The select-all listener is set after show. Whatever state cbSelect_All starts in is not
        // copied to the rows; only later toggles are.
        dialog.show();

        // Select-all fans out only one way. Checking or unchecking a single row never updates
        // cbSelect_All, so it can show checked while some rows are not.
        cbSelect_All.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking select-all clears every row, including rows the user checked one by
                // one before.
                if(!isChecked) {
                    cbR_Table.setChecked(false);
                    cbR_Table_Odd.setChecked(false);
                    cbTx_pattern.setChecked(false);
                    cbTx_Apodiztion.setChecked(false);
                    cbTGC_Table_B.setChecked(false);
                    cbTGC_Table_C.setChecked(false);
                    cbLog_Table.setChecked(false);
                    cbLog_Table_P.setChecked(false);
                    cbSPI_Flash_WD.setChecked(false);
                    cbTx_Event_Apo.setChecked(false);
                    cbTx_Patt_32_B.setChecked(false);
                    cbTx_Patt_32_C.setChecked(false);
                    cbProbe_Geom.setChecked(false);
                    cbApo_Profile.setChecked(false);
                    cbIQ_Gain_B.setChecked(false);
                    cbPoly_Reg_WallF.setChecked(false);
                    cbGain_Ctrl_B.setChecked(false);
                    cbGain_Ctrl_Mag.setChecked(false);
                    cbFIR_63_TAP.setChecked(false);
                    cbTz_Table.setChecked(false);
                    cbTx_Tb_Linear.setChecked(false);
                    cbTx_Tb_MC.setChecked(false);
                    cbTx_Tb_Conv50.setChecked(false);
                    cbTx_Tb_Conv60.setChecked(false);
                    cbTx_Tb_Tx.setChecked(false);
                    cbTx_Tb_Rx.setChecked(false);
                } else {
                    // The list must cover the same 26 rows as the false branch and the Save
                    // thread. A row left out here would not follow select-all.
                    cbR_Table.setChecked(true);
                    cbR_Table_Odd.setChecked(true);
                    cbTx_pattern.setChecked(true);
                    cbTx_Apodiztion.setChecked(true);
                    cbTGC_Table_B.setChecked(true);
                    cbTGC_Table_C.setChecked(true);
                    cbLog_Table.setChecked(true);
                    cbLog_Table_P.setChecked(true);
                    cbSPI_Flash_WD.setChecked(true);
                    cbTx_Event_Apo.setChecked(true);
                    cbTx_Patt_32_B.setChecked(true);
                    cbTx_Patt_32_C.setChecked(true);
                    cbProbe_Geom.setChecked(true);
                    cbApo_Profile.setChecked(true);
                    cbIQ_Gain_B.setChecked(true);
                    cbPoly_Reg_WallF.setChecked(true);
                    cbGain_Ctrl_B.setChecked(true);
                    cbGain_Ctrl_Mag.setChecked(true);
                    cbFIR_63_TAP.setChecked(true);
                    cbTz_Table.setChecked(true);
                    cbTx_Tb_Linear.setChecked(true);
                    cbTx_Tb_MC.setChecked(true);
                    cbTx_Tb_Conv50.setChecked(true);
                    cbTx_Tb_Conv60.setChecked(true);
                    cbTx_Tb_Tx.setChecked(true);
                    cbTx_Tb_Rx.setChecked(true);
                }
            }
        });
    }

}
