/*
 * Tests BluetoothClassicDevice under Robolectric with a shadow RFCOMM socket and the test class as
 * listener. Each callback is put into a blocking queue as a string, so a test can wait for the
 * next event in order. Bytes the device writes are read back as lines from the shadow's output
 * sink. Input is injected through its input feeder.
 */
package com.lanlanix.litesurvey

import android.bluetooth.BluetoothAdapter
import com.lanlanix.litesurvey.listener.LiteSurveyDeviceListener
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothClassicDeviceTest : LiteSurveyDeviceListener {
    private val events = LinkedBlockingQueue<String>()
    private val remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
    private val device = BluetoothClassicDevice(remote)
    private val socket = remote.createRfcommSocketToServiceRecord(null)
    private val output = shadowOf(socket).outputStreamSink.bufferedReader()

    override fun onConnectionChanged(device: SurveyDevice, connected: Boolean) = events.put("$connected")

    override fun onDeviceInfo(device: SurveyDevice, deviceInfo: String) = events.put(deviceInfo)

    override fun onNmea(device: SurveyDevice, nmea: String) = events.put(nmea)

    /**
     * Returns null after five seconds, so a missing event fails the assertion instead of hanging.
     */
    private fun next() = events.poll(5, SECONDS)

    private fun connect() {
        device.connect(RuntimeEnvironment.getApplication(), this)
        assertEquals("true", next())
    }

    /**
     * Runs after every test; in disconnectClosesAllOnce this is the second disconnect.
     */
    @After
    fun tearDown() = device.disconnect()

    @Test(timeout = 20000)
    fun asksForDeviceInfoAndPassesNmea() {
        assertEquals("00:11:22:33:44:55", device.displayName)
        connect()
        // Connecting must first send the FW request to the socket.
        assertEquals("FW", output.readLine())
        shadowOf(socket).inputStreamFeeder.write("FW,R 1\r\n\$GPGGA,1\r\n".toByteArray())
        // The first event must be the device info "R 1" from the FW reply and the second the GGA
        // sentence; the third element checks that onDeviceInfo also stored the value.
        assertEquals(listOf("R 1", "\$GPGGA,1", "R 1"), listOf(next(), next(), device.deviceInfo))
    }

    @Test(timeout = 20000)
    fun settingsAndSendReachTheSocket() {
        connect()
        val start = System.nanoTime()
        device.send("abc\r\n".toByteArray())
        LanlanixA.setNE("GGA", true)
        LanlanixA.setC("C\r\n".toByteArray())
        LanlanixA.setRL()
        // Lines must arrive in call order, and setNE("GGA", true) is written as "NE,GGA,1".
        assertEquals(listOf("abc", "NE,GGA,1", "C", "RL"), List(4) { output.readLine() })
        // Checks that the four writes took at least 400 ms (400_000_000 ns) in all.
        assert(System.nanoTime() - start >= 400_000_000L)
    }

    @Test
    fun disconnectClosesAllOnce() {
        connect()
        device.disconnect()
        assertEquals("false", next())
        // The !! assumes connect created both channels.
        assert(device.connectJob == null && device.writeChannel!!.isClosedForSend && device.readChannel!!.isClosedForSend)
        // An empty one-second poll shows that no second connection event was reported.
        assert(!socket.isConnected && events.poll(1, SECONDS) == null)
    }
}
