package com.lanvino.common.sdkwrapper

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.util.Log

/** Plays the app's prompts and tones during calls, one at a time. */
class SoundManager(private val mContext: Context) {
    private val TAG = "SoundManager"
    private var mPlayer: MediaPlayer? = null

    /**
     * Plays [uri] on [streamType] (an AudioManager stream), or on the voice-call stream when the
     * call is heard on the earpiece, once or in a [loop]. A sound still playing is stopped first.
     */
    fun playSound(output: EPhoneAudioOutput, streamType: Int, uri: String, loop: Boolean) {
        stopSound()
        val stream = if (output == EPhoneAudioOutput.Earpiece) AudioManager.STREAM_VOICE_CALL else streamType
        try {
            mPlayer = MediaPlayer().apply {
                setAudioAttributes(AudioAttributes.Builder().setLegacyStreamType(stream).build())
                setDataSource(mContext, Uri.parse(uri))
                isLooping = loop
                setOnCompletionListener { stopSound() }
                prepare()
                start()
            }
        } catch (e: Exception) {
            Log.fail(TAG, "playSound $uri", e)
            stopSound()
        }
    }

    fun stopSound() {
        mPlayer?.release()
        mPlayer = null
    }
}
