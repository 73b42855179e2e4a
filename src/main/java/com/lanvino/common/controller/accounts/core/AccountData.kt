package com.lanvino.common.controller.accounts.core

import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.branding.EAccountType
import java.util.concurrent.ConcurrentHashMap

/**
 * The settings of one account. A setting it has not set reads as its
 * [EAccountSetting.defaultValue]. It is changed only through a [Transaction] handed to
 * [IAccounts.updateAccount], so the accounts' observers hear of every change.
 */
class AccountData(
    val id: Int,
    val type: EAccountType,
    values: Map<EAccountSetting, String> = emptyMap()
) : ISettingsReader<EAccountSetting> {

    private val mValues = ConcurrentHashMap(values)

    /** `TYPE|user|domain`, e.g. `XMPP|alice|example.com`; unique among the accounts. */
    val identifier: String
        get() = "${type.name.uppercase()}|${getStr(EAccountSetting.UserName).orEmpty()}|" +
                getStr(EAccountSetting.Domain).orEmpty()

    override fun getStr(key: EAccountSetting): String? = mValues[key] ?: key.defaultValue?.toString()

    /** A new, empty set of changes to this account; apply it with [IAccounts.updateAccount]. */
    fun getTransaction(): Transaction = Transaction()

    /** A copy of the values this account has set. */
    internal val values: Map<EAccountSetting, String>
        get() = HashMap(mValues)

    /** Applies [transaction] and returns the settings whose value it changed. */
    internal fun commit(transaction: Transaction): Set<EAccountSetting> {
        val changed = LinkedHashSet<EAccountSetting>()
        synchronized(mValues) {
            for ((key, value) in transaction.changes) {
                val old = getStr(key)
                if (value == null) mValues.remove(key) else mValues[key] = value
                if (getStr(key) != old) changed.add(key)
            }
        }
        return changed
    }

    override fun toString(): String = "AccountData($id, $identifier)"

    /** Changes to an account's settings, applied together; null returns a setting to its default. */
    class Transaction {
        internal val changes = LinkedHashMap<EAccountSetting, String?>()

        fun set(key: EAccountSetting, value: String?): Transaction {
            changes[key] = value
            return this
        }

        fun set(key: EAccountSetting, value: Boolean): Transaction = set(key, value.toString())
    }
}
