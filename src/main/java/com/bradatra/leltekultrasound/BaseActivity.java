/*
 * Base activity that reapplies the app locale before creation and on each resume, and hides the
 * system bars on resume. It finishes itself at creation whenever the application-level restart
 * flag is set.
 */
package com.bradatra.leltekultrasound;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bradatra.leltekultrasound.flutter.helpers.AppHelper;
import com.bradatra.utils.CommonUtils;
import com.bradatra.utils.Log;

public class BaseActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The locale is applied before super.onCreate so it is in place before the superclass's
        // creation work runs.
        CommonUtils.setLocale_lel(this, null, false);
        super.onCreate(savedInstanceState);
        Log.d("LesonoDEBUG", "Base ApplicationInitializer.isAppRestarted " + ApplicationInitializer.isAppRestarted );
        if(ApplicationInitializer.isAppRestarted){
            navigateToHomePage();
        }
    }

    @Override
    protected void onResume() {
        CommonUtils.setLocale_lel(this, null, false);
        super.onResume();
        AppHelper.hideSystemBars(this);
    }

    private void navigateToHomePage(){
        if("com.symetec.handheldultrasound".contains("bradatra")) {
            try {
                NavigateToHomePageException();
            } catch (RuntimeException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // Closes this activity and returns to whatever activity lies below it in the task, if any.
        finish();
    }

    private void NavigateToHomePageException() throws RuntimeException{
        throw new RuntimeException("This will log user Info catch: NavigateToHomePage");
    }
}
