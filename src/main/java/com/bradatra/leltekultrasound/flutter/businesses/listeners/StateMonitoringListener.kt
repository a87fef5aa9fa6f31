/*
 * Watchdog run on a worker thread that wakes about once a second and fires a Flutter event when
 * the counter bumped by notifyStateCount stops changing. startMonitoring stops any earlier loop,
 * re-arms the flags and then starts the thread. The lock object serves both as the one-second
 * sleep and as the wake-up signal for quitMonitoring.
 */
package com.bradatra.leltekultrasound.flutter.businesses.listeners

import android.bluetooth.BluetoothGatt
import com.symetec.us.dtos.UsRespondedArgsDto
import com.bradatra.leltekultrasound.flutter.helpers.AppHelper
import com.bradatra.leltekultrasound.flutter.helpers.CoroutineDispatcherHelper

// Reports a lost probe when no progress notification arrives for 15 polling rounds.
class StateMonitoringListener: Runnable {
    @Volatile private var connState = BluetoothGatt.STATE_DISCONNECTED
    private var previousConnState = BluetoothGatt.STATE_DISCONNECTED
    private var stateCount = 0

    @Volatile private var monitoringState = false
    /**
     * Bumped by each quitMonitoring; a loop whose captured value differs exits, so an old thread
     * stops even after a restart sets monitoringState true again.
     */
    @Volatile private var generation = 0
    private val lock = Object()

    private fun resetState() {
        connState = BluetoothGatt.STATE_DISCONNECTED
        previousConnState = BluetoothGatt.STATE_DISCONNECTED
        stateCount = 0
        monitoringState = true
    }

    fun startMonitoring() {
        quitMonitoring()
        synchronized(lock) {
            // waiting
            lock.wait(50)
        }
        // Sets monitoringState true before the new thread starts; otherwise run() would exit on
        // its first check.
        resetState()

        CoroutineDispatcherHelper.runOnThread(this)
    }

    fun notifyStateCount() {
        // connState acts as a heartbeat counter here; any change is all run() looks for.
        connState++
    }

    fun quitMonitoring() {
        synchronized(lock) {
            monitoringState = false
            generation++
            lock.notifyAll()
        }
    }

    override fun run() {
        val myGeneration = generation
        while (monitoringState && myGeneration == generation) {
            if (previousConnState != connState) {
                previousConnState = connState
                stateCount = 0
            } else {
                // Example: once a change is seen, 15 further unchanged rounds of about one second
                // each, roughly 15 s, trigger the report.
                stateCount++
                if (stateCount >= 15) {
                    // disconnected here.
                    AppHelper.callFlutter(UsRespondedArgsDto(100001L, 2, "", false))

                    return
                }
            }

            synchronized(lock) {
                // waiting
                if (monitoringState && myGeneration == generation) {
                    // quitMonitoring's notifyAll wakes this wait early, so the loop exits without
                    // sleeping out the second.
                    lock.wait(1000)
                }
            }
        }
    }
}
