package com.lanvino.common.controller.contacts.local.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.voip.R;

/**
 * A number or SIP address of a contact. {@link #getSubType()} is the address book's phone type
 * ({@link Phone#TYPE_MOBILE}, ...; {@link Phone#TYPE_CUSTOM} with a label of its own), or
 * {@link #SUBTYPE_SOFTPHONE}. Written in Java because callers read it both as {@code number} and
 * {@code getNumber()}.
 */
public class PhoneNumber implements Parcelable {
    public static final int SUBTYPE_SOFTPHONE = -999;

    public enum MainType {
        PHONE_NUMBER,
        SIP_ADDRESS
    }

    private final MainType mMainType;
    private final int mSubType;
    private String mNumber;
    @Nullable
    private final String mSubtypeLabel;

    public PhoneNumber(@NonNull MainType mainType, int subType, @NonNull String number) {
        this(mainType, subType, number, null);
    }

    public PhoneNumber(@NonNull MainType mainType, int subType, @NonNull String number, @Nullable String subtypeLabel) {
        mMainType = mainType;
        mSubType = subType;
        mNumber = number;
        mSubtypeLabel = subtypeLabel;
    }

    /** {@code number} as shown: without its {@code @domain} unless {@code showDomain}. */
    @NonNull
    public static String getNumber(@NonNull String number, boolean showDomain) {
        int at = number.indexOf('@');
        return showDomain || at < 0 ? number : number.substring(0, at);
    }

    @NonNull
    public String getNumber() {
        return mNumber;
    }

    @NonNull
    public String getNumber(boolean showDomain) {
        return getNumber(mNumber, showDomain);
    }

    public void setNumber(@NonNull String number) {
        mNumber = number;
    }

    @NonNull
    public MainType getMainType() {
        return mMainType;
    }

    public int getSubType() {
        return mSubType;
    }

    /** True when the type is a label the user typed. */
    public boolean isCustom() {
        return mSubType == Phone.TYPE_CUSTOM;
    }

    @NonNull
    public String getSubtypeLabel() {
        return mSubtypeLabel == null ? "" : mSubtypeLabel;
    }

    /** The type's name, as the address book shows it. */
    @NonNull
    public String getSubTypeString(@NonNull Context context) {
        if (mSubType == SUBTYPE_SOFTPHONE) {
            return context.getString(R.string.tPhoneTypeSoftphone);
        }
        if (mMainType == MainType.SIP_ADDRESS) {
            return SipAddress.getTypeLabel(context.getResources(), mSubType, mSubtypeLabel).toString();
        }
        return Phone.getTypeLabel(context.getResources(), mSubType, mSubtypeLabel).toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(mMainType.name());
        dest.writeInt(mSubType);
        dest.writeString(mNumber);
        dest.writeString(mSubtypeLabel);
    }

    public static final Creator<PhoneNumber> CREATOR = new Creator<PhoneNumber>() {
        @Override
        public PhoneNumber createFromParcel(Parcel in) {
            return new PhoneNumber(MainType.valueOf(in.readString()), in.readInt(), in.readString(), in.readString());
        }

        @Override
        public PhoneNumber[] newArray(int size) {
            return new PhoneNumber[size];
        }
    };

    @NonNull
    @Override
    public String toString() {
        return "PhoneNumber(" + mMainType + ", " + mSubType + ", " + mNumber + ")";
    }
}
