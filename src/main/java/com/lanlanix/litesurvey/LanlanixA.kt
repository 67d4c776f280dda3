/*
 * Declares native entry points in the litesurvey library, which is loaded once when the object is
 * first used.
 */
package com.lanlanix.litesurvey

import com.lanlanix.litesurvey.listener.DeviceListener

object LanlanixA {

    init {
        System.loadLibrary("litesurvey")
    }

    external fun setDL(listener: DeviceListener)

    external fun setNE(nmeaStr: String, enable: Boolean)

    external fun setLS(isOpen: Boolean)

    external fun setIR(rate: Int)

    external fun setD(byteArray: ByteArray)

    external fun setRL()

    external fun setC(byteArray: ByteArray)

    external fun setRW(rtcmMessageNumber: Int, enable: Boolean)

    /**
     * Overloads the no-argument setRL, taking bytes and returning a nullable DoubleArray.
     */
    external fun setRL(data: ByteArray) : DoubleArray?

    external fun setFD(byteArray: ByteArray): ByteArray?

    external fun setR(rate: Int, boo: Boolean)

    external fun setUD(path: String, extCode: String): Array<ByteArray>

    external fun setFW()
}
