package com.bradatra.leltekultrasound.pw_auto_measure;

/**
 * Doppler (PW) statistics worked out from the velocity envelope that the probe library traces on
 * the spectrum.
 *
 * setDataArray takes one envelope record:
 *   [0] seconds per envelope sample, [1] sample count n, [2] vessel diameter in mm,
 *   [3 .. 3+n)      peak (maximum) velocity envelope in cm/s,
 *   [3+n .. 3+2n)   mean velocity envelope in cm/s (optional).
 * setVolumeDataArray takes [0] the vessel diameter in mm set by the user's caliper; the F_ values
 * use that diameter, the plain VF values the diameter carried in the envelope record.
 *
 * Cycles run from one end-diastolic minimum to the next. Every value is the mean over the complete
 * cycles of the record. Without two systolic peaks the whole record counts as one cycle and HR is 0.
 * Without a mean envelope the mean velocity is taken as half the peak (parabolic flow profile).
 */
public class PwMeasureStatistics {
    private static final float PEAK_LEVEL = 0.6f;
    private static final float MIN_CYCLE_SEC = 0.25f;

    private int HR;
    private float PSV, EDV, PI, RI, SD, SB, VTI, TAV, TAVMax, ACCT;
    private int ACCL;
    private float period;
    private float dataDiameter, volumeDiameter;

    public PwMeasureStatistics() {
    }

    public void setDataArray(float[] data) {
        reset();
        if (data == null || data.length < 4) return;
        float dt = data[0];
        int n = (int) data[1];
        dataDiameter = data[2];
        if (dt <= 0 || n < 2 || data.length < 3 + n) return;

        float[] peak = new float[n];
        System.arraycopy(data, 3, peak, 0, n);
        float[] mean = null;
        if (data.length >= 3 + 2 * n) {
            mean = new float[n];
            System.arraycopy(data, 3 + n, mean, 0, n);
        }
        // Flow away from the probe is negative on the spectrum; the statistics use its magnitude.
        float max = Float.NEGATIVE_INFINITY, min = Float.POSITIVE_INFINITY;
        for (float v : peak) {
            max = Math.max(max, v);
            min = Math.min(min, v);
        }
        if (Math.abs(min) > Math.abs(max)) {
            for (int i = 0; i < n; i++) {
                peak[i] = -peak[i];
                if (mean != null) mean[i] = -mean[i];
            }
            float t = max;
            max = -min;
            min = -t;
        }

        int[] starts = findCycleStarts(peak, dt, min, max);
        int cycles = starts.length - 1;
        boolean cyclesFound = cycles >= 1;
        if (!cyclesFound) {
            starts = new int[]{0, n - 1};
            cycles = 1;
        }

        double sumPSV = 0, sumEDV = 0, sumTAVMax = 0, sumTAV = 0, sumVTI = 0, sumACCT = 0, sumPeriod = 0;
        for (int c = 0; c < cycles; c++) {
            int s = starts[c];
            int e = starts[c + 1];
            int peakIdx = s;
            double area = 0, areaMean = 0;
            for (int i = s; i < e; i++) {
                if (peak[i] > peak[peakIdx]) peakIdx = i;
                area += peak[i] * dt;
                areaMean += (mean != null ? mean[i] : peak[i] / 2f) * dt;
            }
            double cycleSec = (e - s) * dt;
            sumPSV += peak[peakIdx];
            // End diastole is the minimum that closes the cycle, just before the next upstroke.
            sumEDV += peak[e];
            sumTAVMax += area / cycleSec;
            sumTAV += areaMean / cycleSec;
            sumVTI += area;
            sumACCT += (peakIdx - s) * dt;
            sumPeriod += cycleSec;
        }
        PSV = (float) (sumPSV / cycles);
        EDV = (float) (sumEDV / cycles);
        TAVMax = (float) (sumTAVMax / cycles);
        TAV = (float) (sumTAV / cycles);
        VTI = (float) (sumVTI / cycles);
        ACCT = (float) (sumACCT / cycles);
        period = (float) (sumPeriod / cycles);

        HR = cyclesFound ? Math.round(60f / period) : 0;
        PI = TAVMax != 0 ? (PSV - EDV) / TAVMax : 0;
        RI = PSV != 0 ? (PSV - EDV) / PSV : 0;
        SD = EDV != 0 ? PSV / EDV : 0;
        SB = TAVMax != 0 ? (TAVMax - TAV) / TAVMax : 0;
        ACCL = ACCT > 0 ? Math.round((PSV - EDV) / ACCT) : 0;
    }

    public void setVolumeDataArray(float[] volumeData) {
        volumeDiameter = (volumeData != null && volumeData.length > 0) ? volumeData[0] : 0;
    }

    /**
     * Systolic peaks are local maxima above 60 % of the range, at least 0.25 s apart. Each cycle
     * starts at the lowest sample between two peaks; the first start is the lowest sample before
     * the first peak when there is a rise to it.
     */
    private static int[] findCycleStarts(float[] v, float dt, float min, float max) {
        int n = v.length;
        float level = min + (max - min) * PEAK_LEVEL;
        int minGap = Math.max(1, Math.round(MIN_CYCLE_SEC / dt));
        int[] peaks = new int[n];
        int peakCount = 0;
        for (int i = 1; i < n - 1; i++) {
            if (v[i] < level || v[i] < v[i - 1] || v[i] < v[i + 1]) continue;
            if (peakCount > 0 && i - peaks[peakCount - 1] < minGap) {
                if (v[i] > v[peaks[peakCount - 1]]) peaks[peakCount - 1] = i;
                continue;
            }
            peaks[peakCount++] = i;
        }
        int[] starts = new int[peakCount + 1];
        int startCount = 0;
        for (int p = 0; p < peakCount; p++) {
            int from = p == 0 ? 0 : peaks[p - 1];
            int lowest = from;
            for (int i = from; i < peaks[p]; i++) {
                if (v[i] <= v[lowest]) lowest = i;
            }
            // A record that opens on the upstroke has no minimum before its first peak.
            if (p == 0 && lowest == 0 && v[0] >= level) continue;
            starts[startCount++] = lowest;
        }
        int[] result = new int[startCount];
        System.arraycopy(starts, 0, result, 0, startCount);
        return result;
    }

    private void reset() {
        HR = 0;
        ACCL = 0;
        PSV = EDV = PI = RI = SD = SB = VTI = TAV = TAVMax = ACCT = period = 0;
    }

    /**
     * Cross-section of a vessel of diameter d mm, in cm².
     */
    private static float area(float diameterMm) {
        float r = diameterMm / 20f;
        return (float) (Math.PI * r * r);
    }

    public int getHR() { return HR; }

    public float getPSV() { return PSV; }

    public float getEDV() { return EDV; }

    public float getPI() { return PI; }

    public float getRI() { return RI; }

    public float getSD() { return SD; }

    public float getSB() { return SB; }

    public float getVTI() { return VTI; }

    public float getTAV() { return TAV; }

    public float getTAVMax() { return TAVMax; }

    public int getACCL() { return ACCL; }

    public float getACCT() { return ACCT; }

    /**
     * Volume flow in ml/min: mean velocity × cross-section × 60.
     */
    public float getVFM() { return TAV * area(dataDiameter) * 60f; }

    /**
     * Volume per cardiac cycle in ml.
     */
    public float getVFC() { return TAV * area(dataDiameter) * period; }

    /**
     * Volume flow in ml/min from the peak envelope.
     */
    public float getVFCMax() { return TAVMax * area(dataDiameter) * 60f; }

    public float getVFD() { return dataDiameter; }

    public float getF_VFM() { return TAV * area(volumeDiameter) * 60f; }

    public float getF_VFC() { return TAV * area(volumeDiameter) * period; }

    public float getF_VFCMax() { return TAVMax * area(volumeDiameter) * 60f; }

    public float getF_VFD() { return volumeDiameter; }
}
