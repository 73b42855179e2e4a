package com.lanvino.common.controller.phone;

import android.content.Context;
import android.media.AudioManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.phone.callsapi.CallsApiExistenceNotifier;
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.observers.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SipAddressUtils;
import com.lanvino.common.util.SyncObservableDelegate;

import java.util.List;

/**
 * The phone: the calls of the SIP stack, the one in focus, the microphone and the audio route.
 * Observers hear when a call connects and when one ends; the calls API ({@link #getCallsApi()})
 * gives the same calls to the screens and notifications.
 */
public class PhoneController {
    private static final String TAG = "PhoneController";

    private final Context mContext;
    private final IAccounts mAccounts;
    private final CallManager mCallManager;
    private final CallsApiImpl mCallsApi;
    private final AudioManager mAudioManager;
    private final SyncObservableDelegate<IPhoneCtrlEvents> mObservable = new SyncObservableDelegate<>();
    /** The call connected last, while it is up. */
    @Nullable
    private CallData mActiveCall;
    private BriaError mLastError;

    private final CallManager.IObserver mCallObserver = new CallManager.IObserver() {
        @Override
        public void onNewCall(@NonNull CallData call) {
        }

        @Override
        public void onCallStateChanged(@NonNull CallData call) {
            if (call.getCallState() == ECallStates.STATE_CONNECTED) {
                mActiveCall = call;
                int count = getCallCount();
                mObservable.notifyObservers(o -> o.onCallConnected(count));
            }
        }

        @Override
        public void onCallEnded(@NonNull CallData call) {
            if (mActiveCall == call) {
                mActiveCall = null;
                for (CallData other : mCallManager.getCallListCopy()) {
                    if (other.getCallState() == ECallStates.STATE_CONNECTED) mActiveCall = other;
                }
            }
            BriaGraph.getCallLogRepo().putEndedCall(call);
            // The ended call is still listed while its end is told.
            int count = getCallCount() - 1;
            mObservable.notifyObservers(o -> o.onCallEnded(count));
        }
    };

    public PhoneController(@NonNull Context context, @NonNull IAccounts accounts, @NonNull SipStackManager sipStackManager) {
        mContext = context;
        mAccounts = accounts;
        mCallManager = sipStackManager.getCallManager();
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mCallManager.getObservable().attachWeakObserver(mCallObserver);
        mCallsApi = new CallsApiImpl(this, mCallManager);
        CallsApiExistenceNotifier.onCreated(mCallsApi);
    }

    @NonNull
    public IObservable<IPhoneCtrlEvents> getObservable() {
        return mObservable;
    }

    @NonNull
    public CallsApiImpl getCallsApi() {
        return mCallsApi;
    }

    /** The connected call in focus, or null. */
    @Nullable
    public CallData getActiveCall() {
        return mActiveCall;
    }

    @Nullable
    public CallData getCall(int callId) {
        return mCallManager.getCall(callId);
    }

    @NonNull
    public List<CallData> getCallListCopy() {
        return mCallManager.getCallListCopy();
    }

    public int getCallCount() {
        return mCallManager.getCallListCopy().size();
    }

    @NonNull
    public IPhoneCtrlEvents.EPhoneState getPhoneState() {
        List<CallData> calls = mCallManager.getCallListCopy();
        if (calls.isEmpty()) return IPhoneCtrlEvents.EPhoneState.eIdle;
        return mActiveCall != null ? IPhoneCtrlEvents.EPhoneState.eInCall : IPhoneCtrlEvents.EPhoneState.eRinging;
    }

    /** True while calls are merged into one conference; calls here are never merged. */
    public boolean isConferenceCall() {
        return false;
    }

    public boolean isMicrophoneMuted() {
        return mCallManager.isMicrophoneMuted();
    }

    public void setMicrophoneMute(boolean mute) {
        Log.d(TAG, "setMicrophoneMute " + mute);
        mCallManager.setMicrophoneMuted(mute);
    }

    @NonNull
    public EPhoneAudioOutput getPhoneAudioOutput() {
        return mAudioManager.isSpeakerphoneOn() ? EPhoneAudioOutput.Speaker : EPhoneAudioOutput.Earpiece;
    }

    public boolean call(@NonNull String number, @NonNull Account account, @NonNull String displayName, @NonNull String source) {
        return makeCall(number, account, displayName, false, false, source);
    }

    public boolean call(@NonNull String number, @Nullable Account account, @Nullable String displayName,
                        @NonNull CallData.ECallType type, @NonNull String source) {
        return makeCall(number, account, displayName, false, false, source);
    }

    /** {@code vccs}: the call goes to the conference bridge. */
    public boolean call(@NonNull String number, @Nullable Account account, @Nullable String displayName,
                        @NonNull CallData.ECallType type, boolean vccs, @NonNull String source) {
        return makeCall(number, account, displayName, false, vccs, source);
    }

    public boolean callVideo(@NonNull String number, @Nullable Account account, @Nullable String displayName,
                             @NonNull String source) {
        return makeCall(number, account, displayName, true, false, source);
    }

    public boolean callVideo(@NonNull String number, @Nullable Account account, boolean vccs, @NonNull String source) {
        return makeCall(number, account, null, true, vccs, source);
    }

    /** Calls {@code number} with the custom calling prefix ({@link ESetting#CustomPrefix}) before it. */
    public boolean prefixCall(@NonNull String number, @NonNull Account account, @NonNull String displayName,
                              @NonNull String source) {
        String prefix = Settings.get(mContext).getStr(ESetting.CustomPrefix);
        return makeCall((prefix == null ? "" : prefix) + number, account, displayName, false, false, source);
    }

    /** Recording a call can be turned off while a call is connected. */
    public boolean isTurnOffRecordingPossible() {
        return mActiveCall != null;
    }

    /** Why the last call could not be made. */
    public BriaError getLastError() {
        return mLastError;
    }

    /**
     * Calls {@code number} (a user, or user@domain) from {@code account}, or from the primary
     * account when none is given; false, with {@link #getLastError()} set, when it cannot.
     */
    private boolean makeCall(@NonNull String number, @Nullable Account account, @Nullable String displayName,
                             boolean video, boolean vccs, @NonNull String source) {
        Log.d(TAG, "call from " + source + ", video " + video);
        Account from = account != null ? account : mAccounts.getPrimaryAccount();
        String user = SipAddressUtils.unSipify(number);
        if (from == null) {
            mLastError = new BriaError(mContext.getString(R.string.tCallErrorNoAccount));
            return false;
        }
        if (user.isEmpty()) {
            mLastError = new BriaError(mContext.getString(R.string.tCallErrorInvalidNumber));
            return false;
        }
        String remoteUri = "sip:" + (user.contains("@") ? user : user + "@" + from.getStr(EAccountSetting.Domain));
        String name = displayName == null || displayName.isEmpty() ? SipAddressUtils.removeDomain(user) : displayName;
        mCallManager.call(from, remoteUri, name, video, vccs);
        return true;
    }

    /** Rejects the ringing VoIP call {@code callId}; it then ends. */
    public void incomingVoipCallDeclined(int callId) {
        Log.d(TAG, "incomingVoipCallDeclined " + callId);
        mCallManager.end(callId);
    }
}
