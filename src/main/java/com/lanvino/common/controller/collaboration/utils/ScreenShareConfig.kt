package com.lanvino.common.controller.collaboration.utils

/** The conference's screen share: whether it is on, where to watch it, and who presents. */
data class ScreenShareConfig(var isActive: Boolean, var url: String, var isPreview: Boolean, var presenterHandle: Int) {

    constructor(other: ScreenShareConfig) : this(other.isActive, other.url, other.isPreview, other.presenterHandle)

    fun updateValues(isActive: Boolean, url: String, isPreview: Boolean, presenterHandle: Int) {
        this.isActive = isActive
        this.url = url
        this.isPreview = isPreview
        this.presenterHandle = presenterHandle
    }
}
