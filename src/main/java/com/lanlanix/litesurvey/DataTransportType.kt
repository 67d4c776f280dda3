/*
 * Lists the transports a survey device can use; only Bluetooth Classic exists.
 */
package com.lanlanix.litesurvey

enum class DataTransportType {
    BluetoothClassicTransport
}
