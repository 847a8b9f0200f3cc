package com.lanvino.common.uiframework.presenters

/** Implemented by a presenter's Events enum: the types of the events it fires. */
interface IPresenterEventTypeEnum
