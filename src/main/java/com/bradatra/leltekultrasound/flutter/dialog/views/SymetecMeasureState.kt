/*
 * Holds the Compose state behind a measurement panel. The state keeps a list of MeasureInfo
 * entries, each pairing an item-id set from generateItems with a preset name, and selectedIndex
 * chooses which entry visibleItems returns. updateVisibleItems appends an entry rather than
 * replacing one, so reset is needed before reusing the object for another type; otherwise index 0
 * still points at the first entry. The chained setters flip observable flags for selected measures
 * and tabs, and each returns the same instance.
 */
package com.bradatra.leltekultrasound.flutter.dialog.views

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

class SymetecMeasureState() {
    var callback: ((idx: Int) -> Unit)? = null
    var showing: Boolean = false
    var selectedIndex = mutableIntStateOf(0)

    /**
     * Entries are only appended by updateVisibleItems and only removed, all at once, by reset.
     */
    private val _measureInfoItems = mutableListOf<MeasureInfo>()

    val fatMeasureSelected: MutableState<Boolean> = mutableStateOf(false)
    val fatMeasureLSelected: MutableState<Boolean> = mutableStateOf(false)
    val fatMeasureRSelected: MutableState<Boolean> = mutableStateOf(false)

    val imtMeasureSelected: MutableState<Boolean> = mutableStateOf(false)

    val bladderMeasureSelected: MutableState<Boolean> = mutableStateOf(false)

    val efMeasureSelected: MutableState<Boolean> = mutableStateOf(false)

    val ivcMeasureSelected: MutableState<Boolean> = mutableStateOf(false)
    val ivcVentilatedSelected: MutableState<Boolean> = mutableStateOf(false)

    val isBladder: MutableState<Boolean> = mutableStateOf(false)
    val isGeneralTabSelected: MutableState<Boolean> = mutableStateOf(true)

    val presetName: MutableState<String> = mutableStateOf("")
    val showFreezeBtn: MutableState<Boolean> = mutableStateOf(false)
    val title: MutableState<String> = mutableStateOf("")

    /**
     * Each secondary constructor appends exactly one entry for the given type; the forms without a
     * preset name use "".
     */
    constructor(_title: String, _type: Int, _presetName: String) : this() {
        title.value = _title
        updateVisibleItems(_type, _presetName)
    }

    constructor(_title: String, _type: Int) : this() {
        title.value = _title
        updateVisibleItems(_type, "")
    }

    constructor(_type: Int) : this() {
        updateVisibleItems(_type, "")
    }

    val visibleItems: Set<Int>
        get() {
            // An empty list is filled on first read with type 2's items, which also sets
            // selectedIndex to 0, so the lookup below has an entry to read.
            if (_measureInfoItems.isEmpty()) {
                updateVisibleItems(2)
            }
            return _measureInfoItems[selectedIndex.intValue].items
        }

    val measureInfoItems: List<MeasureInfo>
        get() = _measureInfoItems

    fun reset() {
        selectedIndex.intValue = 0
        _measureInfoItems.clear()
        showing = false
    }

    /**
     * Only rewinds the selection; the entries and the showing flag are left unchanged.
     */
    fun show() {
        selectedIndex.intValue = 0
    }

    fun isNoTitle(): Boolean {
        // True only for a single entry with an empty preset name, which is what the constructors
        // without a preset and the empty-list fallback in visibleItems produce.
        return (_measureInfoItems.size == 1) && (_measureInfoItems[0].name.isEmpty())
    }

    // Maps a measure type to the ids of the panel items it shows.
    fun generateItems(type: Int): Set<Int> {
        // Unknown types, including 0 and negatives, give an empty set, so the panel shows no
        // items. Types 21 and 22 are type 2's set plus 16 or 17 respectively.
        return when (type) {
            1 -> setOf(6, 7)
            2 -> setOf(1, 2, 3, 5, 4, 56, 15, 13)
            3 -> setOf(1, 3, 8, 9, 10, 11, 33, 46)
            4 -> setOf(1, 2, 3, 43, 12, 26, 45)
            5 -> setOf(1, 16, 17)
            6 -> setOf(18, 19)
            7 -> setOf(1, 17)
            8 -> setOf(
                1, 20, 21, 22, 23, 34, 35, 36, 37,
                65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77
            )

            9 -> setOf(1, 24, 25, 78, 79)
            10 -> setOf(1, 27)
            11 -> setOf(1, 28, 29, 30, 31, 44, 45)
            12 -> setOf(1, 38)
            13 -> setOf(39)
            14 -> setOf(40)
            15 -> setOf(41)
            16 -> setOf(42)
            17 -> setOf(50, 51)
            18 -> setOf(52, 55)
            19 -> setOf(1, 57, 58, 59, 60, 61)
            20 -> setOf(1, 62, 63)
            21 -> setOf(1, 2, 3, 5, 4, 56, 15, 13, 16)
            22 -> setOf(1, 2, 3, 5, 4, 56, 15, 13, 17)
            23 -> setOf(1, 64)
            24 -> setOf(1, 80, 81)
            25 -> setOf(1, 82, 83)
            26 -> setOf(1, 84, 85)
            27 -> setOf(1, 86, 87)
            else -> emptySet()
        }
    }

    fun updateVisibleItems(
        type: Int,
        presetName: String = ""
    ) {
        updateVisibleItems(type, presetName, 0)
    }

    /**
     * Calling with type 3 and then type 5 leaves two entries. defaultIdx must be a valid index
     * into that list, or the next visibleItems read throws.
     */
    fun updateVisibleItems(
        type: Int,
        presetName: String = "",
        defaultIdx: Int = 0
    ) {
        val visibleItems = generateItems(type)

        val m = MeasureInfo(visibleItems, presetName)
        _measureInfoItems.add(m)
        selectedIndex.intValue = defaultIdx
    }

    fun setTitle(t: CharSequence): SymetecMeasureState {
        title.value = t.toString()
        return this
    }

    fun setScreenSplitORBladderDistance(isBladder: Boolean): SymetecMeasureState {
        this.isBladder.value = isBladder
        return this
    }

    fun setTabBackground(isGeneral: Boolean): SymetecMeasureState {
        isGeneralTabSelected.value = isGeneral
        return this
    }

    fun setFatMeasureSelected(status: Boolean): SymetecMeasureState {
        fatMeasureSelected.value = status
        return this
    }

    fun setFatMeasureLSelected(status: Boolean): SymetecMeasureState {
        fatMeasureLSelected.value = status
        return this
    }

    fun setFatMeasureRSelected(status: Boolean): SymetecMeasureState {
        fatMeasureRSelected.value = status
        return this
    }

    fun setIMTMeasureSelected(status: Boolean): SymetecMeasureState {
        imtMeasureSelected.value = status
        return this
    }

    fun setBladderMeasureSelected(status: Boolean): SymetecMeasureState {
        bladderMeasureSelected.value = status
        return this
    }

    fun setEFMeasureSelected(status: Boolean): SymetecMeasureState {
        efMeasureSelected.value = status
        return this
    }

    fun setIVCMeasureSelected(status: Boolean, isVentilated: Boolean): SymetecMeasureState {
        ivcMeasureSelected.value = status
        // The ventilated flag is true only while the IVC measure is selected; passing status false
        // clears both flags.
        ivcVentilatedSelected.value = (status && isVentilated)
        return this
    }

}
