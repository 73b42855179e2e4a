package com.lanvino.common.controller.accounts.core

/** The account created, or why none was: [error] is null exactly when [account] is not. */
class AccountCreationResult(val account: Account?, val error: String?)
