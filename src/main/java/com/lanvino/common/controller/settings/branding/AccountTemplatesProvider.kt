package com.lanvino.common.controller.settings.branding

/** Hands out the brand's account templates. */
class AccountTemplatesProvider {

    /** The plain template of [type]: an account of that type with every setting at its default. */
    fun getGenericTemplate(type: EAccountType): AccountTemplate = AccountTemplate("Generic $type", type)
}
