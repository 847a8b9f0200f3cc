// Stand-in of the MDM container's policies for this build: with no container, no policy is enforced.
package com.lanvino.common.mdm

object MdmUtils {
    /** Whether the container forbids copying data out of the app. */
    @JvmStatic
    fun isDataLeakagePolicyEnforced(): Boolean = false
}
