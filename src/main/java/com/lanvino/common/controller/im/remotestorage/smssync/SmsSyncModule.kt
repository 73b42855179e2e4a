package com.lanvino.common.controller.im.remotestorage.smssync

import android.content.Context
import com.counterpath.sdk.RemoteSyncConnection
import com.counterpath.sdk.android.SipPhoneAndroid
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.Log
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Connects one account to its remote message sync server (RemoteSyncServer, with UserName and
 * RemoteSyncPassword) through the engine. [getState] replays the connection's latest state.
 */
class SmsSyncModule(
    private val settings: ISettingsReader<ESetting>,
    private val accountData: AccountData,
    private val sipPhoneAndroid: SipPhoneAndroid,
    private val imData: ImData,
    context: Context
) {
    companion object {
        private const val TAG = "SmsSyncModule"
    }

    private val mState = BehaviorSubject.create<ERemoteSyncState>()
    @Volatile
    private var mConnection: RemoteSyncConnection? = null

    fun getState(): Observable<ERemoteSyncState> = mState.hide()

    @Synchronized
    fun connect() {
        mConnection?.disconnect()
        mState.onNext(ERemoteSyncState.Connecting)
        val connection = RemoteSyncConnection(sipPhoneAndroid, accountData.getStr(EAccountSetting.RemoteSyncServer),
                accountData.getStr(EAccountSetting.UserName), accountData.getStr(EAccountSetting.RemoteSyncPassword)) { connection, status ->
            Log.d(TAG, "Connection status: $status")
            if (connection === mConnection) {
                mState.onNext(ERemoteSyncState.valueOf(status.name))
            }
        }
        mConnection = connection
        connection.connect()
    }

    @Synchronized
    fun disconnect() {
        mConnection?.disconnect()
        mConnection = null
    }

    fun destroy() {
        disconnect()
        mState.onComplete()
    }
}
