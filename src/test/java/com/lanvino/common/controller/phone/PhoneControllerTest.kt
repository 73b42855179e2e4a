/*
 * Drives the phone controller with calls injected into the SIP call engine, checking call state,
 * account matching, mute and the order of events. One list records two sources: the calls API
 * listener, through its new, updated and ended callbacks, and the phone observer, through its
 * connected and ended callbacks. The first test checks the exact order in which they fire, and the
 * second checks how outgoing calls choose an account and report their failures.
 */
package com.lanvino.common.controller.phone

import com.counterpath.sdk.SipCallApi
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.phone.callsapi.CallsApiExistenceNotifier
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.CallData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoneControllerTest {
    private val engine = SipCallApi.get(BriaGraph.sipStackManager.sipPhone)
    private val phone = BriaGraph.phoneCtrl
    private val told = ArrayList<String>()
    /**
     * Records calls API events as "new id first", "updated id state" and "ended id last". The
     * flags say whether the call was the first one to start or the last one to end.
     */
    private val listener = object : CallsApiAdapter() {
        override fun onNewCall(newCall: CallInfo, first: Boolean) { told.add("new ${newCall.getCallId()} $first") }
        override fun onCallUpdated(call: CallInfo) { told.add("updated ${call.getCallId()} ${call.getState()}") }
        override fun onCallEnded(endedCall: CallInfo, last: Boolean) { told.add("ended ${endedCall.getCallId()} $last") }
    }
    /**
     * Records the phone observer's events with the number of calls, as "connected n" and "left n".
     */
    private val observer = object : PhoneObserverAdapter() {
        override fun onCallConnected(numberOfCalls: Int) { told.add("connected $numberOfCalls") }
        override fun onCallEnded(numberOfCalls: Int) { told.add("left $numberOfCalls") }
    }

    @Test
    fun incomingCallFromTheEngineIsAnsweredMutedAndEnded() {
        val template = AccountTemplate("Alice", EAccountType.Sip)
        template.set(EAccountSetting.UserName, "alice")
        template.set(EAccountSetting.Domain, "example.com")
        template.set(EAccountSetting.Password, "secret")
        val account = BriaGraph.accounts.createAccount(template).account!!
        // The first value of the existence notifier's flowable is the calls API the phone
        // controller already holds.
        val callsApi = CallsApiExistenceNotifier.getFlowable().blockingFirst()
        assertSame(phone.callsApi, callsApi)
        callsApi.addListener(listener)
        phone.observable.attachWeakObserver(observer)

        val first = engine.receiveCall("sip:alice@example.com", "sip:bob@example.org", "Bob")
        val incoming = callsApi.getIncomingCall()!!
        assertEquals("bob", incoming.getSearchData())
        // The incoming call is matched to the account whose user and domain equal the called URI.
        assertEquals(account.identifier, incoming.getAccount()!!.identifier)
        assertEquals(IPhoneCtrlEvents.EPhoneState.eRinging, phone.phoneState)
        assertTrue(callsApi.answer())
        assertEquals(first, phone.activeCall!!.callId)
        assertNull(callsApi.getIncomingCall())

        phone.setMicrophoneMute(true)
        assertTrue(phone.isMicrophoneMuted)
        val second = engine.receiveCall("sip:carol@example.com", "sip:dave@example.org", "Dave")
        // A call to an address that no account has gets no account, yet it still counts as a
        // second call.
        assertNull(callsApi.getIncomingCall()!!.getAccount())
        assertEquals(2, phone.callCount)
        // Declining the second call keeps the phone in the call state of the first one.
        phone.incomingVoipCallDeclined(second)
        assertEquals(IPhoneCtrlEvents.EPhoneState.eInCall, phone.phoneState)
        // Hanging up succeeds once; a second hang-up of the same call returns false.
        assertTrue(callsApi.hangup(first))
        assertFalse(callsApi.hangup(first))

        assertEquals(IPhoneCtrlEvents.EPhoneState.eIdle, phone.phoneState)
        assertNull(phone.activeCall)
        // The declined call is reported to the observer ("left 1") before the calls API reports it
        // ended with last false. The first call ends with "left 0" and then last true.
        assertEquals(
            listOf("new $first true", "connected 1", "updated $first ACTIVE", "new $second false",
                "left 1", "ended $second false", "left 0", "ended $first true"),
            told
        )
    }

    @Test
    fun outgoingCallsGoFromThePrimaryAccountOrFailWithAReason() {
        // With no account at all, the call fails and lastError holds the reason.
        assertFalse(phone.call("bob", null, null, CallData.ECallType.Generic, "test"))
        assertEquals("No account is active to make the call.", phone.lastError.description)

        val template = AccountTemplate("Alice", EAccountType.Sip)
        template.set(EAccountSetting.UserName, "alice")
        template.set(EAccountSetting.Domain, "example.com")
        template.set(EAccountSetting.Password, "secret")
        // This account is also enabled, which the outgoing calls below go out through.
        template.set(EAccountSetting.Enabled, "true")
        val account = BriaGraph.accounts.createAccount(template).account!!
        // "sip:" has no user part, so the call is refused as an invalid number.
        assertFalse(phone.call("sip:", account, "Bob", "test"))
        assertEquals("The number to call is not valid.", phone.lastError.description)

        assertTrue(phone.callVideo("bridge", null, true, "test"))
        val bridge = phone.callListCopy.single()
        assertEquals("sip:bridge@example.com", bridge.remoteUri)
        assertTrue(bridge.isVccsCall && bridge.isVideo && !bridge.isIncoming)
        assertEquals(account.identifier, bridge.account!!.identifier)
        // An outgoing call that is not yet answered also puts the phone in the ringing state, but
        // it is not an incoming call.
        assertEquals(IPhoneCtrlEvents.EPhoneState.eRinging, phone.phoneState)
        assertNull(phone.callsApi.getIncomingCall())

        // Once the engine accepts the call, the same call object becomes the active call.
        assertTrue(engine.accept(bridge.callId))
        assertSame(bridge, phone.activeCall)
    }
}
