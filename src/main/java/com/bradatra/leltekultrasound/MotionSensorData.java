package com.bradatra.leltekultrasound;

/**
 * One block of the probe's motion-sensor samples: accelerometer and gyroscope axes with their
 * global time stamps, index i of every array belonging to the same sample. MainActivity2 plots
 * them over the M-mode image.
 */
public class MotionSensorData {
    public float[] Acc_x;
    public float[] Acc_y;
    public float[] Acc_z;
    public float[] Gyro_wx;
    public float[] Gyro_wy;
    public float[] Gyro_wz;
    public long[] Global_time;

    public MotionSensorData(int capacity) {
        Acc_x = new float[capacity];
        Acc_y = new float[capacity];
        Acc_z = new float[capacity];
        Gyro_wx = new float[capacity];
        Gyro_wy = new float[capacity];
        Gyro_wz = new float[capacity];
        Global_time = new long[capacity];
    }
}
