package com.lanvino.common.controller.phone

/** Where the far end of a call is heard. */
enum class EPhoneAudioOutput {
    Earpiece,
    Speaker
}
