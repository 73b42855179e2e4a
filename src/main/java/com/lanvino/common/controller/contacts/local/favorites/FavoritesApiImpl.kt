/*
 * Stores favourites in the private "favorites" preferences, with the id as a string key and the
 * type's name as the value. A BehaviorProcessor mirrors them, loaded once at construction, so
 * trackCurrentFavorites gives the current map and then each change. Adding and removing each write
 * the preference first, then emit the new map through changed.
 */
package com.lanvino.common.controller.contacts.local.favorites

import android.content.Context
import com.lanvino.voip.ui.main.contacts.LdapDataType
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The user's favourite contacts: contact id and the directory ([LdapDataType]) it comes from,
 * kept across restarts.
 */
class FavoritesApiImpl(context: Context) {
    private val mPrefs = context.applicationContext.getSharedPreferences("favorites", Context.MODE_PRIVATE)
    /**
     * Keys go through toInt and values through valueOf, so a non-numeric key or an unknown type
     * name throws here.
     */
    private val mFavorites = BehaviorProcessor.createDefault<Map<Int, LdapDataType>>(
        mPrefs.all.entries.associate { it.key.toInt() to LdapDataType.valueOf(it.value as String) }
    )

    fun isContactFavoriteByCurrentOwner(id: Int): Boolean = mFavorites.value!!.containsKey(id)

    suspend fun addFavorite(id: Int, type: LdapDataType) = withContext(Dispatchers.IO) {
        // commit blocks until written, hence the IO dispatcher.
        mPrefs.edit().putString(id.toString(), type.name).commit()
        changed { it + (id to type) }
    }

    fun removeFavorite(id: Int) {
        // apply writes in the background, so subscribers see the removal before it reaches disk.
        mPrefs.edit().remove(id.toString()).apply()
        changed { it - id }
    }

    /** The favourites now and after each change. */
    fun trackCurrentFavorites(): Flowable<Map<Int, LdapDataType>> = mFavorites.onBackpressureLatest()

    /**
     * Read, update and emit run under one lock, so an add and a remove on different threads cannot
     * both start from the same old map.
     */
    @Synchronized
    private fun changed(update: (Map<Int, LdapDataType>) -> Map<Int, LdapDataType>) {
        mFavorites.onNext(update(mFavorites.value!!))
    }
}
