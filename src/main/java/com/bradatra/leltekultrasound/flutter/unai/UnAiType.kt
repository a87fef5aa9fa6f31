/*
 * Maps each AI model kind to its numeric code, string name, result kind, class labels and file
 * name. Each property switches on the constant, and the companion lookups search the entries one
 * by one, falling back to UNKNOWN when nothing matches.
 */
package com.bradatra.leltekultrasound.flutter.unai

/**
 * AI 類型枚舉
 */
enum class UnAiType(val rawValue: Int) {
    UNKNOWN(0),
    SKIN_SEG(3),
    BELLY_FAT(4),
    THYROID(5),
    CAROTID_ARTERY(7),
    /**
     * Codes are not in declaration order (GALACTOPHORE is 6, after 7), and codes 1 and 2 match no
     * constant, so fromRawValue(1) returns UNKNOWN.
     */
    GALACTOPHORE(6);
    
    /**
     * fromName matches on this value; UNKNOWN yields "unknown".
     */
    val nameStr: String
        get() = when (this) {
            SKIN_SEG -> "skinSeg"
            BELLY_FAT -> "bellyFat"
            THYROID -> "thyroid"
            CAROTID_ARTERY -> "carotidArtery"
            GALACTOPHORE -> "galactophore"
            else -> "unknown"
        }
    
    val type: ResultAiType
        get() = when (this) {
            SKIN_SEG, BELLY_FAT -> ResultAiType.MASK
            THYROID, CAROTID_ARTERY, GALACTOPHORE -> ResultAiType.DETECTION
            else -> ResultAiType.UNKNOWN_TYPE
        }
    
    /**
     * Turns a class index into a label, e.g. CAROTID_ARTERY with cls 1 gives "Plaque"; any other
     * index or type gives "Object".
     */
    fun getClassName(cls: Int): String = when (this) {
        THYROID -> when (cls) {
            0 -> "Background"
            1 -> "Nodule"
            else -> "Object"
        }
        CAROTID_ARTERY -> when (cls) {
            0 -> "Artery"
            1 -> "Plaque"
            else -> "Object"
        }
        GALACTOPHORE -> when (cls) {
            0 -> "Background"
            1 -> "Nodule"
            else -> "Object"
        }
        else -> "Object"
    }
    
    /**
     * UNKNOWN gets an empty string.
     */
    val fileName: String
        get() = when (this) {
            SKIN_SEG -> "UnSkinSeg"
            BELLY_FAT -> "UnBellyFat"
            THYROID -> "UnThyroidDet"
            CAROTID_ARTERY -> "UnCAPlaqueDet"
            GALACTOPHORE -> "UnGalactophoreDet"
            else -> ""
        }
    
    companion object {
        fun fromName(name: String): UnAiType {
            return entries.find { it.nameStr == name } ?: UNKNOWN
        }
        
        fun fromRawValue(rawValue: Int): UnAiType {
            return entries.find { it.rawValue == rawValue } ?: UNKNOWN
        }
    }
}
