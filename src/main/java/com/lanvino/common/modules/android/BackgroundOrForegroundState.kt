/*
 * The two states BackgroundOrForegroundObservable reports, from getCurrentState and on changes.
 */
package com.lanvino.common.modules.android

enum class BackgroundOrForegroundState {
    Background,
    Foreground
}
