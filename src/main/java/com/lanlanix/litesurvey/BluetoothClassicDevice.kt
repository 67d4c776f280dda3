/*
 * Opens an RFCOMM socket to the wrapped device on an IO coroutine and then starts three child
 * coroutines. One writes queued outgoing packets, one passes queued incoming packets to
 * handleData, and one polls requestDeviceInfo until deviceInfo is set. The parent coroutine keeps
 * reading the socket and passes each chunk to onBytesReceived. Any exception in connecting or
 * reading clears connected and calls disconnect, which closes and clears the shared socket.
 */
package com.lanlanix.litesurvey

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import com.lanlanix.litesurvey.listener.LiteSurveyDeviceListener
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class BluetoothClassicDevice(bluetoothDevice: BluetoothDevice) : SurveyDevice() {

    @SuppressLint("MissingPermission")
    override val displayName: String = bluetoothDevice.name ?: bluetoothDevice.address
    override val dataTransportType = DataTransportType.BluetoothClassicTransport
    val device = bluetoothDevice

    private var socket: BluetoothSocket? = null

    /**
     * Equality and hashCode both depend only on the wrapped BluetoothDevice, so two wrappers of
     * one device count as duplicates in sets and maps.
     */
    override fun equals(other: Any?): Boolean {
        if (other is BluetoothClassicDevice) {
            return device == other.device
        }
        return false
    }

    override fun hashCode(): Int {
        return device.hashCode()
    }

    @SuppressLint("MissingPermission")
    override fun connect(context: Context, listener: LiteSurveyDeviceListener) {
        super.connect(context, listener)
        // The superclass connect has already run when a repeat call returns here because a job
        // exists.
        if (connectJob != null) {
            return
        }
        connectJob = CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
            try {
                val socket =
                    device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
                // The socket is stored before the blocking connect, so disconnect can close it
                // while connect or read is still in progress.
                this@BluetoothClassicDevice.socket = socket
                socket.connect()

                // With capacity 1, senders suspend while one packet is waiting, and the 200 ms
                // delay after each item keeps packets at least 200 ms apart.
                val writeChannel = Channel<ByteArray>(1)
                launch(Dispatchers.IO) {
                    for (bytes in writeChannel) {
                        ensureActive()
                        // an empty packet makes the writer pause instead of sending
                        if (bytes.isEmpty()) {
                            pause(200)
                        } else {
                            writeBytes(socket, bytes)
                        }
                        delay(200)
                    }
                }
                this@BluetoothClassicDevice.writeChannel = writeChannel

                // Holds up to 5 packets for handleData before senders suspend.
                val readChannel = Channel<ByteArray>(5)
                launch {
                    for (bytes in readChannel) {
                        ensureActive()
                        handleData(bytes)
                    }
                }
                this@BluetoothClassicDevice.readChannel = readChannel

                connected = true

                // The first request goes out after one second, and the loop stops once deviceInfo
                // is non-null or the connect job ends.
                launch {
                    while (deviceInfo == null) {
                        delay(1000)
                        requestDeviceInfo()
                    }
                }

                val buffer = ByteArray(1024)
                while (true) {
                    ensureActive()
                    val length = socket.inputStream.read(buffer)
                    if (length > 0) {
                        // copyOf trims the chunk to the bytes actually read, so the shared buffer
                        // can be reused on the next read.
                        val bytes = buffer.copyOf(length)
                        onBytesReceived(bytes)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                connected = false
                disconnect()
            }
        }
    }

    override fun disconnect() {
        super.disconnect()
        socket?.close()
        socket = null
    }

    /**
     * Writes on the caller's thread, bypassing writeChannel, and does nothing while socket is
     * null.
     */
    override fun send(data: ByteArray) {
        socket?.let { writeBytes(it, data) }
    }

    /**
     * A failed write or flush disconnects the device.
     */
    fun writeBytes(socket: BluetoothSocket, bytes: ByteArray) {
        try {
            socket.outputStream.write(bytes)
            socket.outputStream.flush()
        } catch (e: Exception) {
            e.printStackTrace()
            disconnect()
        }
    }
}
