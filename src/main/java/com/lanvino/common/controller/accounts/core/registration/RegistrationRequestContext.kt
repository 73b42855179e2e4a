package com.lanvino.common.controller.accounts.core.registration

/** What asked for a set of registration actions; the actions are queued with it. */
class RegistrationRequestContext(val origin: IOrigin) {

    interface IOrigin {
        val name: String
    }

    /** The manager's own entry points. */
    enum class EOrigin : IOrigin {
        OnCreate,
        OnEnable,
        OnDisable,
        OnDelete,
        OnShutdown,
        OnBackground,
        OnForeground,
        OnUpdate,
        OnSettingsChanged,
    }

    /** Any other origin, named by its caller (an engine callback, a timer). */
    class Origin(override val name: String) : IOrigin

    override fun toString(): String = "RegistrationRequestContext(${origin.name})"
}
