/*
 * Shows the voice command settings layout with a back arrow that closes the screen. On creation it
 * loads the layout, then calls Brightness.setLelBrightnessMax. Every resume reapplies screen
 * orientation through DeviceSteeringHelper and logs the class name through TraceInfo4Debug.
 */
package com.bradatra.leltekultrasound;

import android.os.Bundle;
import android.view.View;

import com.bradatra.leltekultrasound.flutter.helpers.UiHelper;
import com.bradatra.leltekultrasound.helper.DeviceSteeringHelper;
import com.bradatra.leltekultrasound.model.TraceInfo4Debug;
import com.bradatra.utils.Brightness;

/**
 * Voice command settings screen
 */
public class UserSettingsVoiceCommandActivity extends BaseActivity
        {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_setting_voice_command);

        loadLayout();
        // Runs once per creation, after the layout is set up.
        Brightness.setLelBrightnessMax(UserSettingsVoiceCommandActivity.this);

    }

    private void loadLayout() {
        // back arrow
        View mImgBack = findViewById(R.id.user_setting_voice_command_imgBack);
        UiHelper.Companion.adaptTopbar(mImgBack);
        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // back to parent
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including a return from another screen, so orientation is checked
        // again each time.
        DeviceSteeringHelper.updateScreenOrientation(this);

        TraceInfo4Debug.printCurrentActivityAndLine(this.getClass().getSimpleName());
    }
}
