package com.lanvino.common.controller.remotesync

/** The state of an account's connection to its remote message sync server. */
enum class ERemoteSyncState {
    Connecting,
    Connected,
    Disconnected,
    Failed,
}
