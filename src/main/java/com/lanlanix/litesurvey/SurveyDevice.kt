/*
 * Provides the base for survey devices: it links a byte transport to LanlanixA and to an app's
 * LiteSurveyDeviceListener. connect stores the listener and passes the device itself to
 * LanlanixA.setDL. handleData hands bytes to LanlanixA. LanlanixA answers through onWrite, which
 * queues bytes on writeChannel, and through onDeviceInfo and onNmea, which go on to the listener.
 * Before connect, the listener is null, so callbacks reach no one.
 */
package com.lanlanix.litesurvey

import android.content.Context
import com.lanlanix.litesurvey.listener.DeviceListener
import com.lanlanix.litesurvey.listener.LiteSurveyDeviceListener
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.delay

abstract class SurveyDevice : DeviceListener {

    abstract val displayName: String
    abstract val dataTransportType: DataTransportType

    var connectJob: Job? = null
    var writeChannel: Channel<ByteArray>? = null
    var readChannel: Channel<ByteArray>? = null
    var deviceInfo: String? = null
    private var listener: LiteSurveyDeviceListener? = null

    /**
     * The setter notifies only when the value really changes, so setting false twice reports one
     * event.
     */
    var connected = false
        set(value) {
            if (field != value) {
                field = value
                listener?.onConnectionChanged(this, value)
            }
        }

    open fun connect(context: Context, listener: LiteSurveyDeviceListener) {
        this.listener = listener
        LanlanixA.setDL(this)
    }

    fun requestDeviceInfo() = LanlanixA.setFW()

    /**
     * Returns null without sending when readChannel is null, and throws if the channel is already
     * closed.
     */
    suspend fun onBytesReceived(bytes: ByteArray) = readChannel?.send(bytes)

    fun handleData(bytes: ByteArray) = LanlanixA.setD(bytes)

    suspend fun pause(ms: Long) = delay(ms)

    /**
     * Cancels the job, closes both channels, then clears connected, which reports false once; a
     * second call reports nothing.
     */
    open fun disconnect() {
        connectJob?.cancel()
        connectJob = null
        writeChannel?.close()
        readChannel?.close()
        connected = false
    }

    abstract fun send(data: ByteArray)

    override fun onWrite(bytes: ByteArray) {
        // Blocks the calling thread while the channel is full; the result is ignored, so bytes are
        // dropped if the channel is null or closed.
        writeChannel?.trySendBlocking(bytes)
    }

    override fun onDeviceInfo(deviceInfo: String) {
        this.deviceInfo = deviceInfo
        listener?.onDeviceInfo(this, deviceInfo)
    }

    override fun onNmea(nmea: String) {
        listener?.onNmea(this, nmea)
    }
}
