package com.lanvino.common.uiframework.presenters

/** An event a presenter fires to its screens: its type (the presenter's Events enum) and optional data. */
class PresenterEvent(val type: IPresenterEventTypeEnum, val data: Any?) {
    override fun toString() = "PresenterEvent($type, $data)"
}
