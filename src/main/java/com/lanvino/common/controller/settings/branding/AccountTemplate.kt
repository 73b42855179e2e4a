package com.lanvino.common.controller.settings.branding

import com.lanvino.common.controller.settings.EAccountSetting

/**
 * The settings a new account of [type] starts with; settings it does not set keep their
 * [EAccountSetting.defaultValue].
 */
class AccountTemplate(val name: String, val type: EAccountType) {

    private val mValues = HashMap<EAccountSetting, String>()

    /** A template named [name] that starts as a copy of [base]. */
    constructor(name: String, base: AccountTemplate) : this(name, base.type) {
        mValues.putAll(base.mValues)
    }

    /** Sets [key] for the new account; null leaves it at its default. */
    fun set(key: EAccountSetting, value: String?) {
        if (value == null) mValues.remove(key) else mValues[key] = value
    }

    /** A copy of the values set on this template. */
    internal val values: Map<EAccountSetting, String>
        get() = HashMap(mValues)

    override fun toString(): String = "AccountTemplate($name, $type)"
}
