package com.lanvino.common.controller.accounts.core

/** Asked before each registration: accounts register only while the app is licensed. */
fun interface ILicenseChecker {
    fun isLicensed(): Boolean
}
