package com.lanvino.common.controller.license

import android.content.Context
import com.lanvino.common.R

object LicenseUtil {
    /** The build's licence type, as its resources name it (string base_license_type). */
    @JvmStatic
    fun getAppBaseLicenseType(context: Context): EBaseLicenseType =
        EBaseLicenseType.valueOf(context.getString(R.string.base_license_type))
}
