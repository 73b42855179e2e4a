package com.lanvino.common.controller.collaboration.rx.entities

import com.counterpath.sdk.SipVccsAccountApi

/** A join link and its parts. */
class LinkInfo(val link: String, val crack: SipVccsAccountApi.CrackVCCSURLResult)
