package com.lanvino.common.controller.video

/** The video state of one call that has video. */
class VideoData {
    /** True while the local camera's video is being sent. */
    @Volatile
    var sendLocalVideo = false
}
