/*
 * Records 16-bit samples into a series of PCM files under /sdcard/PCM, each named by the current
 * time as HH_mm_ss and holding up to NUMBER_TO_SAVE samples. The constructor creates the directory
 * and the first file and opens streams on it. savePcm appends each buffer, and once the running
 * count passes the limit it splits the buffer between the full file and a newly created one.
 * Creation failures surface as IllegalArgumentException.
 */
package com.bradatra.leltekultrasound.pwaudio;

import com.bradatra.utils.CommonUtils;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 用于保存PCM文件
 * 设计思路：读取文件低于设定的长度大小，创建指定名字的PCM, 调用save后生成PCM文件后将当前占各个PCM文件的数组置0，创建新的PCM文件作为当前可写的文件
 */


public class PCMFileManager {

    /**
     * Counts samples, not bytes; each sample is written as two bytes, so a full file is 56000
     * bytes.
     */
    private final int NUMBER_TO_SAVE = 28000;//设定的文件长度大小（采样数）
    private int mNumberTotal;//当前录制的文件长度大小
    private String mDatePattern = "HH_mm_ss";//PCM当前以 时_分_秒 格式保存
    private File mFileDirSave = new File("/sdcard/PCM");//DIR文件夹
    private File mFilePCM;//PCM文件
    private BufferedInputStream mInputStream;
    private DataOutputStream mOutputStream;//文件输出流，保持PCM到SD卡
    public PCMFileManager() {
        if (!mFileDirSave.exists()) {
            if (!mFileDirSave.mkdirs())
                throw new IllegalArgumentException("创建PCM文件夹失败");
        }
        String date = CommonUtils.getDateNow(mDatePattern);
        //创建PCM文件
        mFilePCM = new File(mFileDirSave,date);//以时间格式,小时_分钟_秒
        if (!mFilePCM.exists()) {
            try {
                boolean isSuccess = mFilePCM.createNewFile();
                if (!isSuccess)
                    throw new IllegalArgumentException("创建PCM文件失败");
            } catch (IOException e) {
                e.printStackTrace();
                throw new IllegalArgumentException("创建PCM文件失败");
            }
        }
        try {
            mInputStream = new BufferedInputStream(new FileInputStream(mFilePCM));
            // Opening a FileOutputStream truncates the file, so an existing file with the same
            // second's name is overwritten.
            mOutputStream = new DataOutputStream(new FileOutputStream(mFilePCM));//创建输出流
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("PCM文件未找到");
        }
    }

    /**
     * 保存录制音频到文件
     * @param buffer 数据缓冲
     * @throws IOException
     */
    public void savePcm(short[] buffer) throws IOException {
        mNumberTotal += buffer.length;//实时更新采样数

        //检测长度
        int diff = mNumberTotal - NUMBER_TO_SAVE;//检测是否超出设定大小
        // Worked case: a total of 27000 before and a buffer of 2000 give 29000, diff 1000 and keep
        // 1000. The first 1000 samples finish the current file, the other 1000 start the new one,
        // and the counter becomes 1000.
        if (diff > 0) {
            int keep = buffer.length - diff;
            for (int i = 0; i < keep; i++)
                mOutputStream.writeShort(buffer[i]);//写入未超出部分的数据
            mOutputStream.flush();//刷新输出流
            mFilePCM = new File(mFileDirSave,CommonUtils.getDateNow(mDatePattern));
            // createNewFile returns false when a file for this second already exists, which ends
            // in the exception below instead of a rollover.
            boolean isSuccess = mFilePCM.createNewFile();
            if (isSuccess) {
                mOutputStream.close();
                mInputStream.close();
                //创建当前时间未名字的文件，并创建输出流
                mOutputStream = new DataOutputStream(new FileOutputStream(mFilePCM));
                //创建输入流
                mInputStream = new BufferedInputStream(new FileInputStream(mFilePCM));
            } else {
                throw new IllegalArgumentException("文件创建失败,savePcm");
            }
            for (int i = Math.max(keep, 0); i < buffer.length; i++)
                mOutputStream.writeShort(buffer[i]);
            mOutputStream.flush();
            // The count restarts with the samples written to the new file.
            mNumberTotal = diff;//重置计数器
        } else {
            // writeShort stores each sample high byte first.
            for (short b : buffer)
                mOutputStream.writeShort(b);//写入保存数据
            mOutputStream.flush();//刷新输出流
        }
    }



}
