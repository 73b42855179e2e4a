package com.lanvino.common.controller.settings

/** Reads and writes settings keyed by [E]. Setting null returns a key to its default. */
interface ISettings<E> : ISettingsReader<E> {
    fun set(key: E, value: String?)

    fun set(key: E, value: Boolean) = set(key, value.toString())

    fun set(key: E, value: Int) = set(key, value.toString())

    fun set(key: E, value: Long) = set(key, value.toString())
}
