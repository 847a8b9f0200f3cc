package com.lanvino.common.permission

/** The answer to one requested permission. */
data class PermissionsResult(val permission: Permission?, val result: Result) {
    /** DeniedAutomatically: denied faster than a person can answer, i.e. the system did not ask. */
    enum class Result { Granted, DeniedByUser, DeniedAutomatically }
}
