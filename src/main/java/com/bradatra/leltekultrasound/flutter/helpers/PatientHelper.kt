/*
 * Builds file locations and stores per-image records for the patient currently selected through
 * CurrentPatientInfo. Both methods construct a PatientInfo with a context before calling the
 * static getPatientInfo lookup, then work on the record it returns. getVideoPath only derives an
 * .mp4 path under filesDir/video and creates that folder, not the file. updatePatient adds a new
 * image and a full set of accompanying fields to the record, then passes it to updatePatientInfo.
 */
package com.bradatra.leltekultrasound.flutter.helpers

import android.content.Context
import com.bradatra.leltekultrasound.R
import com.bradatra.leltekultrasound.helper.PrefrenceData
import com.bradatra.leltekultrasound.helper.Utils
import com.bradatra.leltekultrasound.model.CurrentPatientInfo
import com.bradatra.leltekultrasound.model.PatientInfo
import com.bradatra.leltekultrasound.model.PatientModel
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object PatientHelper {
    /**
     * 獲取視頻紀錄存放路徑
     *
     * 文件名由病歷號、姓名與時間戳組成，存於 filesDir/video 下
     *
     * @param c 文脈
     * @return 視頻紀錄存放路徑
     */
    fun getVideoPath(c: Context): String {
        // The instance is not kept; it is created ahead of the static getPatientInfo call, which
        // follows it in both methods.
        PatientInfo(c.applicationContext)
        val patientInfo = PatientInfo.getPatientInfo(
            CurrentPatientInfo.getPatientId()
        )

        val f1 = File(c.filesDir, "video")
        // mkdir creates only this one level below filesDir, and its result is not checked.
        if (!f1.exists()) f1.mkdir()

        // The name parts are joined with underscores in the order last, first, middle, and false
        // is passed to each getter as it stands.
        val fullName = patientInfo.get_lastName(false) + "_" +
                patientInfo.get_firstName(false) + "_" +
                patientInfo.get_middleName(false)

        // Falls back to the full_name string resource when the joined name is one character long
        // or shorter.
        val emptyName =
            if (fullName.length > 1) fullName
            else c.getString(R.string.full_name)
        val time = Calendar.getInstance()
            .time
        val timeStr =
            SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH)
                .format(time)

        // Example: MRN 123 and names Lee, Ann and an empty middle name give 123_Lee_Ann__ followed
        // by the time in yyyyMMdd_HHmmss form.
        val patientVideoName = "${patientInfo.get_MRN(false)}_${emptyName}_$timeStr"
        // Spaces from the MRN, the names or the resource fallback all become underscores.
        val patientVideo = patientVideoName.replace(" ", "_")

        val videoPath = "${f1.path}/${patientVideo}.mp4"
        return videoPath
    }

    /**
     * 更新病患數據
     *
     * @param c          文脈
     * @param filePath   文件路徑
     */
    fun updatePatient(c: Context, filePath: String) {
        PatientInfo(c)

        val patientID = CurrentPatientInfo.getPatientId()
        val patientInfo = PatientInfo.getPatientInfo(patientID)

        // filePath goes through PrefrenceData: it is saved first, and the record receives whatever
        // newImage returns afterwards.
        PrefrenceData.getInstance().saveImage(filePath)
        val imageStr = PrefrenceData.getInstance().newImage

        patientInfo.addImage(imageStr) //存儲圖像
        // The current time in milliseconds is passed to Utils before newTime and newDate are read
        // below.
        Utils.saveImageTimeDate(System.currentTimeMillis()) //緩存最后時間

        val importtime = PrefrenceData.getInstance().newTime
        val importdate = PrefrenceData.getInstance().newDate
        patientInfo.addImageTime(importtime)
        patientInfo.addImageDate(importdate)

        // From here each field follows one pattern: a value is saved through Utils or
        // PrefrenceData, usually the placeholder N, then read back through the matching getter and
        // added to the record. This call saves seven values, and the seven report fields from
        // measure to MVertical are read next.
        Utils.saveReportData("N", "N", "N", "N", "N", "N", "N")
        val m_Measure = PrefrenceData.getInstance().newMeasureData
        patientInfo.addMeasureData(m_Measure)

        val m_Ellipse = PrefrenceData.getInstance().newEllipseData
        patientInfo.addEllipseData(m_Ellipse)

        val m_Polygon = PrefrenceData.getInstance().newPolygonData
        patientInfo.addPolygonData(m_Polygon)

        val m_BladdLeft = PrefrenceData.getInstance().newBladderLeftData
        patientInfo.addBladderLeftData(m_BladdLeft)

        val m_BladdRight = PrefrenceData.getInstance().newBladderRightData
        patientInfo.addBladderRightData(m_BladdRight)

        val m_BladdVol = PrefrenceData.getInstance().newBladderVolumeData
        patientInfo.addBladderVolumeData(m_BladdVol)

        val m_MVerticalData = PrefrenceData.getInstance().newMVerticalMeasureData
        patientInfo.addMVerticalMeasureData(m_MVerticalData)

        // Pixel spacing is reset to 0_0 rather than N, and rows and columns share a single save
        // call.
        Utils.savePixelSpacing("0_0")
        val m_PixelSpacing = PrefrenceData.getInstance().newPixelSpacing
        patientInfo.addPixelSpacing(m_PixelSpacing)

        Utils.saveRowAndColumn("N", "N")
        val m_RowsNum = PrefrenceData.getInstance().newRowsNum
        val m_ColumnsNum = PrefrenceData.getInstance().newColumnsNum
        patientInfo.addRowsNum(m_RowsNum)
        patientInfo.addColumnsNum(m_ColumnsNum)

        Utils.saveSSID("N")
        Utils.saveFrameTime("N")
        val m_SSID = PrefrenceData.getInstance().newSSID
        val m_FrameTime = PrefrenceData.getInstance().newFrameTime
        patientInfo.addSSID(m_SSID)
        patientInfo.addFrameTime(m_FrameTime)

        Utils.saveSeries("N")
        val m_Series = PrefrenceData.getInstance().newSeries
        patientInfo.addSeries(m_Series)

        PrefrenceData.getInstance().savePWInfo("N")
        val m_PWInfo = PrefrenceData.getInstance().newPWInfo
        patientInfo.addPWInfo(m_PWInfo)

        PrefrenceData.getInstance().saveReviewReEditImage("N")
        val m_ReviewReEditImage = PrefrenceData.getInstance().newReviewReEditImage
        patientInfo.addReviewReEditImage(m_ReviewReEditImage)

        PrefrenceData.getInstance().saveReviewReEditInfo("N")
        val m_ReviewReEditInfo = PrefrenceData.getInstance().newReviewReEditInfo
        patientInfo.addReviewReEditInfo(m_ReviewReEditInfo)

        // Called last, once every field has been added, under the ID that was read at the start.
        PatientInfo.updatePatientInfo(patientID, patientInfo)
    }
}
