package com.lanvino.common.controller.phone.callsapi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.SipAddressUtils;

/** One call's live data, as the calls API hands it out; it reads through to the call's {@link CallData}. */
public class CallInfo {
    public enum ECallState {
        INCOMING,
        DIALING,
        ACTIVE,
        ENDED
    }

    private final CallData mCall;

    public CallInfo(@NonNull CallData call) {
        mCall = call;
    }

    public int getCallId() {
        return mCall.getCallId();
    }

    @NonNull
    public String getRemoteDisplayName() {
        return mCall.getRemoteDisplayName();
    }

    /** Replaces the name shown for the caller, e.g. with a matching contact's; null keeps it. */
    public void setRemoteDisplayName(@Nullable String name) {
        if (name != null) mCall.setRemoteDisplayName(name);
    }

    @NonNull
    public String getRemoteUri() {
        return mCall.getRemoteUri();
    }

    public boolean isIncoming() {
        return mCall.isIncoming();
    }

    public boolean isIncomingVideoCall() {
        return mCall.isIncoming() && mCall.isVideo();
    }

    public boolean isAutoAnswer() {
        return mCall.isAutoAnswer();
    }

    public boolean isVccsCall() {
        return mCall.isVccsCall();
    }

    @Nullable
    public Account getAccount() {
        return mCall.getAccount();
    }

    @NonNull
    public ECallState getState() {
        switch (mCall.getCallState()) {
            case STATE_CONNECTED:
                return ECallState.ACTIVE;
            case STATE_DIALING:
                return ECallState.DIALING;
            case STATE_DISCONNECTED:
                return ECallState.ENDED;
            default:
                return ECallState.INCOMING;
        }
    }

    /** What a contact's number is matched against: the remote user, without scheme and domain. */
    @NonNull
    public String getSearchData() {
        return SipAddressUtils.removeDomain(SipAddressUtils.unSipify(mCall.getRemoteUri()));
    }

    @NonNull
    @Override
    public String toString() {
        return "CallInfo(" + mCall + ")";
    }
}
