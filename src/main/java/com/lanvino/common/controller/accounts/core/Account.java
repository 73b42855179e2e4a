package com.lanvino.common.controller.accounts.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;

/**
 * One account held by the accounts controller ({@link IAccounts}). Its settings are in its
 * {@link AccountData}; a temporary account is not kept across restarts.
 */
public class Account {
    private final AccountData mData;
    private final boolean mTemporary;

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
