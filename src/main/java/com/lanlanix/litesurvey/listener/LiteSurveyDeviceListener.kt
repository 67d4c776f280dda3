/*
 * Callbacks SurveyDevice raises to the app for connection changes, device info and NMEA, each
 * naming the device.
 */
package com.lanlanix.litesurvey.listener

import com.lanlanix.litesurvey.SurveyDevice

interface LiteSurveyDeviceListener {
    fun onConnectionChanged(device: SurveyDevice, connected: Boolean)

    fun onDeviceInfo(device: SurveyDevice, deviceInfo: String)

    fun onNmea(device: SurveyDevice, nmea: String)
}
