package com.bradatra.leltekultrasound.measure;

import static org.junit.Assert.assertEquals;

import com.bradatra.leltekultrasound.pw_auto_measure.PwMeasureStatistics;

import org.junit.Test;

/** PW auto-measure statistics (issue 6) from a known spectrum trace, as LelGetPWMeasureValuesRealTime hands it. */
public class PwStatisticsTest {

    /**
     * Three beats of 1 s sampled every 10 ms: 20 cm/s rising in 0.1 s to 100 cm/s, falling
     * linearly back to 20 over 0.9 s. Two full cycles lie between the minima at 0, 1 and 2 s.
     * By hand per cycle: PSV 100, EDV 20, area (560 + 5440) * 0.01 = 60 cm (VTI), TAVmax 60 cm/s,
     * TAV (mean taken as half the peak) 30, HR 60, RI 0.8, S/D 5, PI 80 / 60, S/B 0.5, ACCT 0.1 s,
     * ACCL 800; with a 6 mm vessel, VFM = 30 * pi * 0.3^2 * 60 ml/min.
     */
    @Test
    public void statisticsOfAKnownWaveform() {
        int n = 301;
        float[] data = new float[3 + n];
        data[0] = 0.01f;
        data[1] = n;
        data[2] = 6f;
        for (int i = 0; i < n; i++) {
            int j = i % 100;
            data[3 + i] = j < 10 ? 20 + 8 * j : 100 - 80f * (j - 10) / 90;
        }
        PwMeasureStatistics s = new PwMeasureStatistics();
        s.setDataArray(data);
        assertEquals(60, s.getHR());
        assertEquals(100, s.getPSV(), 1e-3);
        assertEquals(20, s.getEDV(), 1e-3);
        assertEquals(60, s.getVTI(), 1e-3);
        assertEquals(60, s.getTAVMax(), 1e-3);
        assertEquals(30, s.getTAV(), 1e-3);
        assertEquals(0.8, s.getRI(), 1e-5);
        assertEquals(5, s.getSD(), 1e-4);
        assertEquals(80 / 60.0, s.getPI(), 1e-4);
        assertEquals(0.5, s.getSB(), 1e-5);
        assertEquals(0.1, s.getACCT(), 1e-5);
        assertEquals(800, s.getACCL());
        assertEquals(30 * Math.PI * 0.09 * 60, s.getVFM(), 1e-2);

        // The same trace away from the probe (negative) gives the same magnitudes.
        for (int i = 0; i < n; i++) data[3 + i] = -data[3 + i];
        s.setDataArray(data);
        assertEquals(100, s.getPSV(), 1e-3);
        assertEquals(0.8, s.getRI(), 1e-5);
    }
}
