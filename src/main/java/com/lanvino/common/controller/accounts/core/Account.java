package com.lanvino.common.controller.accounts.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.counterpath.sdk.XmppAccount;

import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;

/**
 * One account held by the accounts controller ({@link IAccounts}). Its settings are in its
 * {@link AccountData}; a temporary account is not kept across restarts.
 */
public class Account {
    private final AccountData mData;
    private final boolean mTemporary;
    /** Set by the accounts controller when it starts the account's registration. */
    @Nullable
    private volatile AbstractRegistrationManager mRegistrationManager;

    public Account(@NonNull AccountData data, boolean temporary) {
        mData = data;
        mTemporary = temporary;
    }

    public int getId() {
        return mData.getId();
    }

    @NonNull
    public String getIdentifier() {
        return mData.getIdentifier();
    }

    @NonNull
    public EAccountType getType() {
        return mData.getType();
    }

    public boolean isEnabled() {
        return mData.getBool(EAccountSetting.Enabled);
    }

    public boolean isTemporary() {
        return mTemporary;
    }

    /** The account's registration state; Unregistered before its registration starts. */
    @NonNull
    public ERegistrationState getState() {
        AbstractRegistrationManager manager = mRegistrationManager;
        return manager == null ? ERegistrationState.Unregistered : manager.getState();
    }

    /** Whether push notifications stand for the account's connection (its XMPP push channel is registered). */
    public boolean isPushRegistered() {
        AbstractRegistrationManager manager = mRegistrationManager;
        return manager != null && manager.isPushRegistered();
    }

    /**
     * Brings the account's connection up as if the app were in the foreground; the app's background
     * state stays, so an account on push goes back to it after its time.
     */
    public void forceForeground() {
        AbstractRegistrationManager manager = mRegistrationManager;
        if (manager != null) {
            manager.forceForeground();
        }
    }

    /** The engine's XMPP account, once the account's XMPP channel has made it. */
    @Nullable
    public XmppAccount getXmppAccount() {
        AbstractRegistrationManager manager = mRegistrationManager;
        return manager == null ? null : (XmppAccount) manager.getSdkAccount(ERegistrationChannel.Xmpp);
    }

    @Nullable
    AbstractRegistrationManager getRegistrationManager() {
        return mRegistrationManager;
    }

    void setRegistrationManager(@Nullable AbstractRegistrationManager registrationManager) {
        mRegistrationManager = registrationManager;
    }

    @NonNull
    public AccountData getData() {
        return mData;
    }

    @Nullable
    public String getStr(@NonNull EAccountSetting key) {
        return mData.getStr(key);
    }

    public boolean getBool(@NonNull EAccountSetting key) {
        return mData.getBool(key);
    }

    public int getInt(@NonNull EAccountSetting key) {
        return mData.getInt(key);
    }

    @NonNull
    @Override
    public String toString() {
        return "Account(" + getId() + ", " + getIdentifier() + (mTemporary ? ", temporary)" : ")");
    }
}
