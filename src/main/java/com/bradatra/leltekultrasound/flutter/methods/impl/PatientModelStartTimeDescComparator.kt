/*
 * Orders patient models by start time, newest first.
 */
package com.bradatra.leltekultrasound.flutter.methods.impl

import com.bradatra.leltekultrasound.model.PatientModel

import java.util.Comparator

import kotlin.comparisons.compareValues

//此比較器用於比較病人資訊表
class PatientModelStartTimeDescComparator<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        // The arguments are swapped so the order is descending; the casts throw for elements that
        // are not PatientModel.
        return compareValues((p1 as PatientModel)._startTime, (p0 as PatientModel)._startTime)
    }
}
