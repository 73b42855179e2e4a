package com.lanvino.common.controller.settings

/**
 * Reads settings keyed by [E]. Values are kept as text: the typed readers parse [getStr], and
 * read a value that does not parse as false or 0.
 */
interface ISettingsReader<E> {
    fun getStr(key: E): String?

    fun getBool(key: E): Boolean = "true".equals(getStr(key), ignoreCase = true)

    fun getInt(key: E): Int = getStr(key)?.toIntOrNull() ?: 0

    fun getLong(key: E): Long = getStr(key)?.toLongOrNull() ?: 0L
}
