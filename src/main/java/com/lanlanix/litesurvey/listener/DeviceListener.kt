/*
 * Callbacks SurveyDevice implements for bytes to write, device info and NMEA sentences.
 */
package com.lanlanix.litesurvey.listener

interface DeviceListener {
    fun onWrite(bytes: ByteArray)

    fun onDeviceInfo(deviceInfo: String)

    fun onNmea(nmea: String)
}
