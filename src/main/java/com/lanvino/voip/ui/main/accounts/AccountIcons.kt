package com.lanvino.voip.ui.main.accounts

/** The accounts' icons, handed out once by the app graph. */
class AccountIcons
