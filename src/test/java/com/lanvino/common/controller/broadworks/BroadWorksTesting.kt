package com.lanvino.common.controller.broadworks

import android.os.Looper
import com.counterpath.sdk.XmppServer
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.broadworks.BroadWorksXsiServer
import org.robolectric.Shadows.shadowOf
import java.time.OffsetDateTime

/**
 * The XSI server stand-in with alice@example.com (password secret, one missed call) and a
 * 250-entry directory in which every 50th entry is a Smith; the settings point the app at it.
 */
internal fun startXsiServer(): BroadWorksXsiServer {
    val server = BroadWorksXsiServer()
    server.addUser("alice@example.com", "secret")
    for (n in 1..250) server.addDirectoryEntry("user$n@example.com", "First$n", if (n % 50 == 0) "Smith" else "Doe$n",
            "+1555000${"%04d".format(n)}", "${1000 + n}", "+1666000${"%04d".format(n)}", "user$n@example.com")
    server.addCallLog("alice@example.com", "missed", "+15550000007", "First7 Doe7", OffsetDateTime.parse("2026-12-16T10:00:00Z"))
    BriaGraph.settings.set(ESetting.BroadWorksXsiServer, server.url)
    BriaGraph.settings.set(ESetting.BroadWorksXsiUsername, "alice@example.com")
    BriaGraph.settings.set(ESetting.ProvisioningPassword, "secret")
    return server
}

/** Adds an enabled SIP account with [settings], which registers through the engine's stand-in. */
internal fun registerSipAccount(vararg settings: Pair<EAccountSetting, String>): Account =
    registerAccount(EAccountType.Sip, "example.com", *settings)

/** Adds alice's enabled XMPP account at [domain], whose roster the XMPP stand-in holds as [roster], and waits for the roster. */
internal fun registerXmppAccount(domain: String = "example.com", vararg roster: XmppServer.RosterItem): Account {
    XmppServer.get(BriaGraph.sipStackManager.sipPhone, domain).setRoster("alice@$domain", roster.toList())
    val account = registerAccount(EAccountType.Xmpp, domain)
    waitFor("the roster") { BriaGraph.xmppBuddies.getAllBuddies().count { it.accountIdentifier == account.identifier } == roster.size }
    return account
}

private fun registerAccount(type: EAccountType, domain: String, vararg settings: Pair<EAccountSetting, String>): Account {
    val template = AccountTemplate("Alice", type)
    template.set(EAccountSetting.UserName, "alice")
    template.set(EAccountSetting.Domain, domain)
    template.set(EAccountSetting.Password, "secret")
    template.set(EAccountSetting.Enabled, "true")
    settings.forEach { (key, value) -> template.set(key, value) }
    val account = BriaGraph.accounts.createAccount(template).account!!
    waitFor("the registration") { account.state == ERegistrationState.Registered }
    return account
}

/** Runs the main looper until [condition] holds; fails after 10 seconds. */
internal fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
