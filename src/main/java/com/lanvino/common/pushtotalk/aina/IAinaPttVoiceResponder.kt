package com.lanvino.common.pushtotalk.aina

/**
 * A push-to-talk accessory with buttons and an LED. [start] finds and connects to it and tells
 * the observer its state and the buttons held; [colorLed] sets its LED.
 */
interface IAinaPttVoiceResponder {
    interface IObserver {
        /** A readable state of the accessory or of Bluetooth. */
        fun stateChanged(state: String)

        /** The buttons held now; empty once all are released or the link is lost. */
        fun buttonsPressedChanged(buttons: Set<Button>)
    }

    /** The accessory's buttons; [leCode] is the button's bit in the BUTTONS notification. */
    enum class Button(val leCode: Byte) {
        Ptt(0x01),
        Function(0x02),
        Emergency(0x04),
    }

    /** The LED colours; [code] is the byte written to the LEDS characteristic. */
    enum class Led(val code: Byte) {
        Off(0x00),
        Red(0x01),
        Green(0x02),
        Yellow(0x03),
    }

    fun bluetoothPermissionGranted()

    fun locationPermissionGranted()

    fun start(observer: IObserver)

    fun stop()

    fun colorLed(color: Led)
}
