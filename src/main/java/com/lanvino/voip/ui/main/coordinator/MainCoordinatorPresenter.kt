package com.lanvino.voip.ui.main.coordinator

/** The phone coordinator's presenter. */
class MainCoordinatorPresenter : AbstractMainCoordinatorPresenter()
