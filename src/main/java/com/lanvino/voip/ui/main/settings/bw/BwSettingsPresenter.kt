/*
 * Backs a BroadWorks settings screen by mapping preference elements to settings, accounts and
 * BroadWorks service objects taken from BriaGraph. The screen hands in each service object
 * (Anywhere, call forwarding, do not disturb, remote office, simultaneous ring) through a setter,
 * and the presenter keeps that same instance in a temp field. Getters read from the held objects,
 * and update methods change a field on the object and then push the whole object to the BroadWorks
 * module. Visibility hides an element when the module does not support its service. Validation
 * checks the network first and then phone numbers. Until a setter has run, the readers for that
 * service return "", false or the base class result.
 */
package com.lanvino.voip.ui.main.settings.bw

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.branding.GuiVisibilityStore
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.gui.CustomGuiElement
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.controller.settings.gui.IGuiElement
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Validator
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhere
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhereLocation
import com.lanvino.common.util.broadworks.`object`.CallForwardingAlways
import com.lanvino.common.util.broadworks.`object`.CallForwardingBusy
import com.lanvino.common.util.broadworks.`object`.CallForwardingNoAnswer
import com.lanvino.common.util.broadworks.`object`.DoNotDisturb
import com.lanvino.common.util.broadworks.`object`.Location
import com.lanvino.common.util.broadworks.`object`.RemoteOffice
import com.lanvino.common.util.broadworks.`object`.SimRingLocation
import com.lanvino.common.util.broadworks.`object`.SimultaneousRingPersonal
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.settings.AbstractPreferencePresenter
import java.util.AbstractList

/**
 * Each value hook checks element identity with === and falls through to the base class or a
 * default when no branch matches, so elements not listed here keep the base behaviour.
 */
class BwSettingsPresenter : AbstractPreferencePresenter() {

    /**
     * Read from BriaGraph on every access rather than cached, so a replaced graph instance is
     * picked up at once.
     */
    private val settings: Settings
        get() = BriaGraph.settings

    private val accounts: IAccounts
        get() = BriaGraph.accounts

    /**
     * Nullable, and the code uses it two ways: getPreferenceVisibility and the no-answer and
     * do-not-disturb writes use !! and need a module, while the other pushes use ?. and are
     * skipped when there is none.
     */
    private val broadworksModule: BroadworksModule?
        get() = BriaGraph.broadWorksModule


    /**
     * Holds the instance last passed in. The update methods change this same object in place
     * before pushing it, so the caller's reference sees the edits too.
     */
    private var tempBroadWorksAnywhere: BroadWorksAnywhere? = null
    fun setBroadWorksAnywhere(newItem: BroadWorksAnywhere) {
        tempBroadWorksAnywhere = newItem
    }

    /**
     * Held instance for forward-always; its isActive drives both the summary text and the enable
     * toggle.
     */
    private var tempCallForwardingAlways: CallForwardingAlways? = null
    fun setCallForwardAlways(newItem: CallForwardingAlways) {
        tempCallForwardingAlways = newItem
    }

    private var tempCallForwardingBusy: CallForwardingBusy? = null

    fun setCallForwardingBusy(newItem: CallForwardingBusy) {
        tempCallForwardingBusy = newItem
    }

    private var tempCallForwardingNoAnswer: CallForwardingNoAnswer? = null
    fun setCallForwardingNoAnswer(newItem: CallForwardingNoAnswer) {
        tempCallForwardingNoAnswer = newItem
    }

    /**
     * Held do-not-disturb object; it is read and written by both the enabled toggle and the
     * ring-splash toggle.
     */
    private var tempDnd: DoNotDisturb? = null
    fun setDnd(newItem: DoNotDisturb) {
        tempDnd = newItem
    }

    private var tempRemoteOffice: RemoteOffice? = null
    fun setRemoteOffice(newItem: RemoteOffice) {
        tempRemoteOffice = newItem
    }

    /**
     * Held simultaneous ring object; its location list backs the BWSimultaneousRingNumbers dynamic
     * group.
     */
    private var tempSimultaneousRingPersonal: SimultaneousRingPersonal? = null
    fun setSimultaneousRingPersonal(newItem: SimultaneousRingPersonal) {
        tempSimultaneousRingPersonal = newItem
    }


    private val guiVisibilityStore: GuiVisibilityStore
        get() = BriaGraph.guiVisibilityStore

    /**
     * Returns an empty set, so no setting change here triggers a new visibility pass; visibility
     * depends only on the branding map and on module support.
     */
    override fun getSettingsThatInfluenceVisibilities(): MutableSet<Any> {
        return HashSet<Any>()
    }

    /**
     * Returns the branding store's map directly rather than a copy.
     */
    override fun getVisibilities(): MutableMap<EGuiElement, EGuiVisibility>? {
        return guiVisibilityStore.guiVisibilities
    }

    /**
     * Starts from the base visibility and can only lower it to Hidden, never raise it. Each
     * BroadWorks service element is hidden when isServiceSupported returns false for that
     * service's name. Elements not listed keep the base result unchanged.
     */
    override fun getPreferenceVisibility(preference: IGuiElement): EGuiVisibility {
        var visibility = super.getPreferenceVisibility(preference)

        when (preference) {
            EGuiElement.BroadworksAnywhere -> {
                if (!broadworksModule!!.isServiceSupported("BroadWorks Anywhere")) visibility =
                    EGuiVisibility.Hidden
            }

            EGuiElement.BroadworksCallForwardAlways -> {
                if (!broadworksModule!!.isServiceSupported("Call Forwarding Always")) visibility =
                    EGuiVisibility.Hidden
            }

            EGuiElement.BroadworksCallForwardBusy -> {
                if (!broadworksModule!!.isServiceSupported("Call Forwarding Busy")) visibility =
                    EGuiVisibility.Hidden
            }

            EGuiElement.BroadworksCallForwardNoAnswer -> {
                if (!broadworksModule!!.isServiceSupported("Call Forwarding No Answer")) visibility =
                    EGuiVisibility.Hidden
            }

            EGuiElement.BroadworksDoNotDisturb -> {
                if (!broadworksModule!!.isServiceSupported("Do Not Disturb")) visibility =
                    EGuiVisibility.Hidden
            }

            EGuiElement.BroadworksRemoteOffice -> {
                if (!broadworksModule!!.isServiceSupported("Remote Office")) visibility =
                    EGuiVisibility.Hidden
            }

            EGuiElement.BroadworksSimultaneousRing -> {
                if (!broadworksModule!!.isServiceSupported("Simultaneous Ring Personal")) visibility =
                    EGuiVisibility.Hidden
            }
        }

        return visibility
    }

    /**
     * Adds the account chooser and the ring-count list to whatever lists the base class already
     * refreshes.
     */
    override fun shouldUpdateListPreferenceEntries(listPreference: IGuiElement): Boolean {
        return listPreference === EGuiElement.BWChooseAccount || listPreference === EGuiElement.BWCFNoAnswerNumOfRings || super.shouldUpdateListPreferenceEntries(
            listPreference
        )
    }

    /**
     * Fills entries (labels) and entryValues (stored values) in parallel, so index i of one
     * matches index i of the other. Both lists are cleared first so repeat calls do not append
     * duplicates.
     */
    override fun updateListPreferenceEntries(
        listPreference: IGuiElement,
        entries: AbstractList<String>,
        entryValues: AbstractList<String>
    ) {
        if (listPreference === EGuiElement.BWChooseAccount) {
            entries.clear()
            entryValues.clear()
            // Only enabled accounts are offered. The label is the account name and the value is
            // the identifier, which is what getStringValue returns and updateStringValue compares
            // for BWChooseAccount.
            for (account in accounts.getAccounts()) {
                if (account.isEnabled()) {
                    entries.add(account.getStr(EAccountSetting.AccountName))
                    entryValues.add(account.getIdentifier())
                }
            }
        } else if (listPreference === EGuiElement.BWCFNoAnswerNumOfRings) {
            entries.clear()
            entryValues.clear()
            // The result has 20 entries and no "1". For example, index 0 shows "None" and stores
            // "0", while index 1 shows "2" and stores "2".
            val options = arrayOf(
                "None",
                "2",
                "3",
                "4",
                "5",
                "6",
                "7",
                "8",
                "9",
                "10",
                "11",
                "12",
                "13",
                "14",
                "15",
                "16",
                "17",
                "18",
                "19",
                "20"
            )
            // "None" is stored as zero rings
            for (i in options.indices) {
                entries.add(options[i])
                if (i == 0) entryValues.add("0") else entryValues.add(options[i])
            }
        }
    }

    /**
     * For the two dynamic groups, the count is the size of the held object's location list, or 0
     * when the object has no location container. When the object is unset, or for any other group,
     * the base count is returned.
     */
    override fun getDynamicCount(dynamicGroup: IGuiElement): Int {
        if (dynamicGroup === EGuiElement.BWAnywhereNumbers) {
            if (tempBroadWorksAnywhere != null) {
                return if (tempBroadWorksAnywhere!!.locations != null) tempBroadWorksAnywhere!!.locations!!.locationList!!.size else 0
            }
        } else if (dynamicGroup === EGuiElement.BWSimultaneousRingNumbers) {
            if (tempSimultaneousRingPersonal != null) {
                return if (tempSimultaneousRingPersonal!!.simRingLocations!= null) tempSimultaneousRingPersonal!!.simRingLocations!!.simRinglocationList!!.size else 0
            }
        }

        return super.getDynamicCount(dynamicGroup)
    }

    /**
     * Appends a blank Location or SimRingLocation only to the local list and does not push it. The
     * number is filled in later through the indexed updateStringValue. Nothing is added when the
     * container or list is null.
     */
    override fun addDynamicElement(dynamicGroup: IGuiElement) {
        if (dynamicGroup === EGuiElement.BWAnywhereNumbers) {
            if (tempBroadWorksAnywhere != null) {
                tempBroadWorksAnywhere!!.locations?.locationList?.add(Location())
            }
        } else if (dynamicGroup === EGuiElement.BWSimultaneousRingNumbers) {
            if (tempSimultaneousRingPersonal != null) {
                tempSimultaneousRingPersonal!!.simRingLocations?.simRinglocationList?.add(SimRingLocation())
            }
        }
    }

    /**
     * For Anywhere, an index with no entry is ignored. Otherwise the entry is removed locally and
     * a delete for that location is sent to the module. For simultaneous ring, the list must keep
     * at least one entry. A valid index removes the entry and pushes the whole simultaneous ring
     * object.
     */
    override fun removeDynamicElement(dynamicGroup: IGuiElement, index: Int) {
        if (dynamicGroup === EGuiElement.BWAnywhereNumbers) {
            if (tempBroadWorksAnywhere != null) {
                val location = tempBroadWorksAnywhere!!.locations!!.locationList?.getOrNull(index)
                if (location != null) {
                    tempBroadWorksAnywhere!!.locations?.locationList?.removeAt(index)
                    broadworksModule?.deleteBWBroadWorksAnywhereLocation(location)
                }
            }
        } else if (dynamicGroup === EGuiElement.BWSimultaneousRingNumbers) {
            if (tempSimultaneousRingPersonal != null) {
                // The last simultaneous ring number cannot be removed
                if (tempSimultaneousRingPersonal!!.simRingLocations!!.simRinglocationList?.size == 1) {
                    // Refresh comes before the message so the view redraws from the unchanged
                    // list, bringing back the row the user tried to remove.
                    firePresenterEvent(AbstractPreferencePresenter.Events.REFRESH)
                    firePresenterEvent(
                        Events.SHOW_MESSAGE_LONG,
                        getString(R.string.tSimultaneousRingNumberRemoveError)
                    )
                    return
                } else {

                    val location = tempSimultaneousRingPersonal!!.simRingLocations?.simRinglocationList?.getOrNull(index)
                    if (location != null) {
                        tempSimultaneousRingPersonal!!.simRingLocations?.simRinglocationList?.removeAt(index)
                        broadworksModule?.pushSimultaneousRingPersonal(tempSimultaneousRingPersonal!!)
                    }

                }
            }
        }
        // Fired on every path except the refused last-entry case, including when nothing was
        // removed, so the view always resyncs with the lists.
        firePresenterEvent(AbstractPreferencePresenter.Events.REFRESH)
    }

    /**
     * Service summary elements show active or inactive text, and an unset object reads as
     * inactive. Account-related values need the module to have a BroadWorks account. Anything
     * unmatched or unset returns "" and does not fall back to the base class.
     */
    override fun getStringValue(preference: IGuiElement): String {
        if (preference === EGuiElement.BroadworksCallForwardAlways) {
            return getString(if (tempCallForwardingAlways?.isActive == true) R.string.t_active else R.string.t_inactive)
        } else if (preference === EGuiElement.BroadworksCallForwardBusy) {
            return getString(if (tempCallForwardingBusy?.isActive == true) R.string.t_active else R.string.t_inactive)
        } else if (preference === EGuiElement.BroadworksCallForwardNoAnswer) {
            return getString(if (tempCallForwardingNoAnswer?.isActive == true) R.string.t_active else R.string.t_inactive)
        } else if (preference === EGuiElement.BroadworksDoNotDisturb) {
            return getString(if (tempDnd?.isActive == true) R.string.t_active else R.string.t_inactive)
        } else if (preference === EGuiElement.BroadworksRemoteOffice) {
            return getString(if (tempRemoteOffice?.isActive == true) R.string.t_active else R.string.t_inactive)
        } else if (preference === EGuiElement.BroadworksSimultaneousRing) {
            return getString(if (tempSimultaneousRingPersonal?.isActive == true) R.string.t_active else R.string.t_inactive)
        } else if (preference === EGuiElement.BWXspServer) {
            // Read from global settings, not from the account, and asserted non-null.
            return settings.getStr(ESetting.BroadWorksXsiServer)!!
        } else if (preference === EGuiElement.BWChooseAccount) {
            // Returns the identifier, matching the entryValues built for BWChooseAccount, so the
            // list can show the current choice.
            if (broadworksModule?.getBWAccount() != null) {
                val account = broadworksModule!!.getBWAccount()
                return account!!.getIdentifier()
            }
        } else if (preference === EGuiElement.BWUsername) {
            if (broadworksModule?.getBWAccount() != null) {
                return broadworksModule!!.getBWUserName()
            }
        } else if (preference === EGuiElement.BWPassword) {
            if (broadworksModule?.getBWAccount() != null) {
                return broadworksModule!!.getBWPassword()
            }
        } else if (preference === EGuiElement.BWCFAlwaysNumber) {
            if (tempCallForwardingAlways != null) {
                return tempCallForwardingAlways!!.forwardToPhoneNumber
            }
        } else if (preference === EGuiElement.BWCFBusyNumber) {
            if (tempCallForwardingBusy != null) {
                return tempCallForwardingBusy!!.forwardToPhoneNumber
            }
        } else if (preference === EGuiElement.BWCFNoAnswerNumber) {
            if (tempCallForwardingNoAnswer != null) {
                return tempCallForwardingNoAnswer!!.forwardToPhoneNumber
            }
        } else if (preference === EGuiElement.BWCFNoAnswerNumOfRings) {
            // Stored as a string that matches the ring-count entryValues, so a stored "0" shows as
            // "None" in the list.
            if (tempCallForwardingNoAnswer != null) {
                return tempCallForwardingNoAnswer!!.numberOfRings
            }
        } else if (preference === EGuiElement.BWRemoteOfficeNumber) {
            if (tempRemoteOffice != null) {
                return tempRemoteOffice!!.remoteOfficeNumber
            }
        }
        return ""
    }

    /**
     * The index must be within the range given by getDynamicCount for the same group. Anywhere
     * rows show phoneNumber and simultaneous ring rows show address.
     */
    override fun getStringValue(dynamicGroup: IGuiElement, index: Int): String {
        if (dynamicGroup === EGuiElement.BWAnywhereNumbers) {
            if (tempBroadWorksAnywhere != null) {
                return tempBroadWorksAnywhere!!.locations!!.locationList!![index].phoneNumber
            }
        } else if (dynamicGroup === EGuiElement.BWSimultaneousRingNumbers) {
            if (tempSimultaneousRingPersonal != null) {
                return tempSimultaneousRingPersonal!!.simRingLocations!!.simRinglocationList!![index].address
            }
        }
        return super.getStringValue(dynamicGroup, index)
    }

    /**
     * Each flag comes from the held service object or, for enterprise calls, from global settings.
     * False is returned when the object is unset or the element is not matched.
     */
    override fun getBoolValue(preference: IGuiElement): Boolean {
        if (preference === EGuiElement.BWEnterpriseCallsEnabled) {
            return settings.getBool(ESetting.BroadWorksEnterpriseCall)
        } else if (preference === EGuiElement.BWAnywhereEnabled) {
            if (tempBroadWorksAnywhere != null) {
                return tempBroadWorksAnywhere!!.alertAllLocationsForClickToDialCalls
            }
        } else if (preference === EGuiElement.BWCFAlwaysEnabled) {
            if (tempCallForwardingAlways != null) {
                return tempCallForwardingAlways!!.isActive
            }
        } else if (preference === EGuiElement.BWCFAlwaysRingSplash) {
            if (tempCallForwardingAlways != null) {
                return tempCallForwardingAlways!!.ringSplash
            }
        } else if (preference === EGuiElement.BWCFBusyEnabled) {
            if (tempCallForwardingBusy != null) {
                return tempCallForwardingBusy!!.isActive
            }
        } else if (preference === EGuiElement.BWCFNoAnswerEnabled) {
            if (tempCallForwardingNoAnswer != null) {
                return tempCallForwardingNoAnswer!!.isActive
            }
        } else if (preference === EGuiElement.BWDndEnabled) {
            if (tempDnd != null) {
                return tempDnd!!.isActive
            }
        } else if (preference === EGuiElement.BWDndRingSplash) {
            if (tempDnd != null) {
                return tempDnd!!.ringSplash
            }
        } else if (preference === EGuiElement.BWRemoteOfficeEnabled) {
            if (tempRemoteOffice != null) {
                return tempRemoteOffice!!.isActive
            }
        } else if (preference === EGuiElement.BWSimultaneousRingEnabled) {
            if (tempSimultaneousRingPersonal != null) {
                return tempSimultaneousRingPersonal!!.isActive
            }
        } else if (preference === EGuiElement.BWSimultaneousRingDoNotRingOnCall) {
            if (tempSimultaneousRingPersonal != null) {
                // The option is stored as a localized label, not a flag. It counts as true when
                // the stored text equals the "do not ring if already on call" string, ignoring
                // case. updateBoolValue writes the same resource strings, so a write followed by a
                // read gives back the same value.
                return tempSimultaneousRingPersonal!!.incomingCalls.equals(
                    getString(R.string.t_do_not_ring_if_i_am_already_on_call),
                    ignoreCase = true
                )
            }
        }
        return false
    }

    /**
     * Each BroadWorks branch changes one field on the held object and pushes the whole object to
     * the module. The base updateStringValue runs afterwards for every element, including the ones
     * handled here.
     */
    override fun updateStringValue(preference: IGuiElement, value: String) {
        if (preference === EGuiElement.BWXspServer) {
            settings.set(ESetting.BroadWorksXsiServer, value)
        } else if (preference === EGuiElement.BWChooseAccount) {
            if (broadworksModule?.getBWAccount() != null) {
                val account = broadworksModule!!.getBWAccount()

                // Selecting the account that is already active does nothing. Only a different
                // identifier is saved and triggers a full refetch of BroadWorks data.
                if (account!!.getIdentifier() != value) {
                    settings.set(ESetting.BroadWorksAccountId, value)

                    //Fetch BW features
                    broadworksModule?.fetchAllBroadworksData()
                }
            }
        } else if (preference === EGuiElement.BWUsername) {
            // Credentials are written onto the current BroadWorks account's data, then all
            // BroadWorks data is fetched again so it reflects the new login.
            if (broadworksModule?.getBWAccount() != null) {
                val account = broadworksModule?.getBWAccount()
                account!!.getData().set(EAccountSetting.BwUserName, value)
                broadworksModule?.fetchAllBroadworksData()
            }
        } else if (preference === EGuiElement.BWPassword) {
            if (broadworksModule?.getBWAccount() != null) {
                val account = broadworksModule?.getBWAccount()
                account!!.getData().set(EAccountSetting.BwPassword, value)
                broadworksModule?.fetchAllBroadworksData()
            }
        } else if (preference === EGuiElement.BWCFAlwaysNumber) {
            if (tempCallForwardingAlways != null) {
                tempCallForwardingAlways!!.forwardToPhoneNumber = value
                broadworksModule?.pushCallForwardingAlways(tempCallForwardingAlways!!)
            }
        } else if (preference === EGuiElement.BWCFBusyNumber) {
            if (tempCallForwardingBusy != null) {
                tempCallForwardingBusy!!.forwardToPhoneNumber = value
                broadworksModule?.pushCallForwardingBusy(tempCallForwardingBusy!!)
            }
        } else if (preference === EGuiElement.BWCFNoAnswerNumber) {
            if (tempCallForwardingNoAnswer != null) {
                tempCallForwardingNoAnswer!!.forwardToPhoneNumber = value
                broadworksModule!!.pushCallForwardingNoAnswer(tempCallForwardingNoAnswer!!)
            }
        } else if (preference === EGuiElement.BWCFNoAnswerNumOfRings) {
            if (tempCallForwardingNoAnswer != null) {
                // The value is the chosen entryValue, for example "0" when "None" was picked.
                tempCallForwardingNoAnswer!!.numberOfRings = value
                broadworksModule!!.pushCallForwardingNoAnswer(tempCallForwardingNoAnswer!!)
            }
        } else if (preference === EGuiElement.BWRemoteOfficeNumber) {
            if (tempRemoteOffice != null) {
                tempRemoteOffice!!.remoteOfficeNumber = value
                broadworksModule?.pushRemoteOffice(tempRemoteOffice!!)
            }
        }
        super.updateStringValue(preference, value)
    }

    /**
     * Anywhere and simultaneous ring behave differently here. For Anywhere, the index and the
     * local list are not used: a new location is built with true, the entered number and a
     * created-label string, and it is sent to the module's create call. For simultaneous ring, the
     * entry at index gets the new address and the whole object is pushed. This overload does not
     * call the base class.
     */
    override fun updateStringValue(dynamicGroup: IGuiElement, index: Int, value: String) {
        if (dynamicGroup === EGuiElement.BWAnywhereNumbers) {
            if (tempBroadWorksAnywhere != null) {
                val alertingPhoneNumber = BroadWorksAnywhereLocation(
                    true,
                    value,
                    getString(R.string.tBroadWorksAnywhereCreated)
                )
                broadworksModule?.createBWBroadWorksAnywhereLocation(alertingPhoneNumber)
            }
        } else if (dynamicGroup === EGuiElement.BWSimultaneousRingNumbers) {
            if (tempSimultaneousRingPersonal != null) {
                tempSimultaneousRingPersonal!!.simRingLocations!!.simRinglocationList!![index].address =
                    value
                broadworksModule?.pushSimultaneousRingPersonal(tempSimultaneousRingPersonal!!)
            }
        }
    }

    /**
     * Same pattern as updateStringValue: enterprise calls go to global settings, and each service
     * flag is set on the held object before the object is pushed. The base class is always called
     * last.
     */
    override fun updateBoolValue(preference: IGuiElement, value: Boolean) {
        if (preference === EGuiElement.BWEnterpriseCallsEnabled) {
            settings.set(ESetting.BroadWorksEnterpriseCall, value)
        } else if (preference === EGuiElement.BWAnywhereEnabled) {
            if (tempBroadWorksAnywhere != null) {
                tempBroadWorksAnywhere!!.alertAllLocationsForClickToDialCalls = value
                broadworksModule?.pushBroadWorksAnywhere(tempBroadWorksAnywhere!!)
            }
        } else if (preference === EGuiElement.BWCFAlwaysEnabled) {
            if (tempCallForwardingAlways != null) {
                tempCallForwardingAlways!!.isActive = value
                broadworksModule?.pushCallForwardingAlways(tempCallForwardingAlways!!)
            }
        } else if (preference === EGuiElement.BWCFAlwaysRingSplash) {
            if (tempCallForwardingAlways != null) {
                tempCallForwardingAlways!!.ringSplash = value
                broadworksModule?.pushCallForwardingAlways(tempCallForwardingAlways!!)
            }
        } else if (preference === EGuiElement.BWCFBusyEnabled) {
            if (tempCallForwardingBusy != null) {
                tempCallForwardingBusy!!.isActive = value
                broadworksModule?.pushCallForwardingBusy(tempCallForwardingBusy!!)
            }
        } else if (preference === EGuiElement.BWCFNoAnswerEnabled) {
            if (tempCallForwardingNoAnswer != null) {
                tempCallForwardingNoAnswer!!.isActive = value
                broadworksModule!!.pushCallForwardingNoAnswer(tempCallForwardingNoAnswer!!)
            }
        } else if (preference === EGuiElement.BWDndEnabled) {
            if (tempDnd != null) {
                tempDnd!!.isActive = value
                broadworksModule!!.pushDnd(tempDnd!!)
            }
        } else if (preference === EGuiElement.BWDndRingSplash) {
            if (tempDnd != null) {
                tempDnd!!.ringSplash = value
                broadworksModule!!.pushDnd(tempDnd!!)
            }
        } else if (preference === EGuiElement.BWRemoteOfficeEnabled) {
            if (tempRemoteOffice != null) {
                tempRemoteOffice!!.isActive = value
                broadworksModule?.pushRemoteOffice(tempRemoteOffice!!)
            }
        } else if (preference === EGuiElement.BWSimultaneousRingEnabled) {
            if (tempSimultaneousRingPersonal != null) {
                tempSimultaneousRingPersonal!!.isActive = value
                broadworksModule?.pushSimultaneousRingPersonal(tempSimultaneousRingPersonal!!)
            }
        } else if (preference === EGuiElement.BWSimultaneousRingDoNotRingOnCall) {
            if (tempSimultaneousRingPersonal != null) {
                // Maps the boolean to one of two localized labels, the same strings that
                // getBoolValue compares against.
                val callRingSelect = if (value) getString(R.string.t_do_not_ring_if_i_am_already_on_call) else getString(
                    R.string.t_ring_for_all_incoming_calls
                )
                tempSimultaneousRingPersonal!!.incomingCalls = callRingSelect
                broadworksModule?.pushSimultaneousRingPersonal(tempSimultaneousRingPersonal!!)
            }
        }
        super.updateBoolValue(preference, value)
    }

    /**
     * Without a network every element fails validation, including ones unrelated to BroadWorks.
     * Rows of the dynamic groups are validated as phone numbers. When a service is switched on,
     * the stored number or list is checked rather than the boolean. For example, enabling
     * forward-always while its number is "" fails with the enter-phone-number message.
     */
    override fun validate(
        preference: IGuiElement,
        value: Any
    ): AbstractPreferencePresenter.ValidateResult {
        //Network check
        if (!isNetworkAvailable()) {
            return noInternetConnectionValidateResult()
        }

        if (preference is CustomGuiElement) {
            val parent = preference.getParent()
            if (parent === EGuiElement.BWAnywhereNumbers) {
                return validatePhoneNumbers(value)
            } else if (parent === EGuiElement.BWSimultaneousRingNumbers) {
                return validatePhoneNumbers(value)
            }
        }
        if (preference is EGuiElement) {
            when (preference) {
                EGuiElement.BWAnywhereEnabled -> {
                    // An unset object gives null, and validatePhoneNumbers accepts null because it
                    // only rejects Strings and ArrayLists.
                    val tempList = if (tempBroadWorksAnywhere != null) {
                        tempBroadWorksAnywhere!!.locations?.locationList
                    } else {
                        null
                    }
                    return validatePhoneNumbers(tempList)
                }

                EGuiElement.BWCFAlwaysEnabled ->
                    return validatePhoneNumbers(getStringValue(EGuiElement.BWCFAlwaysNumber))

                EGuiElement.BWCFBusyEnabled -> return validatePhoneNumbers(
                    getStringValue(
                        EGuiElement.BWCFBusyNumber
                    )
                )

                EGuiElement.BWCFNoAnswerEnabled -> return validatePhoneNumbers(
                    getStringValue(
                        EGuiElement.BWCFNoAnswerNumber
                    )
                )

                EGuiElement.BWRemoteOfficeEnabled -> return validatePhoneNumbers(
                    getStringValue(
                        EGuiElement.BWRemoteOfficeNumber
                    )
                )

                // Empty location lists block enabling. A null container passes, as it does for
                // Anywhere.
                EGuiElement.BWSimultaneousRingEnabled -> return validatePhoneNumbers(
                    tempSimultaneousRingPersonal?.simRingLocations?.simRinglocationList
                )

                // Editing a number field checks the new value itself rather than the stored one.
                EGuiElement.BWCFAlwaysNumber -> return validatePhoneNumbers(value)
                EGuiElement.BWCFBusyNumber -> return validatePhoneNumbers(value)
                EGuiElement.BWCFNoAnswerNumber -> return validatePhoneNumbers(value)
                EGuiElement.BWRemoteOfficeNumber -> return validatePhoneNumbers(value)

                else -> Unit
            }
        }

        return super.validate(preference, value)
    }

    /**
     * An empty String fails with the enter-phone-number message, and a non-empty one fails when
     * Validator.isNumeric rejects it. An empty ArrayList fails with the list-empty message. Any
     * other input, including null, returns the new ValidateResult with no changes.
     */
    fun validatePhoneNumbers(value: Any?): ValidateResult {
        val valid = ValidateResult()
        if (value is String) {
            if (value.isEmpty()) {
                valid.valid = false
                valid.message = getString(R.string.tEnterThe, getString(R.string.tEnterPhoneNumber))
                return valid
            } else if (!Validator.isNumeric(value)) {
                valid.valid = false
                valid.message = getString(R.string.tInvalidPhoneNumber)
                return valid
            }
        }
        // Only checks whether the list is empty. The numbers inside a non-empty list are not
        // checked here.
        if (value is ArrayList<*>) {
            if (value.isEmpty()) {
                valid.valid = false
                valid.message = getString(R.string.tListEmpty)
                return valid
            }
        }
        return valid
    }

    /**
     * Builds a failed result with the no-connection message; validate returns it before any other
     * check.
     */
    fun noInternetConnectionValidateResult(): ValidateResult {
        val valid = ValidateResult()
        valid.valid = false
        valid.message = getString(R.string.tNoInternetConnection)
        return valid
    }


    /**
     * Left empty because data arrives through the setters and every change is pushed at once, so
     * nothing is loaded or saved in bulk.
     */
    override fun prepareData() {}
    override fun saveData() {}

    /**
     * Event types specific to this presenter. SHOW_MESSAGE_LONG carries the message string, while
     * REFRESH comes from the base presenter.
     */
    enum class Events : IPresenterEventTypeEnum {
        SHOW_MESSAGE_LONG
    }
}
