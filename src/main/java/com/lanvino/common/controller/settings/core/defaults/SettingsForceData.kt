package com.lanvino.common.controller.settings.core.defaults

import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import java.util.EnumSet
import java.util.TreeMap

/**
 * The branding's forced settings: for each app revision (version code), the settings whose stored
 * values give way to the branded default when the app is first started at that revision or later.
 */
class SettingsForceData {

    private var forceRevision = 0

    private val revisions = TreeMap<Int, RevisionForceData>()

    /** The revision the app runs at. */
    fun setForceRevision(revision: Int) {
        forceRevision = revision
    }

    fun getForceRevision() = forceRevision

    fun getRevisionForceData(revision: Int): RevisionForceData = revisions.getOrPut(revision) { RevisionForceData() }

    /** The settings forced by the revisions after appliedRevision, up to the one the app runs at. */
    fun getForcedSettings(appliedRevision: Int): Set<ESetting> {
        val forced = EnumSet.noneOf(ESetting::class.java)
        if (appliedRevision < forceRevision) {
            revisions.subMap(appliedRevision, false, forceRevision, true).values.forEach { forced.addAll(it.forcedSettings) }
        }
        return forced
    }

    class RevisionForceData {
        val forcedSettings: MutableCollection<ESetting> = EnumSet.noneOf(ESetting::class.java)

        private val forcedAccountSettings = HashMap<String, MutableCollection<EAccountSetting>>()

        /** The account settings forced for the account template with that id. */
        fun getForcedAccountSettings(templateId: String): MutableCollection<EAccountSetting> =
            forcedAccountSettings.getOrPut(templateId) { EnumSet.noneOf(EAccountSetting::class.java) }
    }
}
