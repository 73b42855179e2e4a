package com.lanvino.common.controller.collaboration.rx.exceptions

/** The conference-bridge account [accountId] failed to register. */
class CollabAccountException(val accountId: Int) : Exception("Collab account $accountId failed")
