package com.lanvino.common.uiframework.presenters

/** One event a presenter fires to the screens subscribed to it. */
class PresenterEvent(val type: IPresenterEventTypeEnum, val data: Any? = null)
