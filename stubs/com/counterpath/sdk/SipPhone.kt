package com.counterpath.sdk

/**
 * Stand-in for the vendor's SIP/XMPP engine (not served, not rebuilt here). The phone instance
 * that the engine's APIs hang off; each API's stand-in keeps its own state per phone.
 */
open class SipPhone
