package com.bradatra.leltekultrasound.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradatra.leltekultrasound.R;
import com.bradatra.leltekultrasound.model.PatientModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of SavedExamActivity's exam list (a ListView), one per saved exam: the selection check box,
 * the patient's name, sex, MRN and birthday, the exam's date and time, performer, duration and its
 * numbers of images and videos. The adapter shows its own copy of the list given to it or to
 * refreshView; the selection state lives in each PatientModel.
 * <p>
 * Tapping a row's check box toggles that exam and reports the new state through the
 * OnSelectionChangedListener, which the activity also calls itself after its own selection
 * changes.
 */
public class SavedExamAdapter extends BaseAdapter {
    private final Context mContext;
    private List<PatientModel> mPatientModels;
    private boolean isEditingSearch = false;
    private OnSelectionChangedListener selectionChangedListener;

    public interface OnSelectionChangedListener {
        void onSelectionChanged(boolean anySelected, boolean allSelected);
    }

    public SavedExamAdapter(Context context, List<PatientModel> patientModels) {
        mContext = context;
        mPatientModels = new ArrayList<>(patientModels);
    }

    /**
     * Shows patientModels from now on, e.g. the search result or the whole list again.
     */
    public void refreshView(List<PatientModel> patientModels) {
        mPatientModels = new ArrayList<>(patientModels);
        notifyDataSetChanged();
    }

    /**
     * While the search field has focus, rows take no taps and the check boxes are locked.
     */
    public void setEditingSearch(boolean editingSearch) {
        isEditingSearch = editingSearch;
        notifyDataSetChanged();
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        selectionChangedListener = listener;
    }

    public OnSelectionChangedListener getSelectionChangedListener() {
        return selectionChangedListener;
    }

    @Override
    public int getCount() {
        return mPatientModels.size();
    }

    @Override
    public Object getItem(int position) {
        return mPatientModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mPatientModels.get(position).get_patientId();
    }

    @Override
    public boolean isEnabled(int position) {
        return !isEditingSearch;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_saved_exam, parent, false);
        }
        final PatientModel pm = mPatientModels.get(position);

        ImageView imgCheck = convertView.findViewById(R.id.imgSavedExamItemCheck);
        imgCheck.setImageResource(pm.isSelected() ? R.drawable.icon_check_box_checked : R.drawable.icon_check_box_unchecked);
        imgCheck.setEnabled(!isEditingSearch);
        imgCheck.setOnClickListener(v -> {
            if (isEditingSearch) {
                return;
            }
            pm.setSelected(!pm.isSelected());
            notifyDataSetChanged();
            if (selectionChangedListener != null) {
                boolean anySelected = false;
                boolean allSelected = true;
                for (PatientModel model : mPatientModels) {
                    if (model.isSelected()) {
                        anySelected = true;
                    } else {
                        allSelected = false;
                    }
                }
                selectionChangedListener.onSelectionChanged(anySelected, allSelected);
            }
        });

        // Same order as the file names the app gives an exam: last, first, middle.
        String name = (pm.get_lastName(false) + " " + pm.get_firstName(false) + " " + pm.get_middleName(false)).trim();
        ((TextView) convertView.findViewById(R.id.txvSavedExamItemName))
                .setText(name.isEmpty() ? mContext.getString(R.string.full_name) : name);
        ((TextView) convertView.findViewById(R.id.txvSavedExamItemSex)).setText(getSexLabel(pm.get_sex()));
        ((TextView) convertView.findViewById(R.id.txvSavedExamItemMrn)).setText(pm.get_MRN(false));
        ((TextView) convertView.findViewById(R.id.txvSavedExamItemDOB)).setText(formatBirthday(pm.get_birthday(false)));
        // The first date and time entries are the exam's; the others belong to its images.
        ((TextView) convertView.findViewById(R.id.txvSavedExamItemDateTime))
                .setText(firstEntry(pm.get_date()) + " " + firstEntry(pm.get_time()));
        ((TextView) convertView.findViewById(R.id.txvSavedExamItemPerformedBy)).setText(pm.get_performedBy());
        // An exam still in progress has duration 0.
        ((TextView) convertView.findViewById(R.id.txvSavedExamItemDuration))
                .setText(DateUtils.formatElapsedTime(pm.get_duration() / 1000));

        int images = 0;
        int videos = 0;
        String imagePath = pm.get_imagePath();
        if (imagePath != null) {
            for (String path : imagePath.split(",")) {
                if (path.isEmpty()) {
                    continue;
                }
                if (path.contains(".mp4")) {
                    videos++;
                } else {
                    images++;
                }
            }
        }
        ((TextView) convertView.findViewById(R.id.txvSavedExamItemImageCount)).setText(String.valueOf(images));
        ((TextView) convertView.findViewById(R.id.txvSavedExamItemVideoCount)).setText(String.valueOf(videos));
        return convertView;
    }

    private String getSexLabel(String sex) {
        if ("Male".equals(sex)) {
            return mContext.getString(R.string.sex_male);
        } else if ("Female".equals(sex)) {
            return mContext.getString(R.string.sex_female);
        } else if ("Other".equals(sex)) {
            return mContext.getString(R.string.sex_other);
        }
        return "";
    }

    /**
     * Eight characters are MMDDYYYY and shown as MM/DD/YYYY; anything else as stored.
     */
    private static String formatBirthday(String birthday) {
        if (birthday == null) {
            return "";
        }
        if (birthday.length() == 8) {
            return birthday.substring(0, 2) + "/" + birthday.substring(2, 4) + "/" + birthday.substring(4, 8);
        }
        return birthday;
    }

    private static String firstEntry(String list) {
        if (list == null) {
            return "";
        }
        int comma = list.indexOf(',');
        return comma == -1 ? list : list.substring(0, comma);
    }
}
