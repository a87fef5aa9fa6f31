package com.bradatra.leltekultrasound.model;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * The context the splash screen hands to SqliteHelper.getInstance, which keeps it for the life of
 * the process. It wraps the application context and keeps Android's own database location, so
 * patientInfo.db lies where getDatabasePath("patientInfo.db") finds it, as the system settings
 * export expects.
 */
public class DatabaseContext extends ContextWrapper {
    public DatabaseContext(Context base) {
        super(base);
    }
}
