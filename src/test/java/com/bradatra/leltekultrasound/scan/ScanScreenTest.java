package com.bradatra.leltekultrasound.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.bradatra.leltekultrasound.MainActivity2;
import com.bradatra.leltekultrasound.host.AppTest;
import com.bradatra.leltekultrasound.host.DartSide;

import org.junit.Test;

/** The Flutter path's scan screen (DwMainActivity2, which is MainActivity2) and what hangs on it. */
public class ScanScreenTest extends AppTest {

    @Test
    public void connectProbeOpensTheLiveScanScreen() throws Exception {
        // Live, with a frame drawn (LiveScan waits for both).
        assertNotNull(LiveScan.open(app).screen.mMainActivityAssistant);
    }

    @Test
    public void theAiSdkRefusesItsLicence() throws Exception {
        DartSide dart = LiveScan.open(app).dart;
        com.symetec.us.plugins.Usdawei.RespondedArgs sn = dart.awaitPush(9999999997L, 2L, 5_000);
        com.symetec.us.plugins.Usdawei.RespondedArgs init = dart.call("ultrasound.UnAi", "initialize(String)",
                "{\"license\":\"licence\",\"ultraSn\":\"" + sn.getArgs() + "\"}");
        assertEquals(0L, (long) init.getCode());
        assertEquals("[]", dart.call("ultrasound.UnAi", "getValidModules()", null).getArgs());
    }
}
