package com.lanvino.common.controller.video

import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sdkwrapper.CallManager
import com.lanvino.common.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * The video of the calls: a [VideoData] for each video call while it lasts. The calls API starts
 * and stops the local camera capture through [startCapture] and [stopCapture].
 */
class VideoController(callManager: CallManager) {
    private val TAG = "VideoController"
    private val mVideoData = ConcurrentHashMap<Int, VideoData>()

    private val mCallObserver = object : CallManager.IObserver {
        override fun onNewCall(call: CallData) {
            if (call.isVideo) mVideoData[call.callId] = VideoData()
        }

        override fun onCallStateChanged(call: CallData) {
        }

        override fun onCallEnded(call: CallData) {
            mVideoData.remove(call.callId)
        }
    }

    init {
        callManager.observable.attachWeakObserver(mCallObserver)
    }

    /** The video state of the call [callId], or null when it has no video. */
    fun getVideoData(callId: Int): VideoData? = mVideoData[callId]

    fun startCapture(callId: Int) {
        Log.d(TAG, "startCapture $callId")
        getVideoData(callId)?.sendLocalVideo = true
    }

    fun stopCapture(callId: Int) {
        Log.d(TAG, "stopCapture $callId")
        getVideoData(callId)?.sendLocalVideo = false
    }
}
