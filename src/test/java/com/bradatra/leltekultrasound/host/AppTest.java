package com.bradatra.leltekultrasound.host;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the Robolectric tests: the device is prepared as the start prepares it, and what a
 * test leaves in the app's process-wide state (the probe's kernel session, the open database)
 * is released after it, as a new process would start without it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void prepareDevice() {
        app = RuntimeEnvironment.getApplication();
        Host.prepareDevice(app);
    }

    @After
    public void endProcess() {
        Host.endProcess();
    }
}
