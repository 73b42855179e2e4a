package com.lanvino.common.controller.settings.core

import android.content.Context
import android.content.SharedPreferences
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.controller.settings.branding.AccountTemplatesProvider
import com.lanvino.common.controller.settings.core.defaults.SettingDefaults
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import java.lang.ref.WeakReference
import java.util.EnumSet

/**
 * The app-wide settings, kept in the app's SharedPreferences as text under each key's name. A key
 * that was never set reads as its default ([SettingDefaults]).
 *
 * Observers are held weakly and told synchronously, on the writer's thread, after a value really
 * changed.
 */
class Settings(context: Context) : ISettings<ESetting> {

    companion object {
        private const val TAG = "Settings"
        /** Lower case, so it never meets an [ESetting] name. */
        private const val KEY_OWNER = "owner"

        @Volatile
        private var sInstance: Settings? = null

        /** The one Settings of the application that [context] belongs to. */
        @JvmStatic
        fun get(context: Context): Settings {
            val appContext = context.applicationContext
            sInstance?.let { if (it.mAppContext === appContext) return it }
            synchronized(this) {
                val current = sInstance
                if (current != null && current.mAppContext === appContext) return current
                return Settings(appContext).also { sInstance = it }
            }
        }
    }

    private val mAppContext: Context = context.applicationContext
    private val mPrefs: SharedPreferences =
        mAppContext.getSharedPreferences(mAppContext.packageName + "_preferences", Context.MODE_PRIVATE)
    private val mDefaults = SettingDefaults.get(mAppContext)
    private val mObservers = ArrayList<Pair<WeakReference<ISettingsObserver>, Set<ESetting>>>()
    private val mOwnerObservers = SyncObservableDelegate<ISettingsOwnerObserver>()

    val accountTemplatesProvider = AccountTemplatesProvider()

    override fun getStr(key: ESetting): String? = mPrefs.getString(key.name, null) ?: mDefaults.getStr(key)

    override fun set(key: ESetting, value: String?) {
        val changed = synchronized(mPrefs) {
            val old = getStr(key)
            val editor = mPrefs.edit()
            if (value == null) editor.remove(key.name) else editor.putString(key.name, value)
            editor.apply()
            getStr(key) != old
        }
        if (changed) {
            Log.d(TAG, "$key changed")
            notifyObservers(key)
        }
    }

    /**
     * Tells [observer] of each change of one of [keys]. Attaching it again replaces its keys. It is
     * held weakly, so the caller keeps it in a field.
     */
    fun attachWeakObserver(observer: ISettingsObserver, keys: Set<ESetting>) {
        val watched: Set<ESetting> = if (keys.isEmpty()) emptySet() else EnumSet.copyOf(keys)
        synchronized(mObservers) {
            mObservers.removeAll { it.first.get().let { o -> o == null || o === observer } }
            mObservers.add(Pair(WeakReference(observer), watched))
        }
    }

    /** Tells [observer], held weakly, when the settings pass to another owner ([setOwner]). */
    fun attachWeakOwnerObserver(observer: ISettingsOwnerObserver) {
        mOwnerObservers.attachWeakObserver(observer)
    }

    /** Who the settings belong to ([setOwner]); null until someone logs in. */
    fun getOwner(): String? = mPrefs.getString(KEY_OWNER, null)

    /**
     * Records who the settings belong to (the user logged in through provisioning). A different
     * owner than the stored one tells the owner observers.
     */
    fun setOwner(owner: String?) {
        synchronized(mPrefs) {
            if (owner == mPrefs.getString(KEY_OWNER, null)) return
            mPrefs.edit().putString(KEY_OWNER, owner).apply()
        }
        Log.i(TAG, "Settings owner changed")
        mOwnerObservers.notifyObservers { it.onOwnerChanged() }
    }

    private fun notifyObservers(key: ESetting) {
        val toTell = synchronized(mObservers) {
            mObservers.removeAll { it.first.get() == null }
            mObservers.filter { key in it.second }.mapNotNull { it.first.get() }
        }
        for (observer in toTell) {
            observer.onSettingsChanged(EnumSet.of(key))
        }
    }
}
