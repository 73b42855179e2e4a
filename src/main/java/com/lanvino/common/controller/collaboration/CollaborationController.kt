/*
 * Runs the app's side of joining and leaving a video-conference collaboration session through the
 * SDK. startCollaboration and establishConference create a temporary conference account and enable
 * it. When that account registers, a conference list query runs a stored pending action, which
 * subscribes to the conference, either directly or after a connection-info lookup. The
 * subscription creates a direct SIP account, and once its SIP channel registers the bridge is
 * dialled. Leaving runs the other way: hang up, unsubscribe (with a 1000 ms local fallback),
 * disable the account, then remove it when it reports unregistered, which may start a queued
 * conference. State lives in mutable fields read on the main thread, observers are told of each
 * change through fire* helpers, and onStackManagerInitialized must run before most methods because
 * they dereference the SDK wrappers with !!.
 */
package com.lanvino.common.controller.collaboration

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.util.SparseArray

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState
import com.lanvino.common.controller.collaboration.account.EAccountState
import com.lanvino.common.controller.collaboration.account.SimpleVccsAccount
import com.lanvino.common.controller.collaboration.rx.api.CollabAccountsSdkApi
import com.lanvino.common.controller.collaboration.rx.api.ISipVccsConferenceApi
import com.lanvino.common.controller.collaboration.rx.api.ReactiveCollabApi
import com.lanvino.common.controller.collaboration.rx.entities.LinkInfo
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabAccountException
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabConferenceFailure
import com.lanvino.common.controller.collaboration.rx.impl.CollabAccountsSdkApiImpl
import com.lanvino.common.controller.collaboration.rx.impl.ConferenceEntityManagerImpl
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.collaboration.rx.impl.ReactiveCollabApiImpl
import com.lanvino.common.controller.collaboration.rx.impl.SipVccsConferenceApiImpl
import com.lanvino.common.controller.collaboration.utils.CollabXmppChatInfo
import com.lanvino.common.controller.collaboration.utils.ScreenShareConfig
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType
import com.lanvino.common.controller.coordinatedevents.ICoordinatedEventAggregatorPublishSide
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.phone.callsapi.CallsApiExistenceNotifier
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver
import com.lanvino.common.controller.provisioning.core.Provisioning
import com.lanvino.common.controller.provisioning.core.ProvisioningError
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.observers.ECallStates
import com.lanvino.common.rx.Optional
import com.lanvino.common.rx.SchedulerProviderProduction
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.BriaError
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.Preconditions
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.Validator
import com.counterpath.sdk.SipAccountApi
import com.counterpath.sdk.SipVccsAccountApi
import com.counterpath.sdk.SipVccsConferenceApi
import com.counterpath.sdk.handler.SipVccsConferenceHandler
import com.counterpath.sdk.pb.VccsAccount
import com.counterpath.sdk.pb.VccsConference
import com.counterpath.sdk.pb.VccsConference.ConferenceDetails
import com.counterpath.sdk.pb.VccsConference.ParticipantStatus

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.util.ArrayList
import java.util.NoSuchElementException
import java.util.Random
import java.util.concurrent.TimeUnit

/**
 * Holds the single collaboration account and at most one monitored plus one scheduled conference
 * at a time. It reacts to SDK conference callbacks, calls-API events, account registration and
 * provisioning changes.
 */
class CollaborationController (
    private val mContext: Context,
    internal val mSettingsC: Settings,
    internal val mAccountsC: IAccounts,
    private val provisioning: Provisioning,
    private val mPhoneC: PhoneController,
    networkStateReceiver: NetworkStateReceiver,
    private val mCoordinatedEventAggregatorPublishSide: ICoordinatedEventAggregatorPublishSide
) {

    /**
     * The raw SDK conference API. The conference handler is registered on it per account id, and
     * QueryConferenceList, Unsubscribe and queryConferenceConfig go through it directly. It is
     * assigned only in onStackManagerInitialized, and isCollabAvailable reports false while it is
     * null.
     */
    private var mVccsConferenceApiOld: SipVccsConferenceApi? = null
    /**
     * Rx wrapper around the same SDK instance as mVccsConferenceApiOld. It is used for every
     * moderator command and for the subscribe and connection-info requests.
     */
    private var mVccsConferenceApiRx: ISipVccsConferenceApi? = null
    /**
     * Account-level SDK wrapper used to create, update, enable, disable and delete the conference
     * account and to parse join links. It is null until the stack is initialised.
     */
    private var mAccountsApi: CollabAccountsSdkApi? = null
    /**
     * Facade built from the two wrappers above and the entity manager. rx() and the host-link
     * fetch depend on it.
     */
    private var mRxApi: ReactiveCollabApi? = null
    /**
     * Builds conference objects, collaboration accounts, subscription requests and the direct SIP
     * account, and removes that SIP account again in removeAccount.
     */
    internal var mEntityManager: ConferenceEntityManagerImpl? = null

    /**
     * The one conference account. Null means no collaboration connection. It is assigned only
     * through setVccsAccount, so observers always learn when it appears or disappears, while its
     * id, state and direct-account fields are mutated in place.
     */
    private var mVccsAccount: SimpleVccsAccount? = null

    /**
     * Set when the calls API announces itself. leaveConference needs it to hang up the conference
     * call on a non-forced leave.
     */
    private var callsApiImpl: CallsApiImpl? = null

    /**
     * One subscription slot per kind of request. Each command disposes its previous slot before
     * storing the new one, so only the latest request's result is acted on, and destroy disposes
     * them all.
     */
    private var mAccountTrackerDisposable: Disposable? = null
    private var mXmppAccountInfoDisposable: Disposable? = null
    private var mConferenceConnectionInfoDisposable: Disposable? = null
    private var mUnsubscribeConferenceDisposable: Disposable? = null
    private var mSubscribeConferenceDisposable: Disposable? = null
    private var mKickParticipantDisposable: Disposable? = null
    private var mMuteParticipantDisposable: Disposable? = null
    private var mMuteOthersParticipantDisposable: Disposable? = null
    private var mChimeDisposable: Disposable? = null
    private var mLockConferenceDisposable: Disposable? = null
    private var mRecordingCallDisposable: Disposable? = null
    private var mSetVideoLayoutDisposable: Disposable? = null
    private var mSetVideoFloorDisposable: Disposable? = null
    private var mSetVideoResolutionDisposable: Disposable? = null
    private var mLockBridgeMuteDisposable: Disposable? = null
    private var mNetworkRecordingDisposable: Disposable? = null
    private var mScreenSharePresenterDisposable: Disposable? = null
    internal var mInitCollabChatDisposable: Disposable? = null
    private var callsApiDisposable: Disposable? = null
    private var mUrlDisposable: Disposable? = null

    /**
     * The conference being joined or joined. A non-null value with null details means the server
     * has not yet sent its details, and many checks below treat that as "no active conference".
     */
    var monitoredConference: SimpleVccsConference? = null
        private set

    /**
     * Keeps the conference that was just torn down in onPersistentAccountUnregistered, after
     * monitoredConference moves on to the scheduled one or to null.
     */
    var lastMonitoredConference: SimpleVccsConference? = null
        private set

    /**
     * A conference requested while another with details was still connected. It waits here until
     * the old account reports unregistered, then becomes monitoredConference.
     */
    private var mScheduledConference: SimpleVccsConference? = null

    /**
     * One-shot step run by the next conference list update that has usable details, then cleared.
     * startCollaboration, onPersistentAccountRegistered and leaveConference each store a different
     * step here, and a later store replaces an earlier one.
     */
    private var mPendingAction: Consumer<VccsConference.ConferenceDetails?>? = null
    /**
     * Recording command held back until a host is present. setLocalRecording runs it when
     * moderators appear.
     */
    private var mPendingActiveConference: Runnable? = null

    var conferenceChatInfo: CollabXmppChatInfo? = null
        internal set

    // True when #leaveConference() was called and conference unsubscribe is in progress
    private var mLeaveConferenceInProgress = false

    /**
     * True while an invite-URL request is in flight, so a second provisioning login cannot start
     * an overlapping request.
     */
    private var mLoadingCollabHostConferenceLink = false
    /**
     * Current screen-share state, or null when none is known. It is cleared on unsubscribe and
     * when the presenter is no longer in the participant list.
     */
    private var mScreenshareConfig: ScreenShareConfig? = null
    /**
     * Time of the last accepted start request, compared against DOUBLE_TAP_START_TIMEOUT. It
     * starts at 0, so the first request always passes.
     */
    private var mLastStartRequest: Long = 0
    /**
     * Exposed through shouldKeepCollabOverlayScreen. It is set when the user is kicked or the
     * conference is locked, and reset by a new start or when a non-conference call ends.
     */
    private var mKeepCollabOverlayScreen = false
    var isParticipantKicked = false
        private set
    /**
     * Origin label passed to the call methods when dialling the bridge. It is set on each accepted
     * start and cleared if the direct account fails to register.
     */
    private var sourcePath: String = ""

    private val mObservers = SyncObservableDelegate<ICollaborationObserver>()

    private val mNetworkStateReceiver: NetworkStateReceiver
    /**
     * Latest voice-activity event per participant handle. A new event for the same handle replaces
     * the old one, and destroy empties the whole map.
     */
    val voiceActivityChangeList = SparseArray<VccsConference.OnVoiceActivityChanged>()
    private val networkDisposable: Disposable

    /**
     * True from enableCollabAccount until the conference call shows up or the account is disabled.
     */
    var isCollabStatusConnecting = false
        private set

    /**
     * Replays the latest chat info, or missing, to each new subscriber. It is reset to missing
     * whenever the account unregisters.
     */
    internal val mCollabXmppChatInfoSubject: BehaviorSubject<Optional<CollabXmppChatInfo>> =
        BehaviorSubject.createDefault(Optional.missing())

    /**
     * Refreshes the host conference link each time provisioning reaches LoggedIn. It is attached
     * only in onStackManagerInitialized and only when the feature is enabled.
     */
    private val mProvisioningCtrlObserver = object : IProvisioningObserver {
        override fun onProvisioningStateChanged() {
            if (provisioning.loginState == EProvisioningState.LoggedIn) {
                Log.d(TAG, "onProvisioningStateChanged: login CollabHostConferenceLink: ${mSettingsC.getStr(ESetting.CollabHostConferenceLink)}")
                setCollabHostConferenceLink()
            }
        }

        override fun onProvisioningError(error: ProvisioningError) {}
    }

    private val mAccountsListener: IAccountsStateObserver = object : IAccountsStateObserver {

        override fun onStateChanged(account: Account, state: ERegistrationState) {
            // nothing to do here
        }

        // Only the SIP channel of the direct account created in subscribeToConference matters
        // here. Every other account or channel is ignored.
        override fun onChannelStateChanged(
            account: Account,
            channel: AbstractRegistrationManager.RegistrationChannelId,
            state: IRegistrationChannelState
        ) {
            if (mVccsAccount != null) {
                val directAccountId = mVccsAccount?.directAccountId
                if (directAccountId != null
                    && account.id == mVccsAccount?.directAccountId
                    && channel.channel == ERegistrationChannel.Sip
                ) {
                    Log.d(TAG, "onChannelStateChanged Collab: Direct account status changed: $state")
                    // Either registered state counts as ready, and the bridge is dialled through
                    // this account.
                    if (state == ESipRegistrationState.Registered || state == ESipRegistrationState.RegisteredOutboundOnly) {
                        dialConference(account)
                    } else if (account.state === ERegistrationState.RegistrationFailed) {
                        fireOnCollabConnectionFailed()
                        Log.e(TAG, "Direct account registration failed")
                        mVccsAccount!!.directAccountId = null
                        mVccsAccount!!.directNumber = ""
                        sourcePath = ""
                        mAccountsC.deleteAccount(account)
                        leaveConference()
                    }
                }
            }
        }
    }

    private val mCallsApiListener: ICallsApiListener = object : CallsApiAdapter() {
        override fun onNewCall(newCall: CallInfo, first: Boolean) {
            // The calls listener ignores everything unless collaboration is available, the call is
            // a VCCS call, and a conference with details is being monitored.
            if (!isCollabAvailable) {
                Log.d(TAG, "Not VCCS-capable, ignoring..")
                return
            }
            if (!newCall.isVccsCall) {
                return
            }
            if (mVccsAccount == null || monitoredConference?.details == null) {
                Log.w(TAG, "No conference active, cannot end subscription")
                return
            }
            // Once the conference call exists, the connecting phase is over and the chat account
            // info is fetched. Guest mode is used when the link grants guest access or the account
            // needs no login. The previous fetch is disposed first, so only the newest call's
            // result is handled.
            if (isConferenceCall(newCall.callId)) {
                isCollabStatusConnecting = false
                dispose(mXmppAccountInfoDisposable)
                val shouldUseGuestMode = monitoredConference!!.isGuestAccess || !mVccsAccount!!.isLoginRequired
                Log.d(TAG, "shouldUseGuestMode: $shouldUseGuestMode")
                mXmppAccountInfoDisposable = mVccsConferenceApiRx?.getXmppAccountInfo(
                    if (mVccsAccount == null) -1 else mVccsAccount!!.id,
                    monitoredConference!!.handle,
                    shouldUseGuestMode
                )?.subscribe(
                    NewCallHandler(this@CollaborationController, shouldUseGuestMode),
                    NewCallErrorHandler(this@CollaborationController)
                )
            }
        }

        override fun onCallEnded(endedCall: CallInfo, last: Boolean) {
            if (!isCollabAvailable) {
                Log.d(TAG, "Not VCCS-capable, ignoring..")
                return
            }
            // Any other call ending clears the overlay flag, so a later return to the conference
            // screen does not keep the kicked or locked overlay.
            if (!endedCall.isVccsCall) {
                mKeepCollabOverlayScreen = false
                return
            }
            if (mVccsAccount == null || monitoredConference?.details == null) {
                Log.w(TAG, "No conference active, cannot end subscription")
                return
            }
            val conferenceCall = conferenceCall
            Log.d(TAG, "onCallEnded: Conference call = $conferenceCall, endedCall = $endedCall")
            Log.d(TAG, "onCallEnded: VccsAccount State = ${mVccsAccount!!.state}")
            if (conferenceCall != null && endedCall.callId == conferenceCall.callId) {
                // With a registered account the normal unsubscribe path runs. The flag passed as
                // true skips the hang-up branch, because the call is already gone. Without
                // registration the server cannot be told, so the conference is torn down locally
                // through forceUnsubscribe.
                if (mVccsAccount!!.state === EAccountState.REGISTERED) {
                    setRecordingCall(false)
                    mLeaveConferenceInProgress = leaveConference(true)
                } else {
                    Log.d(TAG, "onCallEnded: vccs acc state is not registered,call force unsubscribe")
                    forceUnsubscribe(null)
                }
            }
        }
    }

    /**
     * SDK conference callbacks. Each returns 0, and all of them act on monitoredConference and
     * mVccsAccount.
     */
    private val mConferenceListener: SipVccsConferenceHandler = object : SipVccsConferenceHandler.SipVccsConferenceAdapter() {

        override fun onUnsubscribe(
            sipVccsConferenceApi: SipVccsConferenceApi,
            onUnsubscribe: VccsConference.OnUnsubscribe
        ): Int {
            // A server-confirmed unsubscribe and the 1000 ms fallback timer in leaveConference
            // both end in forceUnsubscribe, which does its work only for the first caller.
            return forceUnsubscribe(onUnsubscribe)
        }

        // Even a failed unsubscribe marks the conference unsubscribed and disables the account, so
        // the teardown still reaches onPersistentAccountUnregistered.
        override fun onUnsubscribeFailure(
            api: SipVccsConferenceApi,
            onUnsubscribeFailure: VccsConference.OnUnsubscribeFailure
        ): Int {
            // This only asserts the API exists.
            Preconditions.checkNotNull(mVccsConferenceApiOld, "Conference API is not available")
            Log.e(TAG, "Failed to unsubscribe from conference. Reason: ${onUnsubscribeFailure.unsubscribeFailureReason}")
            if (BriaGraph.clientConfig.isDebugMode) {
                fireOnCollabError(R.string.tCollab_Error_UnsubscriptionFailed)
            }
            if (mVccsAccount == null) {
                Log.w(TAG, "Unsubscribe failed from conference with no active account")
            } else {
                Log.d(TAG, "Unsubscribe failed from conference with account ${mVccsAccount!!.displayName}")
            }
            if (monitoredConference == null) {
                Log.w(TAG, "Conference is null in #onUnsubscribeFailure()")
                return 0
            }
            ParticipantManager.clear(true)
            mScreenshareConfig = null
            monitoredConference!!.isUnsubscribed = true
            val username: String? = if (mVccsAccount == null) "NULL" else mVccsAccount!!.username
            Log.d(TAG, "Disabling account, conference unsubscribe failed for $username")
            if (mVccsAccount != null) {
                disableCollabAccount()
            }
            return 0
        }

        override fun onConferenceListUpdated(
            api: SipVccsConferenceApi, listUpdated: VccsConference.OnConferenceListUpdated
        ): Int {
            val accountId = listUpdated.vccsAccountHandle
            val listChanges: List<VccsConference.ConferenceListChange?>? =
                listUpdated.conferenceListUpdatedEvent.conferenceListChange
            if (mVccsAccount == null) {
                Log.bug(TAG, "Account [$accountId] is null")
                Log.w(TAG, "Cannot find account with ID $accountId")
                fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateInvalid)
                return 0
            }
            // Updates for any other account id are dropped. Only one account is tracked at a time.
            if (mVccsAccount!!.id != accountId) {
                Log.d(TAG, "Ignoring conference list update for account $accountId")
                return 0
            }
            if (listChanges != null && !listChanges.isEmpty()) {
                // Null entries are skipped. With no monitored conference, or one not subscribed
                // yet (no handle), the first non-null change is taken. Otherwise the first change
                // is taken whose details id is the monitored handle. Changes without details are
                // skipped.
                val firstChange = listChanges.asSequence().firstOrNull { change: VccsConference.ConferenceListChange? ->
                    if (change == null) return@firstOrNull false
                    if (monitoredConference == null) return@firstOrNull true
                    val metDetails = change.conferenceDetails ?: return@firstOrNull false
                    monitoredConference!!.handle == -1L || monitoredConference!!.handle == metDetails.id
                }

                val conferenceDetails = firstChange?.conferenceDetails
                if (conferenceDetails == null) {
                    Log.e(TAG, "Conference details are not available from server")
                    fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateInvalid)
                    leaveConference()
                    return 0
                }
                // Server details overwrite the local copy. The handle becomes the details id,
                // which onParticipantListUpdated compares against. The chime counts as on only
                // when both entry and exit tones are on.
                if (monitoredConference != null) {
                    monitoredConference!!.details = conferenceDetails
                    monitoredConference!!.id = conferenceDetails.id
                    monitoredConference!!.handle = conferenceDetails.id
                    monitoredConference!!.bridgeSip = conferenceDetails.bridgeNumber
                    monitoredConference!!.videoLayout = conferenceDetails.currentVideoLayout
                    monitoredConference!!.videoResolution = conferenceDetails.videoResolution()
                    monitoredConference!!.isConferenceLock = conferenceDetails.participantLocked
                    monitoredConference!!.isChime = conferenceDetails.entryTone && conferenceDetails.exitTone
                    monitoredConference!!.isHost = conferenceDetails.socketModerator
                    monitoredConference!!.setIsModerated(conferenceDetails.hosted)

                    monitoredConference!!.isHostInConference = conferenceDetails.hostInConference
                    // Observers hear about network recording only when the value actually changes.
                    if (monitoredConference!!.isNetworkRecording != conferenceDetails.getisRecording()) {
                        monitoredConference!!.setIsNetworkRecording(conferenceDetails.getisRecording())
                        fireOnNetworkRecordingChanged(conferenceDetails.getisRecording())
                    }
                }

                // The pending action runs before the null-conference and unsubscribed checks, so
                // it still fires when no conference is monitored. An exception from it is rethrown
                // wrapped, and the action is cleared only after it returns normally.
                Log.d(TAG, "Executing pending action")
                if (mPendingAction != null) {
                    try {
                        mPendingAction!!.accept(conferenceDetails)
                        Log.d(TAG, "Pending action executed")
                    } catch (e: Exception) {
                        throw RuntimeException(e)
                    }
                    mPendingAction = null
                }
                if (monitoredConference == null) {
                    Log.d(TAG, "Conference is null in host scenario, skipping updates")
                    return 0
                }
                if (monitoredConference != null && monitoredConference!!.isUnsubscribed) {
                    Log.i(TAG, "Conference is already unsubscribed")
                    return 0
                }
                val matchingConference = if (monitoredConference != null) monitoredConference!!.details else null
                if (matchingConference == null) {
                    Log.w(TAG, "Matching conference not found")
                    fireOnCollabError(R.string.tCollab_Error_ConferenceChangesZero)
                    return 0
                }
                Log.d(TAG, "Conference match found")
                fireOnConferenceChanged(monitoredConference!!)
            } else {
                Log.w(TAG, "No conference changes from server")
                if (monitoredConference == null) {
                    fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateInvalid)
                    disableCollabAccount()
                    return 0
                }
                mVccsAccount!!.isLoginRequired = false
                Log.e(TAG, "onConferenceListUpdated: VccsAccount.getIsLoginRequired() = ${mVccsAccount!!.isLoginRequired}")
                getConferenceConnectionInfo(mVccsAccount!!, monitoredConference!!.subscriptionCode)
            }
            return 0
        }

        override fun onQueryConferenceListFailure(
            api: SipVccsConferenceApi, listFail: VccsConference.OnQueryConferenceListFailure
        ): Int {
            Log.e(TAG, "Failed to get conference list update. Reason: ${listFail.onQueryConferenceListFailureReason}")
            fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateFailed)
            return 0
        }

        override fun onParticipantListUpdated(
            api: SipVccsConferenceApi, listUpdated: VccsConference.OnParticipantListUpdated
        ): Int {
            Log.d(TAG, "Participant list updated! Changes: ${listUpdated.participantListUpdatedEvent.participantListChangeCount}")
            val vccsConferenceHandle = listUpdated.vccsConferenceHandle
            // Participant events for any handle other than the monitored one are reported as
            // errors and not applied.
            if (monitoredConference == null || vccsConferenceHandle != monitoredConference!!.handle) {
                Log.w(TAG, "Participant conference mismatch")
                fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateParticipants)
                return 0
            }
            val changes = listUpdated.participantListUpdatedEvent.participantListUpdatedEvent
            if (changes.isEmpty()) {
                Log.w(TAG, "Participants updated, changes value is $changes")
                fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateParticipants)
                return 0
            }

            // Only the participant status of each change is passed on, and ParticipantManager
            // works out the join, leave and update diff.
            val newStatuses = changes.mapTo(ArrayList()) { it.participantStatus }
            updateParticipants(newStatuses)
            return 0
        }

        override fun onScreenShareConfigChanged(
            api: SipVccsConferenceApi, configChanged: VccsConference.OnScreenShareConfigChanged
        ): Int {
            val event = configChanged.screenShareConfigEvent
            Log.e(TAG, "onScreenshareConfigChanged: ${configChanged.screenShareURL}")
            var maybeAlternativeUrl: String = ""
            // The last entry named "alternativeLink" wins. When one is present it replaces the
            // main link and marks the share as a preview. Example: main "u" and alternative "a"
            // give url "a" with isPreview true, while no alternative gives "u?displayName=<name>"
            // with isPreview false.
            for (info in event.screenSharingInfoList) {
                if (info.name == "alternativeLink") {
                    maybeAlternativeUrl = info.value
                }
                Log.d(TAG, "Name: ${info.name} Value: ${info.value}")
            }
            val mainLink = addDisplayNameToUrl(event.screenShareURL)
            Log.d(TAG, "Screenshare mainLink: $mainLink")
            val url: String = if (TextUtils.isEmpty(maybeAlternativeUrl)) mainLink else maybeAlternativeUrl
            Log.d(TAG, "Screenshare url: $url")
            val participantHandle = event.vccsConferenceParticipantHandle
            val isActive = event.screenShareActive
            val isPreview = !TextUtils.isEmpty(maybeAlternativeUrl)
            // The first config triggers a participant refresh. Later configs trigger one only when
            // the updated values differ from a copy taken before the update.
            if (mScreenshareConfig == null) {
                mScreenshareConfig = ScreenShareConfig(isActive, url, isPreview, participantHandle)
                updateParticipants(null)
            } else {
                val oldConfig = ScreenShareConfig(mScreenshareConfig!!)
                mScreenshareConfig!!.updateValues(isActive, url, isPreview, participantHandle)
                if (oldConfig != mScreenshareConfig) {
                    Log.i(TAG, "Updated screen share config instance, now it's @${Integer.toHexString(mScreenshareConfig?.hashCode() ?: 0)}")
                    updateParticipants(null)
                }
            }
            Log.d(TAG, "Screenshare participant Handle: $participantHandle")
            Log.d(TAG, "Screenshare Active: $isActive")
            // Started or stopped is fired on every config event, whether or not anything changed,
            // followed by a presenter refresh.
            if (mScreenshareConfig?.isActive == true) {
                Log.d(TAG, "Screenshare Started")
                fireOnScreenshareStarted(mScreenshareConfig!!.url)
            } else {
                Log.d(TAG, "Screenshare Stopped")
                fireOnScreenshareStopped()
            }
            fireOnPresenterInfoChanged()
            return 0
        }

        override fun onScreenShareCommandFailure(
            sipVccsConferenceApi: SipVccsConferenceApi,
            error: VccsConference.OnScreenShareCommandFailure
        ): Int {
            Log.e(TAG, "Screen share command failed. Reason: ${error.vccsConferenceParticipantFailureReason}")
            return 0
        }

        override fun onMixerOptionsCommandFailure(
            sipVccsConferenceApi: SipVccsConferenceApi,
            error: VccsConference.OnMixerOptionsCommandFailure
        ): Int {
            Log.e(TAG, "Mixer options command failed. Reason: ${error.subscribeFailureReason}")
            return 0
        }

        override fun onQueryConferenceConfig(
            api: SipVccsConferenceApi,
            event: VccsConference.OnQueryConferenceConfig
        ): Int {
            // The config query result is applied only while a conference is monitored. Config
            // arriving after teardown is ignored.
            if (monitoredConference != null && event.conferenceConfigEvent != null) {
                val token = event.conferenceConfigEvent.dropBoxToken
                monitoredConference!!.setHasDropBox(token.isNotEmpty())
                monitoredConference!!.setIsAutoRecording(event.conferenceConfigEvent.autoRecord)
            }
            return 0
        }

        override fun onQueryConferenceConfigFailure(
            sipVccsConferenceApi: SipVccsConferenceApi,
            onQueryConferenceConfigFailure: VccsConference.OnQueryConferenceConfigFailure
        ): Int {
            Log.e(TAG, "Query Conference Config failed. Reason: ${onQueryConferenceConfigFailure.onQueryConferenceConfigFailureReason}")
            return 0
        }

        override fun onSetConferenceConfigFailure(
            api: SipVccsConferenceApi,
            error: VccsConference.OnSetConferenceConfigFailure
        ): Int {
            Log.bug(TAG, error.onSetConferenceConfigFailureReason)
            Log.e(TAG, "Set conference config failed. Reason: ${error.onSetConferenceConfigFailureReason}")
            // A failed config change ends the account only when no conference call is up.
            if (conferenceCall == null) {
                disableCollabAccount()
            }
            return 0
        }

        override fun onVoiceActivityChanged(
            sipVccsConferenceApi: SipVccsConferenceApi,
            onVoiceActivityChanged: VccsConference.OnVoiceActivityChanged
        ): Int {
            val participantHandle = onVoiceActivityChanged.vccsConferenceParticipantHandle

            voiceActivityChangeList.put(participantHandle, onVoiceActivityChanged)
            fireOnParticipantVoiceActivityChanged(onVoiceActivityChanged)
            return 0
        }

        override fun onConferenceModeUpdated(
            sipVccsConferenceApi: SipVccsConferenceApi,
            onConferenceModeUpdated: VccsConference.OnConferenceModeUpdated
        ): Int {
            Log.d(TAG, "onConferenceModeUpdated: $onConferenceModeUpdated")
            return 0
        }
    }

    init {
        mNetworkStateReceiver = networkStateReceiver


        // Network changes are watched off the main thread and handled on it. While a screen share
        // is active, losing the network blanks its URL and marks it inactive but keeps the
        // presenter handle. The update event is fired for any network event while the share was
        // active.
        networkDisposable = mNetworkStateReceiver.networkEventFlowable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { (hasNetwork) ->
                if (mScreenshareConfig != null && mScreenshareConfig!!.isActive) {
                    if (!hasNetwork) {
                        //Do not use cached URL once we're offline
                        mScreenshareConfig!!.updateValues(false, "", false, mScreenshareConfig!!.presenterHandle)
                    }
                    fireOnScreenshareUpdate()
                }
            }

        // The feature flag is read once here. If it is off at construction, the calls listener and
        // the account observer are never attached.
        if (isCollabFeatureEnabled) {
            callsApiDisposable = CallsApiExistenceNotifier.getFlowable().subscribe({
                callsApiImpl = it
                callsApiImpl!!.addListener(mCallsApiListener)
                Log.d(TAG, "added calls api listener")
            }, { err -> StackManagerInitFailLogger(err) })
            mAccountsC.attachStateObserver(mAccountsListener)
        }
    }

    internal val chatApi: ChatApi
        get() = BriaGraph.getChatApi()

    /**
     * Fetches the invite URL and stores it as the host conference link. It needs a non-empty VCCS
     * server URL and an initialised rx API. A NoSuchElementException stores an empty link, and any
     * other error keeps the previous value.
     */
    @SuppressLint("CheckResult")
    private fun setCollabHostConferenceLink() {
        val maybeServerUrl = mSettingsC.getStr(ESetting.VccsUrl)
        if (maybeServerUrl?.isNotEmpty() == true) {
            Log.d(TAG, "setCollabHostConferenceLink: request collab host conference link")
            // if currently loading host base collab url
            if (mLoadingCollabHostConferenceLink) {
                Log.w(TAG, "setCollabHostConferenceLink: waiting to get collab host link...")
                return
            }
            // A previous, finished subscription is disposed before the new request. The loading
            // flag above already stops overlapping ones.
            if (mUrlDisposable != null) {
                Log.d(TAG, "setCollabHostConferenceLink: mUrlDisposable.dispose();")
                mUrlDisposable!!.dispose()
            }

            if (mRxApi == null) {
                Log.e(TAG, "onProvisioningStateChanged: sip stack not yet initialized")
                return
            }

            mUrlDisposable = mRxApi!!
                .getInviteUrl()
                .doOnSubscribe { mLoadingCollabHostConferenceLink = true }
                .subscribe({ invite ->
                    val url = invite.url
                    mSettingsC.set(ESetting.CollabHostConferenceLink, url)
                    mLoadingCollabHostConferenceLink = false
                    Log.d(TAG, "CollabHostConferenceLink is set, host url:$url")
                }) { e ->
                    mLoadingCollabHostConferenceLink = false
                    if (e is NoSuchElementException) {
                        mSettingsC.set(ESetting.CollabHostConferenceLink, "")
                        Log.d(TAG, "Set empty host url")
                    }
                    Log.w(TAG, "Host url is empty, error: $e")
                }
        }
    }

    /**
     * Must be called once the SIP stack exists. Later methods assume every wrapper built here is
     * non-null. The rx facade is built from the concrete wrappers, so the casts hold only because
     * they were created a few lines above.
     */
    fun onStackManagerInitialized(stackManager: SipStackManager) {
        mAccountsApi = CollabAccountsSdkApiImpl(SipVccsAccountApi.get(stackManager.sipPhone))
        mVccsConferenceApiOld = SipVccsConferenceApi.get(stackManager.sipPhone)
        mVccsConferenceApiRx = SipVccsConferenceApiImpl(mVccsConferenceApiOld)
        mEntityManager = ConferenceEntityManagerImpl(
            mContext, mSettingsC, mAccountsC,
            SipAccountApi.get(stackManager.sipPhone),
            StackManagerSipPhoneProvider(stackManager)
        )
        mRxApi = ReactiveCollabApiImpl(
                (mAccountsApi as CollabAccountsSdkApiImpl),
                (mVccsConferenceApiRx as SipVccsConferenceApiImpl),
                mEntityManager!!,
                SchedulerProviderProduction())
        Log.d(TAG, "VCCS conference API is " + (if (mVccsConferenceApiOld == null) "" else "not ") + "null.")
        dispose(mAccountTrackerDisposable)
        // Order of operators: doOnError sees each stream error before retry resubscribes. doOnNext
        // runs kick detection on every event before the filter and debounce. The filter then keeps
        // only the current account's events, and debounce delivers only the last of any events
        // less than 50 ms apart. Example: REGISTERED then UNREGISTERED 30 ms later yields only
        // UNREGISTERED on the main thread.
        mAccountTrackerDisposable = (mAccountsApi as CollabAccountsSdkApiImpl).observeAccounts()
            .doOnError { error ->
                if (mVccsAccount != null) {
                    Log.fail(TAG, "Debug: vccs Collab account error: ${error.message}", error)
                    if (error is CollabAccountException) {
                        val accountId = error.accountId
                        // A stream error for the current account removes that account and reports
                        // a connection issue. Errors for other ids are only logged.
                        if (mVccsAccount!!.id == accountId) {
                            Log.w(TAG, "Debug: vccs Current account id: ${mVccsAccount!!.id}  error state is ${mVccsAccount!!.state}")
                            removeAccount(mVccsAccount!!.id)
                            fireOnCollabError(R.string.tCollab_Error_ConnectionIssues)
                        }
                    }
                }
            }
            .retry()
            .doOnNext { event: VccsAccount.VccsAccountStateChangedEvent ->
                handleAccountStateEvent(event)
            }.filter { event ->
                event.vccsAccountHandle == if (mVccsAccount != null) mVccsAccount!!.id else -1
            }.debounce(50, TimeUnit.MILLISECONDS, Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( { event ->

                val newState = EAccountState.findState(event.newState)
                val accountId = event.vccsAccountHandle
                val reason = event.reason
                Log.i(TAG, "Debug: Collab account $accountId state is now $newState, reason: $reason")
                // The account id is checked again on the main thread, because the account may have
                // changed during the 50 ms debounce.
                if (mVccsAccount != null && mVccsAccount!!.id == event.vccsAccountHandle) {
                    mVccsAccount!!.state = newState

                    if (newState === EAccountState.REGISTERED) {
                        onPersistentAccountRegistered()
                    } else if (newState === EAccountState.UNREGISTERED) {
                        onPersistentAccountUnregistered()
                    }
                }
            }, CollaborationFailLogger)
        // Registration happens now, and if the user is already logged in the link is fetched
        // immediately, so a login that happened before the stack was ready is not missed.
        if (isCollabFeatureEnabled) {
            provisioning.attachObserver(mProvisioningCtrlObserver)
            if (provisioning.loginState == EProvisioningState.LoggedIn) {
                Log.d(TAG, "onStackManagerInitialized: check and update collab host conference link: ${mSettingsC.getStr(ESetting.CollabHostConferenceLink)}")
                setCollabHostConferenceLink()
            }
        }
    }

    /**
     * Runs on the SDK stream before filtering and debouncing, so a single kick event cannot be
     * swallowed by a following state change.
     */
    private fun handleAccountStateEvent(event: VccsAccount.VccsAccountStateChangedEvent) {
        val accountId = event.vccsAccountHandle
        val newState = EAccountState.findState(event.newState)
        val reason = event.reason

        Log.d(TAG, "Debug: Collab account $accountId state changed: $newState, reason: $reason")

        if (mVccsAccount != null && mVccsAccount!!.id == event.vccsAccountHandle) {

            // Host removed this participant from the conference, keep the removal overlay shown
            if (event.reason == 4104) {
                Log.d(TAG, "host removed you from the conference")
                Log.d(TAG, "event.getVccsAccountHandle() " + event.vccsAccountHandle)
                Log.d(TAG, "event.getOldState() " + EAccountState.findState(event.oldState))
                Log.d(TAG, "event.getNewState() " + EAccountState.findState(event.newState))
                mKeepCollabOverlayScreen = true
                isParticipantKicked = true
                fireOnSelfKicked()
                // A leave already in progress is not started again when the kick arrives.
                if (!mLeaveConferenceInProgress) {
                    mLeaveConferenceInProgress = leaveConference(true)
                }
            }
        }
    }

    /**
     * Throws if called before onStackManagerInitialized.
     */
    fun rx(): ReactiveCollabApi {
        return mRxApi!!
    }

    /**
     * The handler is added before the list query because the query's result arrives through that
     * handler. After a re-registration with known details, the pending action resubscribes using
     * the fresh details. Otherwise the action stored by startCollaboration stays in place.
     */
    private fun onPersistentAccountRegistered() {
        Preconditions.checkNotNull(mVccsAccount, "Account cannot be null at this point")
        val accountId = mVccsAccount!!.id
        Log.d(TAG, "onPersistentAccountRegistered: mVccsConferenceApi.addHandler accID= $accountId")
        mVccsConferenceApiOld!!.addHandler(accountId, mConferenceListener)
        if (monitoredConference == null) {
            Log.d(TAG, "onPersistentAccountRegistered: mMonitoredConference == null ")
        } else {
            if (monitoredConference!!.details != null) {
                mPendingAction = Consumer<ConferenceDetails?>  { conferenceDetails: ConferenceDetails? ->

                    monitoredConference!!.isUnsubscribed = false
                    monitoredConference!!.details = conferenceDetails!!
                    subscribeToConference()
                }
            }
        }

        mVccsConferenceApiOld!!.QueryConferenceList(accountId)
    }

    /**
     * Cleanup after the account reports unregistered. With no conference, the account is removed
     * and any schedule is dropped. A conference still subscribed on the same socket is left first,
     * and this method runs again once the disable completes. During a live call with no network
     * the account is kept.
     */
    private fun onPersistentAccountUnregistered() {
        Preconditions.checkNotNull(mVccsAccount, "Account cannot be null at this point")
        val accountId = mVccsAccount?.id ?: -1
        Log.d(TAG, "onPersistentAccountUnregistered vccsAccount = $accountId")
        Log.d(TAG, "onPersistentAccountUnregistered mScheduledConference = $mScheduledConference")

        conferenceChatInfo = null
        mCollabXmppChatInfoSubject.onNext(Optional.missing())

        if (monitoredConference == null) {
            Log.w(TAG, "No conference available to leave")
            removeAccount(accountId)
            mScheduledConference = null
            return
        }
        if (monitoredConference!!.webSocketURL == mVccsAccount!!.webSocketURL
            && !monitoredConference!!.isUnsubscribed) {
            Log.d(TAG, "Forcing conference unsubscribe, account unregistered $monitoredConference")
            mLeaveConferenceInProgress = leaveConference(true)
            return
        }
        mVccsConferenceApiOld!!.removeHandler(accountId, mConferenceListener)
        if (conferenceCall != null
            && mNetworkStateReceiver.activeNetworkEvent.networkType === NetworkStateReceiver.ENetworkType.NONE) {
            Log.d(TAG, "Connection lost during call, not disconnecting collab account yet..")
            return
        }

        Log.d(TAG, "Removing account $mVccsAccount")
        removeAccount(accountId)
        // The finished conference moves to lastMonitoredConference, and a scheduled one, if any,
        // is connected with a fresh account because removeAccount has just cleared mVccsAccount.
        lastMonitoredConference = monitoredConference
        monitoredConference = mScheduledConference
        mScheduledConference = null
        if (monitoredConference == null) {
            Log.d(TAG, "No other scheduled conferences")
            mLeaveConferenceInProgress = false
            fireOnCollabEnded()
        } else {
            Log.d(TAG, "There is a scheduled conference: $monitoredConference")
            establishConference(monitoredConference!!)
        }
    }

    /**
     * Needs the raw API, a monitored conference and an account, or the precondition checks throw.
     * The request carries the bridge, subscription code, PIN and the device locale.
     */
    private fun subscribeToConference() {
        Preconditions.checkNotNull(mVccsConferenceApiOld, "Cannot invoke this when VCCS API is unavailable")
        Preconditions.checkNotNull(monitoredConference, "Cannot invoke this when there is no conference")
        Preconditions.checkNotNull(mVccsAccount, "Cannot invoke this when there is no account")
        Log.d(TAG, "collab subscribeToConference")
        val subscribeRequest = mEntityManager!!.createSubscriptionRequest(
            mVccsAccount!!.id, monitoredConference!!.bridgeSip,
            monitoredConference!!.subscriptionCode, monitoredConference!!.pin,
            4,
            AndroidUtils.getCurrentLocale(mContext).toString()
        )
        mSubscribeConferenceDisposable = mVccsConferenceApiRx!!.subscribe(subscribeRequest)
            .subscribe({ (accountId, _, event) ->
                Preconditions.checkNotNull(mVccsConferenceApiOld, "Conference API is not available")
                Log.d(TAG, "onSubscribe")
                val conferenceHandle = event.vccsConferenceHandle
                if (mVccsAccount == null) {
                    Log.w(TAG, "Cannot find account with ID $accountId")
                    fireOnCollabError(R.string.tCollab_Error_ConferenceSubscription)
                    return@subscribe
                }
                // A handle of -1 from the server or a conference cleared in the meantime aborts
                // with an error, and no direct account is created.
                if (conferenceHandle == -1 || monitoredConference == null) {
                    Log.w(TAG, "Conference is invalid: $conferenceHandle, value is $monitoredConference")
                    fireOnCollabError(R.string.tCollab_Error_InvalidConference)
                    return@subscribe
                }
                Log.d(TAG, "Subscribed to conference with ID $conferenceHandle")
                monitoredConference!!.handle = conferenceHandle.toLong()
                monitoredConference!!.id = conferenceHandle.toLong()
                val directAccountId = mVccsAccount!!.directAccountId
                // The direct SIP account is created only once per conference account. A null id
                // from the entity manager aborts the join through leaveConference.
                if (directAccountId != null && mAccountsC.getAccount(directAccountId) != null) {
                    Log.w(TAG, "Direct account already created, not creating again")
                } else {
                    Log.i(TAG, "Direct account not created yet, creating...")
                    mVccsAccount!!.directNumber = event.directSIPAddress
                    val newAccountId = mEntityManager!!.createDirectSipAccount(event.directSIPProvisioning)
                    if (newAccountId == null) {
                        leaveConference()
                        return@subscribe
                    }
                    mVccsAccount!!.directAccountId = newAccountId
                    Log.d(TAG, "Sip AccNickName is set on mAccount")
                    ParticipantManager.clear(true)
                }
                val pin = monitoredConference!!.pin
                if (!TextUtils.isEmpty(pin)) {
                    fireOnPinSubscriptionSuccess(pin)
                }
                // Only hosts query the conference config, whose callback records the auto-record
                // setting.
                if (monitoredConference!!.isHost) {
                    mVccsConferenceApiOld!!.queryConferenceConfig(
                        if (mVccsAccount != null) mVccsAccount!!.id else -1,
                        monitoredConference!!.handle
                    )
                }
            }, { e ->
                if (e is CollabConferenceFailure) {
                    val failureReason = e.failureReason
                    Log.e(TAG, "Failed to subscribe to conference. Reason: $failureReason")
                    // Failure reasons are matched by substring. Underscores are turned into spaces
                    // for display, for example "CONFERENCE_NOT_FOUND" becomes " Reason: CONFERENCE
                    // NOT FOUND".
                    val reason = " Reason: $failureReason".replace("_", " ")
                    val pin: String = if (monitoredConference == null) "" else monitoredConference!!.pin
                    if (failureReason.contains(ERROR_PIN_REQUIRED)) {
                        fireOnPinSubscriptionFailed(pin)
                    } else if (failureReason.contains(ERROR_CONFERENCE_LOCKED)) {
                        if (pin.isNotEmpty()) {
                            fireOnConferenceLockedSubscribeFailed()
                        } else {
                            fireOnCollabError(R.string.tCollab_YourHostHasLockedTheConferenceAndYouHaveNoAccessToJoin)
                        }
                        mKeepCollabOverlayScreen = true
                        fireOnConferenceIsLocked()
                        forceUnsubscribe(null)
                    } else {
                        fireOnCollabSubscribeFail(mContext.getString(R.string.tCollab_Error_SubscriptionFailed) + reason)
                        forceUnsubscribe(null)
                    }
                } else {
                    Log.fail(TAG, e)
                }
            })
    }

    /**
     * Stores the PIN on the monitored conference and retries the subscription. A null pin throws.
     */
    fun sendPinAuthentication(pin: String?) {
        Preconditions.checkNotNull(monitoredConference, "Cannot invoke this when there is no conference")
        monitoredConference!!.pin = pin!!
        subscribeToConference()
    }

    fun tryToJoinCollabConference(joinLink: Uri?, dialSourceConstant: String) {
        // With no conference call, or with a leave in progress, this becomes a fresh start, as
        // long as the call count is below the allowed maximum. Example: maximum 2 with 2 calls
        // gives a call error and no start.
        if (!hasConferenceCall() || mLeaveConferenceInProgress) {
            if (mPhoneC.callCount >= mSettingsC.getInt(ESetting.MaxCallsAllowed)) {
                Log.d(TAG, "Too many calls")
                val message: String = mContext.getString(R.string.msgTooManyCalls)
                fireOnCollabCallError(BriaError(message))
                return
            }
            startCollaboration(joinLink, dialSourceConstant)
            return
        }
        val conferenceCall = conferenceCall
        val joinUrl: String = joinLink?.toString()?:""
        // With a conference call running, a link-less request to a hosted session, or a link
        // containing the current subscription code, counts as the same conference. Any other link
        // asks the user through a prompt.
        if (conferenceCall != null && conferenceCall.isHostedCollab && joinLink == null) {
            Log.d(TAG, "firing same join request with hosted collab")
            fireOnSameVccsJoinRequested()
        } else if (equalsVccsLink(joinUrl)) {
            Log.d(TAG, "firing same join request with url: ${joinLink?.toString()?:"null"}")
            fireOnSameVccsJoinRequested()
        } else {
            Log.d(TAG, "firing request prompt with url: ${joinLink?.toString()?:"null"}")
            fireOnRequestVccsPrompt(joinLink, dialSourceConstant)
        }
    }

    /**
     * Returns false on a refused request and true on an accepted or debounced one. Example with a
     * 4000 ms window: accepted at t=10000, a tap at 13000 is ignored but still returns true, and a
     * tap at 14500 is accepted.
     */
    fun startCollaboration(joinLink: Uri?, dialSourceConstant: String): Boolean {
        if (!isCollabAvailable) {
            Log.e(TAG, "startCollaboration: Collab not configured, ignoring request..")
            return false
        }
        if (!mNetworkStateReceiver.activeNetworkEvent.hasNetwork) {
            fireOnCollabError(R.string.tCollab_Error_NetworkError)
            return false
        }
        if (System.currentTimeMillis() - mLastStartRequest <= DOUBLE_TAP_START_TIMEOUT) {
            Log.w(TAG, "Start request posted too quickly, ignoring..")
            return true
        }
        mLastStartRequest = System.currentTimeMillis()
        mKeepCollabOverlayScreen = false
        isParticipantKicked = false
        sourcePath = dialSourceConstant
        // A join link must crack into a non-empty subscription code. No link creates the user's
        // own hosted conference.
        val conference = if (joinLink != null) {
            val crackResult: SipVccsAccountApi.CrackVCCSURLResult? = parseLink(joinLink.toString())
            if (crackResult == null || crackResult.outSubscriptionCode.isEmpty()) {
                fireOnCollabError(R.string.tCollab_CannotParseLink)
                Log.e(TAG, "Cracking URL failed for $joinLink")
                return false
            }
            mEntityManager!!.createConference(LinkInfo(joinLink.toString(), crackResult))
        } else {
            mEntityManager!!.createConference(null)
        }
        // For a link, the step after the list update looks up connection info only when the
        // account needs login. Without a link, it subscribes straight away.
        mPendingAction = if (joinLink != null) {
            Consumer<ConferenceDetails?> { conferenceDetails: ConferenceDetails? ->
                if (mVccsAccount == null || monitoredConference == null) {
                    leaveConference()
                    return@Consumer
                }
                Log.d(TAG, "startCollaboration: VccsAccount.getIsLoginRequired() = ${mVccsAccount!!.isLoginRequired}")
                if (mVccsAccount!!.isLoginRequired) {
                    monitoredConference!!.hostConferenceId = monitoredConference!!.id
                    getConferenceConnectionInfo(mVccsAccount!!, monitoredConference!!.subscriptionCode)
                }
            }
        } else {
            Consumer<ConferenceDetails?> { conferenceDetails: ConferenceDetails? -> subscribeToConference() }
        }
        establishConference(conference)
        return true
    }

    /**
     * Clears the leave flag. If a conference with details is active, the new one is queued.
     * Otherwise it replaces monitoredConference. The next step depends on the account: none means
     * create and enable one, a still-subscribed conference is left first, and an
     * already-unsubscribed one has its account disabled.
     */
    private fun establishConference(conference: SimpleVccsConference) {
        mLeaveConferenceInProgress = false
        if (monitoredConference != null && monitoredConference!!.details != null) {
            // We wish to assign a new conference object and properly connect to it once current one
            // is disconnected fully.
            mScheduledConference = conference
            Log.d(TAG, "establishConference mScheduledConference = $conference")
        } else {
            monitoredConference = conference
            Log.d(TAG, "establishConference mMonitoredConference = $conference")
        }
        if (mVccsAccount == null) {
            Log.d(TAG, "Connecting new VCCS account, no previous account available")
            val newAccount = mEntityManager!!.createCollabAccount(conference)
            if (conference.isGuestAccess) {
                newAccount.displayName = conference.guestAccessDisplayName
            }
            enableCollabAccount(newAccount)
        } else if (!monitoredConference!!.isUnsubscribed) {
            Log.d(TAG, "Dropping the active conference due to a new one")
            leaveConference()
        } else {
            Log.d(TAG, "Disabling old account due to new conference")
            disableCollabAccount()
        }
    }

    /**
     * Empty or null input returns null without calling the SDK.
     */
    fun parseLink(link: String?): SipVccsAccountApi.CrackVCCSURLResult? {
        return if (TextUtils.isEmpty(link)) null else mAccountsApi!!.parseUrl(link!!)
    }

    /**
     * The SDK account is created only when none exists. An existing account is reused and given
     * the new settings. A failed settings update throws from checkState before the account is
     * enabled.
     */
    private fun enableCollabAccount(vccsAccount: SimpleVccsAccount) {
        val accountId: Int
        if (mVccsAccount == null) {
            setVccsAccount(vccsAccount)
            accountId = mAccountsApi!!.createAccount()
            mVccsAccount!!.id = accountId
        } else {
            accountId = mVccsAccount!!.id
        }
        val success = mAccountsApi!!.updateAccount(accountId, vccsAccount.sdkSettings)
        Preconditions.checkState(success, "Account update failed")
        mAccountsApi!!.enableAccount(accountId, true)
        isCollabStatusConnecting = true
    }

    private fun disableCollabAccount() {
        if (mVccsAccount == null) {
            Log.w(TAG, "Disconnect collab account: no account available")
            return
        }
        // An account already reported unregistered goes straight to the unregistered cleanup
        // instead of being disabled again.
        if (mVccsAccount?.state === EAccountState.UNREGISTERED) {
            Log.w(TAG, "Disconnect collab account: account already unregistered")
            onPersistentAccountUnregistered()
            return
        }

        Log.d(TAG, "disableCollabAccount: mVccsAccount.getId() = ${mVccsAccount?.id ?: -1}")

        // Disabling is asynchronous. The cleanup happens when the UNREGISTERED state event is
        // delivered to the account stream.
        mAccountsApi!!.disableAccount(mVccsAccount!!.id, true)
        isCollabStatusConnecting = false
    }

    /**
     * Removes handlers and the SDK account, then the direct SIP account if one was recorded. It
     * clears mVccsAccount, which tells observers the connection is gone, and asks the call screen
     * to close.
     */
    private fun removeAccount(accountId: Int) {
        mVccsConferenceApiOld!!.removeAllHandlers(accountId)
        val isSuccess = mAccountsApi!!.deleteAccount(accountId)
        Log.d(TAG, (if (isSuccess) "Removed " else "Failed to remove") + "VCCS account $accountId")

        if (mVccsAccount?.directAccountId != null) {
            Log.d(TAG, "Removing Collab SIP account, id: ${mVccsAccount?.directAccountId}")
            mEntityManager!!.removeSipAccount(mVccsAccount!!.directAccountId!!)
        }
        setVccsAccount(null)
        fireKillCallActivity()
    }

    private fun setVccsAccount(vccsAccount: SimpleVccsAccount?) {
        mVccsAccount = vccsAccount
        fireOnVccsConnectionChanged(!(vccsAccount == null))
    }

    fun isConferenceCall(callId: Int): Boolean {
        val call = mPhoneC.getCall(callId)
        return call != null && isConferenceCall(call)
    }

    /**
     * Any VCCS call counts as the conference call, but only while a monitored conference has
     * details.
     */
    fun isConferenceCall(call: CallData): Boolean {
        if (monitoredConference == null || monitoredConference?.details == null) {
            return false
        }
        return call.isVccsCall
    }

    /**
     * Returns the first matching call from a copy of the phone's call list, or null.
     */
    val conferenceCall: CallData?
        get() {
            val calls = mPhoneC.getCallListCopy()
            for (call in calls) {
                if (isConferenceCall(call)) {
                    return call
                }
            }
            return null
        }

    fun hasConferenceCall(): Boolean {
        return conferenceCall != null
    }

    fun hasVccsConnection(): Boolean =
        mVccsAccount != null

    /**
     * Example: subscription code "abc" matches any URL containing "abc". An empty code never
     * matches.
     */
    private fun equalsVccsLink(url: String): Boolean {
        val accessCode = if (monitoredConference != null) monitoredConference!!.subscriptionCode else ""
        return accessCode.isNotEmpty() && url.contains(accessCode)
    }

    fun hasAssignedVideoFloor(): Boolean =
        ParticipantManager.getSelf()?.hasVideoFloor ?: false
    val isScreenshareActive: Boolean
        get() = monitoredConference != null
                && monitoredConference!!.details != null
                && mScreenshareConfig != null
                && mScreenshareConfig!!.isActive

    /**
     * False during a leave. Otherwise it needs details that report the conference live and a
     * moderator present. The non-empty participant check is waived when collaboration is
     * unavailable.
     */
    val isConferenceLive: Boolean
        get() {
            if (mLeaveConferenceInProgress) {
                return false
            }
            return (monitoredConference != null
                    && monitoredConference!!.details != null
                    && (!isCollabAvailable || !ParticipantManager.isEmpty())
                    && monitoredConference!!.details!!.isConferenceLive
                    && ParticipantManager.hasModerators)
        }
    val screenshareUrl: String?
        get() {
            if (monitoredConference != null
                && monitoredConference!!.details != null
                && mScreenshareConfig != null
                && mScreenshareConfig!!.isActive
            ) {
                Log.e(TAG, "getScreenshareUrl: " + mScreenshareConfig!!.url)
                return mScreenshareConfig!!.url
            } else {
                return null
            }
        }

    fun getScreenShareConfig(): ScreenShareConfig? = mScreenshareConfig

    /**
     * Mutes the user's own participant number. It needs a registered account, a conference with
     * details and a known self participant, and reports an error for each missing piece.
     */
    fun networkMute(newState: Boolean) {
        Preconditions.checkNotNull(mVccsConferenceApiOld, "Conference API is not available")
        if (monitoredConference == null || monitoredConference!!.details == null) {
            fireOnCollabError(R.string.tCollab_Error_ConferenceNetworkMuteFailure)
            Log.w(TAG, "No active conference available")
            return
        }
        val participant = ParticipantManager.getSelf()
        if (participant == null) {
            fireOnCollabError(R.string.tCollab_Error_ConferenceNetworkMuteFailure)
            Log.w(TAG, "Cannot find the currently active participant")
            return
        }
        if (mVccsAccount == null || mVccsAccount!!.state !== EAccountState.REGISTERED) {
            fireOnCollabError(R.string.tCollab_Error_ConferenceNetworkMuteFailure)
            Log.w(TAG, "Cannot use this account to network mute: $mVccsAccount")
            return
        }
        dispose(mMuteParticipantDisposable)
        // A pending mute request is disposed first, so only the newest toggle's result is handled.
        mMuteParticipantDisposable = mVccsConferenceApiRx!!.muteParticipant(
            mVccsAccount!!.id, monitoredConference!!.handle,
            participant.participantNumber, newState
        )
            .subscribe(Action {}, NetworkMuteErrorLogger)
    }

    /**
     * Mutes another participant by handle. On failure the self-mute event is fired as well, so the
     * UI re-reads the real mute state.
     */
    fun muteParticipant(newState: Boolean, participantHandle: Int) {
        if (mVccsAccount == null) {
            Log.bug(TAG, "VCCS account cannot be null at this point. Participant id: $participantHandle, mute state: $newState")
        }
        if (monitoredConference == null || monitoredConference!!.details == null) {
            Log.w(TAG, "No active conference available")
            return
        }
        dispose(mMuteParticipantDisposable)
        mMuteParticipantDisposable = mVccsConferenceApiRx!!.muteParticipant(
            mVccsAccount!!.id, monitoredConference!!.handle, participantHandle, newState
        )
            .subscribe(
                Action {},
                Consumer { e ->
                    fireOnCollabError(R.string.tCollab_Error_ConferenceNetworkMuteFailure)
                    fireOnSelfNetworkMuteChanged()
                    Log.e(TAG, "Mute participant failed. Reason: ", e)
                }
            )
    }
    val isNetworkMuted: Boolean
        get() {
            val participant = ParticipantManager.getSelf()
            return participant != null && participant.isMuted
        }

    fun isRecordingPossible(callId: Int): Boolean {
        return isConferenceCall(callId) && monitoredConference != null && !monitoredConference!!.isGuestAccess
    }

    /**
     * The local recording flag is stored first. A non-host in a conference that is not live cannot
     * record yet, so the request is parked in mPendingActiveConference. setLocalRecording runs it
     * once a moderator joins, and only if the flag is still true at that point.
     */
    fun setRecordingCall(isRecording: Boolean) {
        Preconditions.checkNotNull(mVccsConferenceApiOld, "Conference API is not available")
        if (monitoredConference == null || monitoredConference!!.details == null) {
            Log.w(TAG, "No active conference available")
            return
        }
        val participant = ParticipantManager.getSelf()
        if (participant == null) {
            Log.w(TAG, "Cannot find the currently active participant")
            return
        }
        if (mVccsAccount == null || mVccsAccount!!.state !== EAccountState.REGISTERED) {
            Log.w(TAG, "Cannot use this account to set call recording: $mVccsAccount")
            return
        }
        if (!mPhoneC.isTurnOffRecordingPossible) {
            return
        }
        monitoredConference?.setLocalRecording(isRecording)
        dispose(mRecordingCallDisposable)
        if (!monitoredConference!!.isHost && !isConferenceLive) {
            mPendingActiveConference = Runnable {
                mRecordingCallDisposable = mVccsConferenceApiRx!!.setParticipantRecording(  mVccsAccount!!.id, monitoredConference!!.handle,   participant.participantNumber, isRecording )
                    .subscribe(Action { }, SetRecordingCallErrorHandler(this))
            }
        } else {
            mRecordingCallDisposable = mVccsConferenceApiRx!!.setParticipantRecording(
                mVccsAccount!!.id, monitoredConference!!.handle,
                participant.participantNumber, isRecording
            ).subscribe(
                Action {},
                Consumer { e ->
                    Log.w(TAG, "Call recording failed. Reason: $e")
                    fireOnCollabError(R.string.tCollab_Error_CallRecording)
                }
            )
        }
    }

    /**
     * A null status list re-evaluates the current participants against the details, which the
     * screen-share and presenter paths rely on. A new list is reported only once the details have
     * a self socket number other than -1. Later diffs go out as joined, left and updated lists.
     */
    private fun updateParticipants(participantStatuses: List<ParticipantStatus>?) {
        Log.d(TAG, "Statuses: " + participantStatuses.debug())
        val conferenceDetails = if (monitoredConference == null) null else monitoredConference!!.details
        val participantDiff = ParticipantManager.updateParticipants(
            participantStatuses, conferenceDetails
        )
        Log.d(TAG, "Participants list diff calculated: $participantDiff")
        Log.d(TAG, "Left: " + participantDiff.left.debug())
        Log.i(TAG, "updateParticipants: SocketParticipantNumber = ${conferenceDetails?.socketParticipantNumber ?: -1}")
        if (participantDiff.isNewList) {
            if (conferenceDetails != null && conferenceDetails.socketParticipantNumber != -1) {
                fireOnNewParticipantList(participantDiff.joined)
            }
        } else {
            fireOnParticipantListChanged(
                participantDiff.joined, participantDiff.left,
                participantDiff.updated
            )
        }
        if (participantDiff.isSelfChanged) {
            val self: ParticipantStatus? = ParticipantManager.getSelf()
            fireOnSelfNetworkMuteChanged()
            // Being kicked, as seen in the participant list, leaves the group chat before
            // observers are told.
            if (self?.callStatus == ParticipantStatus.CALL_STATUS_KICKED) {
                leaveGroupChat()
                fireOnSelfKicked()
            }
        }
        if (participantDiff.hasSelfJustJoined) {
            Log.d(TAG, "updateParticipants: fireOnSelfJoinedConference()")
            fireOnSelfJoinedConference()
        }
        if (participantDiff.moderatorsChanged) {
            if (ParticipantManager.hasModerators) {
                Log.d(TAG, "updateParticipants: host has joined the conference")
                setLocalRecording()
            } else {
                Log.d(TAG, "updateParticipants: host has left the conference")
            }
        }
        if (mScreenshareConfig != null) {
            if (participantDiff.isPresenterChanged) {
                fireOnPresenterInfoChanged()
            }
            // If the presenter is no longer among the participants, the screen share is dropped
            // and reported as stopped.
            if (ParticipantManager.findById(mScreenshareConfig!!.presenterHandle) == null) {
                mScreenshareConfig = null
                fireOnScreenshareStopped()
            }
        }
    }

    /**
     * Runs the parked recording command once, then clears it.
     */
    private fun setLocalRecording() {
        if (monitoredConference != null && mPendingActiveConference != null) {
            if (monitoredConference!!.localRecording) {
                Log.d(TAG, "Executing host is in conference")
                mPendingActiveConference!!.run()
                Log.d(TAG, "host is in conference action executed")
                mPendingActiveConference = null
            }
        }
    }

    /**
     * Tears a conference down locally. It disposes the fallback timer and does nothing further if
     * there is no conference or it is already unsubscribed, so the server path and the timer path
     * act once between them. It returns 0 for the SDK handler contract.
     */
    private fun forceUnsubscribe(onUnsubscribe: VccsConference.OnUnsubscribe?): Int {
        Preconditions.checkNotNull(mVccsConferenceApiOld, "Conference API is not available")
        dispose(mUnsubscribeConferenceDisposable)

        // The account id comes from the SDK event, else from the current account, else -1. It is
        // only logged.
        val accountId = onUnsubscribe?.vccsAccountHandle ?: mVccsAccount?.id ?: -1
        if (mVccsAccount == null) {
            Log.w(TAG, "Unsubscribed from conference with no active account")
        } else {
            Log.d(TAG, "Unsubscribed from conference with account ${mVccsAccount?.displayName}")
        }
        if (monitoredConference == null) {
            Log.w(TAG, "Conference is null in #onUnsubscribe()")
            return 0
        }
        if (monitoredConference!!.isUnsubscribed) {
            Log.w(TAG, "Conference is already unsubscribed!")
            return 0
        }
        ParticipantManager.clear(true)
        mScreenshareConfig = null
        monitoredConference!!.isUnsubscribed = true
        val username: String? = if (mVccsAccount == null) "NULL" else mVccsAccount!!.username
        Log.d(TAG, "Conference unsubscribed for $username")
        Log.d(TAG, "Disabling VCCS account $accountId")
        disableCollabAccount()
        return 0
    }

    /**
     * Only a moderator with an account may mute everyone. -1 stands for "not allowed" and returns
     * early. The local flag is set before the request is sent.
     */
    fun setMuteAllParticipant(muteAll: Boolean) {
        val participant = ParticipantManager.getSelf()
        val accountId = if (participant == null || !participant.isModerator
            || mVccsAccount == null) -1 else mVccsAccount!!.id
        if (monitoredConference == null || accountId == -1) return
        monitoredConference!!.isMuteAllParticipant = muteAll
        dispose(mMuteOthersParticipantDisposable)
        mMuteOthersParticipantDisposable = mVccsConferenceApiRx!!.setMuteOthers(
            accountId, monitoredConference!!.handle, muteAll
        ).subscribe(
            Action {},
            SetMuteAllParticipantErrorLogger
        )
    }

    val isMuteAllParticipants: Boolean
        get() = monitoredConference != null
                && monitoredConference!!.isMuteAllParticipant

    val isLockBridgeMute: Boolean
        get() = monitoredConference != null
                && monitoredConference!!.isLockBridgeMute

    /**
     * Same moderator gate as mute-all. The local lock flag is set before the server request is
     * sent.
     */
    fun setLockBridgeMute(lockBridgeMute: Boolean) {
        val participant = ParticipantManager.getSelf()
        val accountId = if (participant == null || !participant.isModerator
            || mVccsAccount == null) -1 else mVccsAccount!!.id
        if (monitoredConference == null || accountId == -1) return
        monitoredConference!!.isLockBridgeMute = lockBridgeMute
        dispose(mLockBridgeMuteDisposable)
        mLockBridgeMuteDisposable = mVccsConferenceApiRx!!.setMuteLock(
            accountId, monitoredConference!!.handle, lockBridgeMute
        ).subscribe(
            Action {},
            LockBridgeMuteErrorLogger
        )
    }
    val isChimeActive: Boolean
        get() = monitoredConference != null
                && monitoredConference!!.isChime

    /**
     * The local chime flag changes before the request, so isChimeActive reflects the request at
     * once.
     */
    fun setChime(chimeActive: Boolean) {
        if (monitoredConference == null || mVccsAccount == null) return
        monitoredConference!!.isChime = chimeActive
        dispose(mChimeDisposable)
        mChimeDisposable = mVccsConferenceApiRx!!.setChimeStatus(
            mVccsAccount!!.id, monitoredConference!!.handle, chimeActive
        ).subscribe(
            Action {},
            SetChimeErrorLogger
        )
    }

    /**
     * -1 when no conference is monitored, as with videoResolution.
     */
    val videoLayout: Int
        get() = if (monitoredConference != null) monitoredConference!!.videoLayout else -1

    val videoResolution: Int
        get() = if (monitoredConference != null) monitoredConference!!.videoResolution else -1

    fun setVideoResolution(resolution: Int) {

        if (monitoredConference == null || mVccsAccount == null) return
        monitoredConference!!.videoResolution = resolution
        dispose(mSetVideoResolutionDisposable)
        Log.d(TAG, "setting meeting video resolution: $resolution")
        mSetVideoResolutionDisposable = mVccsConferenceApiRx!!.setVideoResolution(
            mVccsAccount!!.id, monitoredConference!!.handle, resolution
        ).subscribe(Action { }, VideoResolutionErrorLogger)
    }

    fun setNetworkRecording(enabled: Boolean) {
        if (monitoredConference == null
            || mVccsAccount == null
        ) return
        dispose(mNetworkRecordingDisposable)
        mNetworkRecordingDisposable = mVccsConferenceApiRx!!.setNetworkRecording(
            mVccsAccount!!.id, monitoredConference!!.handle, enabled
        ).subscribe(
            Action {},
            SetNetworkRecordingErrorLogger
        )
    }

    val networkRecordingStatus: Boolean
        get() = monitoredConference != null
                && monitoredConference!!.isNetworkRecording

    fun setVideoLayout(videoLayout: VccsConference.VideoLayout) {
        if (monitoredConference == null || mVccsAccount == null) return
        monitoredConference!!.videoLayout = videoLayout.value
        dispose(mSetVideoLayoutDisposable)
        mSetVideoLayoutDisposable = mVccsConferenceApiRx!!.setVideoLayout(
            mVccsAccount!!.id, monitoredConference!!.handle, videoLayout
        ).subscribe(
            Action {},
            SetVideoLayoutErrorLogger
        )
    }

    val isConferenceLocked: Boolean
        get() = monitoredConference != null
                && monitoredConference!!.isConferenceLock

    fun setLockConference(lockConference: Boolean) {
        if (monitoredConference == null || mVccsAccount == null) return
        monitoredConference!!.isConferenceLock = lockConference
        dispose(mLockConferenceDisposable)
        mLockConferenceDisposable = mVccsConferenceApiRx!!.setParticipantsLock(
            mVccsAccount!!.id, monitoredConference!!.handle, lockConference
        ).subscribe(
            Action {},
            SetLockConferenceErrorLogger
        )
    }

    /**
     * On success the presenter is set in ParticipantManager, participants are recomputed with a
     * null list, and observers are told the presenter changed.
     */
    fun setScreenSharePresenter(id: Int) {
        if (monitoredConference == null || mVccsAccount == null) return
        dispose(mScreenSharePresenterDisposable)
        mScreenSharePresenterDisposable = mVccsConferenceApiRx!!.setScreenSharePresenter(
            mVccsAccount!!.id, monitoredConference!!.handle, id
        ).subscribe(
            Consumer { (_, _, presenter) ->
                Log.d(TAG, "onSetScreensharePresenter: $presenter")
                ParticipantManager.setPresenter(ParticipantManager.findById(presenter.vccsConferenceParticipantHandle))
                updateParticipants(null)
                fireOnPresenterInfoChanged()
            },
            SetScreenSharePresenterErrorLogger
        )
    }

    fun setVideoFloor(id: Int) {
        if (monitoredConference == null || mVccsAccount == null) return
        dispose(mSetVideoFloorDisposable)
        mSetVideoFloorDisposable = mVccsConferenceApiRx!!.setVideoFloorParticipant(
            mVccsAccount!!.id, monitoredConference!!.handle, id
        ).subscribe(
            Action {},
            SetVideoFloorErrorLogger
        )
    }

    fun kickParticipant(participantHandle: Int) {
        if (monitoredConference == null || mVccsAccount == null) return
        mKickParticipantDisposable = mVccsConferenceApiRx!!.kickParticipant(
            mVccsAccount!!.id, monitoredConference!!.handle, participantHandle
        ).subscribe(
            Action {},
            KickParticipantErrorLogger
        )
    }

    /**
     * A non-forced leave with a connected conference call only hangs up and returns true. The
     * call-ended callback then calls back in with forced set to true. The return value says
     * whether a hang-up or an unsubscribe was started.
     */
    fun leaveConference(forced: Boolean): Boolean {
        val conferenceCall = conferenceCall
        if (!forced && conferenceCall != null
            && conferenceCall.callState !== ECallStates.STATE_DISCONNECTED) {
            Log.d(TAG, "leaveConference: Dropping call $conferenceCall")
            callsApiImpl!!.hangup(conferenceCall.callId)
            return true
        }
        if (mVccsConferenceApiOld == null
            || mVccsAccount == null
            || monitoredConference == null
            || monitoredConference!!.isUnsubscribed
        ) {
            Log.d(TAG, "leaveConference: Conditions not met, skipping leave command")
            return false
        }
        Log.d(TAG, "leaveConference: Unsubscribing from conference $monitoredConference")
        // Without details there is no bridge to unsubscribe from, so the leave is repeated when
        // the next list update supplies them.
        if (monitoredConference!!.details != null) {
            val bridgeUri = monitoredConference!!.details!!.bridgeNumber
            Log.d(TAG, "leaveConference: mVccsConferenceApi_old.Unsubscribe mVccsAccount.getId() : ${mVccsAccount!!.id} bridgeUri: $bridgeUri")
            mVccsConferenceApiOld!!.Unsubscribe(mVccsAccount!!.id, bridgeUri)
        } else {
            Log.d(TAG, "mPendingAction = conferenceDetails -> leaveConference()")
            mPendingAction = Consumer { conferenceDetails: ConferenceDetails? -> leaveConference() }
        }
        dispose(mUnsubscribeConferenceDisposable)
        Log.d(TAG, "leaveConference: forceUnsubscribe(null)")
        // This timer is a fallback. If the server's onUnsubscribe does not arrive within 1000 ms,
        // the unsubscribe is finished locally. forceUnsubscribe returns early once the conference
        // is marked unsubscribed, so whichever path runs second does nothing. The timer fires on
        // the main thread.
        mUnsubscribeConferenceDisposable = Observable.timer(
            1000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()
        ).subscribe {
            forceUnsubscribe(null)
        }
        leaveGroupChat()
        return true
    }

    /**
     * Deletes the collaboration chat room. The XMPP account matching the chat username is deleted
     * only for guest access, because it was created just for this conference.
     */
    private fun leaveGroupChat() {
        if (conferenceChatInfo != null) {
            val chatRoomApi: ChatRoomApiImpl = chatApi.chatRoomApi
            chatRoomApi.deleteCollabChatRoom(Jid.fromString(conferenceChatInfo!!.chatRoomJid))
            if (monitoredConference == null || !monitoredConference!!.isGuestAccess) return

            val collabAccount = mAccountsC.getAccount(AccountsFilter.ALL_USER_AT_DOMAIN(conferenceChatInfo!!.username, EAccountType.Xmpp))
            if (collabAccount != null) {
                mAccountsC.deleteAccount(collabAccount)
            }
        }
    }

    /**
     * Records whether a leave was started, which the kick handling and isConferenceLive consult.
     */
    fun leaveConference(): Boolean {
        mLeaveConferenceInProgress = leaveConference(false)
        return mLeaveConferenceInProgress
    }

    /**
     * The direct number is used only when an account is passed. isCalled stops a second dial for
     * the same conference. Video is used only when both the feature and the user setting allow it.
     * An invalid number or a failed call ends the conference.
     */
    private fun dialConference(account: Account?) {
        Preconditions.checkNotNull(mVccsAccount, "Collab account cannot be null at this point")
        if (monitoredConference == null || monitoredConference!!.details == null) {
            Log.w(TAG, "Local conference info is missing")
            fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateInvalid)
            return
        }
        val number = if (account == null) "" else mVccsAccount!!.directNumber
        val activeCall = mPhoneC.getActiveCall()
        Log.d(TAG, "Attempting to call $number. Currently active call is: '${(activeCall?.remoteUserWithDomain) ?: ""}'")
        val callAttemptRequired = !monitoredConference!!.isCalled
        val success: Boolean
        if (Validator.isValidUserName(number) || Validator.isValidPhoneNumber(number)) {
            if (callAttemptRequired) {
                success = if (mSettingsC.getBool(ESetting.FeatureVideo) && mSettingsC.getBool(ESetting.VideoEnabled)) {
                    mPhoneC.callVideo(number, account, true, sourcePath)
                } else {
                    mPhoneC.call(number, account, "", CallData.ECallType.Generic, true, sourcePath)
                }
                monitoredConference!!.isCalled = success
            } else {
                Log.w(TAG, "Bridge already called, not calling again..")
                success = true
            }
            // The stored direct number is cleared after each attempt, whether or not the call
            // succeeded.
            mVccsAccount!!.directNumber = ""
            if (!success) {
                Log.e(TAG, "Failed to call bridge: $number")
                fireOnCollabCallError(mPhoneC.lastError)
                leaveConference()
            } else {
                Log.d(TAG, "Successfully finished bridge call task for: $number, started from $sourcePath")
            }
        } else {
            Log.e(TAG, "Invalid bridge number: $number")
            fireOnCollabError(R.string.tCollab_Error_ConferenceCallInvalidNumber)
            Log.e(TAG, "Failed to call bridge: $number")
            leaveConference()
        }
    }

    /**
     * Appends the display name as an encoded query parameter. Example: "<url>" with name Ann gives
     * "<url>?displayName=Ann".
     */
    private fun addDisplayNameToUrl(url: String): String {
        // The display name comes from the primary account. An empty name is replaced by a
        // localised no-name text.
        val account: Account? = mEntityManager!!.findPrimaryAccount()
        var displayName: String? = "Imposter_" + Random().nextInt(1000)
        if (account != null) {
            displayName = account.getStr(EAccountSetting.DisplayName)
        }

        if (displayName!!.isEmpty()) {
            displayName = mContext.getString(R.string.tCollab_NoName)
        }

        return Uri.parse(url).buildUpon().appendQueryParameter("displayName", displayName).build().toString()
    }

    private fun getConferenceConnectionInfo(vccsAccount: SimpleVccsAccount, accessCode: String) {
        Log.d(TAG, "getConferenceConnectionInfo")
        dispose(mConferenceConnectionInfoDisposable)
        mConferenceConnectionInfoDisposable = mVccsConferenceApiRx!!
            .getConferenceConnectionInfo(vccsAccount.id, accessCode)
            .subscribe(
                { (_, _, data) ->
                    Preconditions.checkNotNull(monitoredConference, "Cannot invoke this when there is no conference")
                    // The user counts as host when the conference's bridge equals the bridge
                    // returned by the lookup. Only a non-host whose conference requires a PIN is
                    // stopped here to enter one, and the PIN entry then resubscribes through
                    // sendPinAuthentication.
                    monitoredConference!!.isHost = monitoredConference!!.bridgeSip == data.bridge
                    if (data.pinRequired && !monitoredConference!!.isHost) {
                        monitoredConference!!.isPinRequired = true
                        fireOnPinRequired()
                        mCoordinatedEventAggregatorPublishSide.sendCoordinatedEvent(CoordinatedEventType.COLLAB_PIN_REQUIRED, null)
                        return@subscribe
                    }
                    subscribeToConference()
                },
                { e ->
                    if (e is CollabConferenceFailure) {
                        val failureReason = e.failureReason
                        Log.e(TAG, "Conference connection info failed. Reason: $failureReason")
                        if (failureReason.contains(ERROR_CONFERENCE_NOT_FOUND)) {
                            fireOnCollabConnectionFailed()
                        }
                        leaveConference()
                    } else {
                        Log.fail(TAG, e)
                    }
                }
            )
    }

    private fun fireOnVccsConnectionChanged(vccsConnect: Boolean) {
        notifyObserver(INotificationAction { observer: ICollaborationObserver -> observer.onVccsConnectionChanged(vccsConnect) })
    }

    private fun fireOnConferenceChanged(conference: SimpleVccsConference) {
        notifyObserver(INotificationAction { observer: ICollaborationObserver -> observer.onConferenceChanged(conference) })
    }

    /**
     * Nothing is sent without a conference call or when all three lists are empty. Observers
     * receive copies of the lists, not the lists held by the diff.
     */
    private fun fireOnParticipantListChanged(
        added: List<ParticipantStatus?>, removed: List<ParticipantStatus?>,
        updated: List<ParticipantStatus?>
    ) {
        if (conferenceCall == null) {
            return
        }
        if (added.isEmpty() && removed.isEmpty() && updated.isEmpty()) {
            return
        }
        notifyObserver(
            INotificationAction { observer: ICollaborationObserver ->
                observer.onParticipantListChanged(
                    ArrayList<ParticipantStatus?>(added), ArrayList<ParticipantStatus?>(removed),
                    ArrayList<ParticipantStatus?>(updated)
                )
            })
    }

    private fun fireOnNewParticipantList(participants: List<ParticipantStatus?>) {
        notifyObserver(INotificationAction { observer: ICollaborationObserver ->
            observer.onNewParticipantList(
                ArrayList<ParticipantStatus?>(
                    participants
                )
            )
        })
    }

    internal fun fireOnCollabError(reason: Int) {
        notifyObserver(INotificationAction { observer: ICollaborationObserver -> observer.onCollabError(reason) })
    }

    private fun fireOnCollabCallError(error: BriaError) {
        notifyObserver(INotificationAction { observer: ICollaborationObserver -> observer.onCollabCallError(error) })
    }

    private fun fireOnCollabSubscribeFail(error: String) {
        notifyObserver(INotificationAction { observer: ICollaborationObserver -> observer.OnCollabSubscribeFail(error) })
    }

    private fun fireOnCollabConnectionFailed() {
        notifyObserver(INotificationAction { observer: ICollaborationObserver -> observer.onCollabConnectionFailed() })
    }

    private fun fireOnCollabEnded() {
        notifyObserver(INotificationAction { observer: ICollaborationObserver -> observer.onCollabEnded() })
    }

    private fun fireOnScreenshareStarted(url: String) {
        notifyObserver(INotificationAction { observer: ICollaborationObserver ->
            observer.onScreenshareStarted(
                url
            )
        })
    }

    private fun fireOnScreenshareStopped() {
        notifyObserver(INotificationAction { observer: ICollaborationObserver -> observer.onScreenshareStopped() })
    }

    private fun fireOnScreenshareUpdate() {
        notifyObserver(INotificationAction { observer: ICollaborationObserver -> observer.onScreenshareUpdate() })
    }

    private fun fireOnPresenterInfoChanged() {
        notifyObserver(INotificationAction { observer: ICollaborationObserver -> observer.onPresenterInfoChanged() })
    }

    private fun fireOnSelfKicked() {
        notifyObserver(INotificationAction { observer: ICollaborationObserver -> observer.onSelfKicked() })
    }

    private fun fireOnSelfJoinedConference() {
        notifyObserver(INotificationAction { observer: ICollaborationObserver -> observer.onSelfJoinedConference() })
    }

    private fun fireOnSelfNetworkMuteChanged() {
        notifyObserver(INotificationAction { observer: ICollaborationObserver -> observer.onSelfNetworkMuteChanged() })
    }

    internal fun fireOnCollabChatStarted() {
        notifyObserver(INotificationAction { observer: ICollaborationObserver -> observer.onCollabChatStarted() })
    }

    private fun fireOnParticipantVoiceActivityChanged(voiceActivityChange: VccsConference.OnVoiceActivityChanged) {
        notifyObserver(INotificationAction { observer: ICollaborationObserver ->
            observer.onParticipantVoiceActivityChanged(voiceActivityChange)
        })
    }

    private fun fireOnPinSubscriptionFailed(pin: String) {
        notifyObserver(INotificationAction { observer: ICollaborationObserver ->
            observer.onPinSubscriptionFailed(pin)
        })
    }

    private fun fireOnPinSubscriptionSuccess(pin: String) {
        notifyObserver(INotificationAction { observer: ICollaborationObserver ->
            observer.onPinSubscriptionSuccess(
                pin
            )
        })
    }

    private fun fireOnConferenceLockedSubscribeFailed() {
        notifyObserver(INotificationAction { observer: ICollaborationObserver -> observer.onConferenceLockedSubscribeFailed() })
    }

    private fun fireOnNetworkRecordingChanged(networkRecording: Boolean) {
        notifyObserver(INotificationAction { observer: ICollaborationObserver ->
            observer.onNetworkRecordingChanged(
                networkRecording
            )
        })
    }

    private fun fireOnConferenceIsLocked() {
        notifyObserver(INotificationAction { observer: ICollaborationObserver -> observer.onConferenceIsLocked() })
    }

    private fun fireOnPinRequired() {
        notifyObserver(INotificationAction { observer: ICollaborationObserver -> observer.onPinRequired() })
    }

    private fun fireKillCallActivity() {
        notifyObserver(INotificationAction { observer: ICollaborationObserver -> observer.onCollabKillActivity() })
    }

    private fun fireOnRequestVccsPrompt(joinLink: Uri?, sourcePath: String) {
        notifyObserver(INotificationAction { observer: ICollaborationObserver ->
            observer.onRequestVccsPrompt(joinLink, sourcePath)
        })
    }

    private fun fireOnSameVccsJoinRequested() {
        notifyObserver(INotificationAction { observer: ICollaborationObserver -> observer.onSameVccsJoinRequested() })
    }

    /**
     * Read on each access, so a settings change takes effect immediately, except for the one-time
     * wiring in init.
     */
    private val isCollabFeatureEnabled: Boolean
        get() = mSettingsC.getBool(ESetting.FeatureCollaboration)

    /**
     * Needs the feature flag, an initialised conference API, and the user-level collaboration
     * setting.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    val isCollabAvailable: Boolean
        get() = isCollabFeatureEnabled && mVccsConferenceApiOld != null
                && mSettingsC.getBool(ESetting.CollaborationEnabled)

    /**
     * Synchronized so that concurrent callers cannot dispose the same subscription at once. Null
     * or already-disposed subscriptions are skipped.
     */
    @Synchronized
    private fun dispose(disposable: Disposable?) {
        if (disposable != null && !disposable.isDisposed) {
            disposable.dispose()
        }
    }

    /**
     * Leaves and disables first, then disposes every subscription. This also cancels the 1000 ms
     * fallback timer that leaveConference just started, so no local unsubscribe runs afterwards.
     * Observers are detached and all conference state is reset.
     */
    fun destroy() {
        Log.d(TAG, "destroy: ")
        leaveConference()
        disableCollabAccount()
        dispose(mAccountTrackerDisposable)
        dispose(mUnsubscribeConferenceDisposable)
        dispose(mConferenceConnectionInfoDisposable)
        dispose(mSubscribeConferenceDisposable)
        dispose(mKickParticipantDisposable)
        dispose(mMuteParticipantDisposable)
        dispose(mMuteOthersParticipantDisposable)
        dispose(mChimeDisposable)
        dispose(mLockConferenceDisposable)
        dispose(mRecordingCallDisposable)
        dispose(mSetVideoLayoutDisposable)
        dispose(mSetVideoFloorDisposable)
        dispose(mLockBridgeMuteDisposable)
        dispose(mNetworkRecordingDisposable)
        dispose(mScreenSharePresenterDisposable)
        dispose(mXmppAccountInfoDisposable)
        dispose(mInitCollabChatDisposable)
        dispose(networkDisposable)
        if (mRxApi != null) {
            mRxApi!!.disconnectAll()
        }
        if (callsApiImpl != null) {
            callsApiImpl!!.removeListener(mCallsApiListener)
        }
        if (callsApiDisposable != null) {
            callsApiDisposable!!.dispose()
        }
        ParticipantManager.clear(true)
        voiceActivityChangeList.clear()
        mAccountsC.detachStateObserver(mAccountsListener)
        provisioning.detachObserver(mProvisioningCtrlObserver)
        monitoredConference = null
        mScheduledConference = null
        lastMonitoredConference = null
        conferenceChatInfo = null
        mLeaveConferenceInProgress = false
    }

    private fun notifyObserver(notification: INotificationAction<ICollaborationObserver>) {
        mObservers.notifyObservers(notification)
    }

    val observable: IObservable<ICollaborationObserver>
        get() = mObservers

    val collabXmppChatInfoObservable: Observable<Optional<CollabXmppChatInfo>>
        get() = mCollabXmppChatInfoSubject

    fun shouldKeepCollabOverlayScreen(): Boolean {
        return mKeepCollabOverlayScreen
    }

    companion object {
        private const val TAG = "CollaborationController"
        /**
         * Minimum gap, in milliseconds, between two accepted start requests.
         */
        private const val DOUBLE_TAP_START_TIMEOUT: Long = 4000

        const val COLLAB_ACCOUNT_NAME: String = "Collab SIP"
        private const val ERROR_PIN_REQUIRED = "PIN_REQUIRED"
        private const val ERROR_CONFERENCE_LOCKED = "CONFERENCE_LOCKED"
        private const val ERROR_CONFERENCE_NOT_FOUND = "CONFERENCE_NOT_FOUND"

        private fun debug(ps: ParticipantStatus?): String {
            if (ps == null) {
                return "null"
            }
            return "id: ${ps.userId} call status: ${ps.callStatus} ${ps.xmppUsername} ${ps.displayName}"
        }

        /**
         * Each entry is prefixed with ", ". Example: two participants give ", id: … , id: …". A
         * null list gives "null" and an empty list gives an empty string.
         */
        private fun List<ParticipantStatus?>?.debug(): String {
            if (this == null) {
                return "null"
            }
            var s = ""
            for (p in this) {
                s += ", " + debug(p)
            }
            return s
        }
    }
}
