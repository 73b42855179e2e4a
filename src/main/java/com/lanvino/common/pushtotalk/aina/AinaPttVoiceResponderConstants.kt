package com.lanvino.common.pushtotalk.aina

import java.util.UUID

/**
 * How the accessory shows itself over Bluetooth LE. The tree does not hold the device's own
 * values; these are placeholders, which the tests' accessory (Robolectric's Bluetooth shadows) serves.
 */
object AinaPttVoiceResponderConstants {
    /** Part of the name the accessory advertises, matched ignoring case. */
    const val AINA_HEADSET_NAME = "AINA"

    object LE {
        /** Notifies one byte: a bitmask of the held buttons' leCodes. */
        val BUTTONS_CHARACTERISTIC_UUID: UUID = UUID.fromString("086569cc-165e-4362-92b0-1e7e3d68cfe8")

        /** Takes one byte: the LED colour's code. */
        val LEDS_CHARACTERISTIC_UUID: UUID = UUID.fromString("7fb40503-656a-48c7-a1eb-b33908f55963")
    }
}
