package com.lanvino.common.controller.license

/** How this build of the app is licensed. */
enum class EBaseLicenseType {
    /** Free of charge. */
    eFree,
    /** A trial, running out. */
    eTrial,
    /** Sold through the app store; the licence is the store purchase. */
    eAndroidMarket
}
