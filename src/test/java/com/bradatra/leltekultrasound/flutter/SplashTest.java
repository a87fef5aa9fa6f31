package com.bradatra.leltekultrasound.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bradatra.leltekultrasound.flutter.activities.ConnectionActivity;
import com.bradatra.leltekultrasound.flutter.activities.DwSplashActivity;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.Host;

import io.flutter.embedding.engine.FlutterEngineCache;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashTest extends AppTest {

    @Test
    public void splashBootsTheEngineAndOpensTheConnectionScreen() {
        Robolectric.buildActivity(DwSplashActivity.class).setup();
        Intent[] next = new Intent[1];
        assertTrue(Host.runUntil(() -> (next[0] = Host.nextStarted(app)) != null, 20_000));
        assertEquals(ConnectionActivity.class.getName(), next[0].getComponent().getClassName());
        assertNotNull(FlutterEngineCache.getInstance().get("engine_id_symetec"));
    }
}
