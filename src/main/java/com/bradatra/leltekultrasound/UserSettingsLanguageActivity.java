/*
 * Lets the user pick the app language from UserSettingsActivity.languageOption, a flat array of
 * display-name and language-id pairs. The list highlights the current choice, read from the
 * SETTINGS_LANGUAGE key in default shared preferences. When nothing is saved yet, it uses the id
 * CommonUtils maps from the system language and stores that id. Picking a row stores the new id,
 * reloads the language setting and notifies the Flutter side. Leaving by the back arrow or system
 * back returns the chosen index to the caller with RESULT_OK.
 */
package com.bradatra.leltekultrasound;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.symetec.us.dtos.UsRespondedArgsDto;
import com.bradatra.leltekultrasound.adapter.LanguageListAdapter;
import com.bradatra.leltekultrasound.flutter.helpers.AppHelper;
import com.bradatra.leltekultrasound.flutter.helpers.UiHelper;
import com.bradatra.utils.CommonUtils;

public class UserSettingsLanguageActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Parallel arrays: opt_s[i] is a display name and lanId_s[i] is its language id at the same
     * index.
     */
    private String opt_s[], lanId_s[];
    private ListView lstLanguage;
    private LanguageListAdapter languageListAdapter;
    /**
     * Index into both arrays, kept in step with the adapter highlight and returned to the caller
     * on exit.
     */
    private int selectedItem_Lan;
    private SharedPreferences prefs;
    private View mImgBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_setting_language);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        loadLayout();
    }

    private void showToast(String msg) {
        CommonUtils.showToast(this, msg, Toast.LENGTH_SHORT);
    }

    private void loadLayout() {
        // back button
        mImgBack = findViewById(R.id.user_setting_language_imgBack);
        UiHelper.Companion.adaptTopbar(mImgBack);
        mImgBack.setOnClickListener(this);

        // populate list: languageOption holds pairs of (display name, language id)
        opt_s = new String[UserSettingsActivity.languageOption.length / 2];
        lanId_s = new String[UserSettingsActivity.languageOption.length / 2];
        for (int i = 0; i < UserSettingsActivity.languageOption.length / 2; i++) {
            opt_s[i] = UserSettingsActivity.languageOption[i * 2];
            lanId_s[i] = UserSettingsActivity.languageOption[(i * 2) + 1];
        }

        languageListAdapter = new LanguageListAdapter(this, opt_s);
        lstLanguage = (ListView) findViewById(R.id.lstLanguage);
        lstLanguage.setAdapter(languageListAdapter);
        lstLanguage.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                    long id) {
                Object o = adapterView.getItemAtPosition(position);
                String str = o.toString();
                // The locale is saved only when the clicked item's text equals the name at that
                // position in opt_s.
                if (str.equals(opt_s[position])) {
                    saveAndApplyLocale(lanId_s[position]);
                    selectedItem_Lan = position;
                    // The adapter draws its highlight from selected_pos, and invalidateViews
                    // redraws the visible rows so the mark moves at once.
                    languageListAdapter.selected_pos = position;
                    lstLanguage.invalidateViews();
                }
            }
        });

        // set current setting
        String sel_language = prefs.getString("SETTINGS_LANGUAGE", "");
        // An empty value means no language has been saved, so the system-mapped id is stored now
        // and later visits read it back.
        if(sel_language.length() < 1)
        {
            sel_language = CommonUtils.mappingLangIdFromSys();
            saveAndApplyLocale(sel_language);
        }
        // if no entry matches the language setting, select the first entry
        selectedItem_Lan = -1;
        // Ids are compared ignoring case. If none matches, the -1 sentinel falls back to row 0.
        for (int i = 0; i < lanId_s.length; i++) {
            if (sel_language.equalsIgnoreCase(lanId_s[i])) {
                selectedItem_Lan = i;
                break;
            }
        }
        if (selectedItem_Lan == -1) {
            selectedItem_Lan = 0;
        }
        // setSelection scrolls the list to the row, while selected_pos marks it as chosen.
        lstLanguage.setSelection(selectedItem_Lan);
        languageListAdapter.selected_pos = selectedItem_Lan;
    }

    /**
     * clicked event handler
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.user_setting_language_imgBack: {// back arrow
                Intent returnIntent = new Intent();
                // This is the index of the selected language; clicking a list item updates it.
                returnIntent.putExtra("parameter_name", selectedItem_Lan);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        // The system back button returns the same result as the back arrow, so the caller always
        // receives the current index.
        returnIntent.putExtra("parameter_name", selectedItem_Lan);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Does nothing when the id already equals the stored value ignoring case. For example, picking
     * the current language skips the save, the reload and the Flutter call.
     */
    private void saveAndApplyLocale(String sel) {
        // save language select to system shared preference
        String sel_language = prefs.getString("SETTINGS_LANGUAGE", "");
        if (sel_language.equalsIgnoreCase(sel)) {
            return;
        }
        // The id is stored before the reload and the Flutter call. apply() updates the in-memory
        // preferences at once and writes to disk in the background.
        prefs.edit().putString("SETTINGS_LANGUAGE", sel).apply();
        CommonUtils.loadLanguageSetting(this, false);
        AppHelper.callFlutter(new UsRespondedArgsDto(9999999996L, sel));
    }
}
