package com.counterpath.sdk.android

import android.content.Context
import com.counterpath.sdk.SipPhone

/** Stand-in for the vendor engine's Android phone: a [SipPhone] bound to the app's context. */
class SipPhoneAndroid(val context: Context) : SipPhone()
