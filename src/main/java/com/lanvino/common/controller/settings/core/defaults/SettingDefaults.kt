/*
 * Builds the table of default setting values by layering three branding JSON resources (generic,
 * branding, subbranding), then filling gaps from SettingDefaultsMap and deriving one generic
 * account template per account type. Construction runs in a fixed order: branding is parsed first
 * (a full parse of the first layer, then incremental merges of the other two), then a
 * platform-dependent default is applied, then every still-missing setting is filled, and finally
 * the Sip, Xmpp and SmsApi generic templates are completed. For each layer the encrypted resource
 * is used unless it is empty, in which case the plain one is read. Forced-setting data comes from
 * a parallel set of three resources, is parsed on the first getForceData call and then cached. A
 * lock-guarded companion singleton hands out the one instance.
 */
package com.lanvino.common.controller.settings.core.defaults

import android.content.Context
import android.os.Build
import com.lanvino.common.R
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccTemplateType
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue
import com.lanvino.common.controller.settings.core.types.SettingAccountTemplate
import com.lanvino.common.controller.settings.core.types.SettingArray
import com.lanvino.common.controller.settings.core.types.SettingType
import com.lanvino.common.controller.settings.core.types.SettingVisibilitiesMap
import com.lanvino.common.controller.settings.core.utils.AbstractSettingsReader
import com.lanvino.common.controller.settings.core.utils.SettingsLog
import com.lanvino.common.controller.settings.core.utils.SettingsStringEncoder
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.util.AndroidLog
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.LocalString
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.google.gson.stream.JsonReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.EnumMap

/**
 * Serves defaults to the base reader through getSettingValue, which looks up mDefaultValues; typed
 * getters such as guiVisibilities go through the base class getMap.
 */
class SettingDefaults(context: Context) : AbstractSettingsReader<ESetting?>() {

    /**
     * Recomputed on every access from the GuiVisibilities setting via getMap, so it reflects the
     * merged branding layers; nullable.
     */
    val guiVisibilities: Map<EGuiElement, EGuiVisibility>?
        get() = getMap(
            ESetting.GuiVisibilities,
            EGuiElement::class.java, EGuiVisibility::class.java

        )

    /**
     * Stays null until getForceData first parses the force resources, then holds the accumulated
     * result for later calls.
     */
    private var mForceData: SettingsForceData? = null

    /**
     * After init completes, every ESetting has an entry here, because the fill loop adds a fresh
     * instance for any setting that branding did not supply.
     */
    private val mDefaultValues: MutableMap<ESetting, AbstractSettingValue> =
        EnumMap<ESetting, AbstractSettingValue>(ESetting::class.java)

    /**
     * Returns the backing map itself rather than a copy, so callers see the same objects that get
     * and getSettingValue return.
     */
    val all: Map<ESetting, AbstractSettingValue>
        get() = mDefaultValues

    /**
     * Holds an entry only for account types whose Generic template was found in branding;
     * getGenericTemplate returns null for the rest.
     */
    private val mGenericTemplates: MutableMap<EAccountType, AccountTemplate> =
        EnumMap<EAccountType, AccountTemplate>(EAccountType::class.java)

    fun getGenericTemplate(accType: EAccountType): AccountTemplate? {
        return mGenericTemplates[accType]
    }

    /**
     * Branding is parsed before the fill loop so that branded values are kept and
     * SettingDefaultsMap only supplies what branding left unset.
     */
    init {
        AndroidLog.d(TAG, "SettingDefaults constructor [start]")
        parseBranding(context)

        // SDK 28 is Android 9 (P), so this is true on API 27 and below and false from API 28 up.
        val lessThan_P = Build.VERSION.SDK_INT < 28

        // This put runs after branding and is unconditional, so it replaces any
        // AudioTrackLowLatency value the branding files set.
        var `is` = ESetting.AudioTrackLowLatency.type.instance
        `is`.assign(lessThan_P)
        mDefaultValues.put(ESetting.AudioTrackLowLatency, `is`)

        // Only settings missing after branding are filled; a setting with no entry in
        // SettingDefaultsMap still gets a fresh instance in its type's initial state, and a
        // warning is logged.
        for (set in ESetting.values()) {
            if (!mDefaultValues.containsKey(set)) {
                `is` = set.type.instance
                if (SettingDefaultsMap.contains(set)) {
                    `is`.assign(SettingDefaultsMap.get(set))
                } else {
                    SettingsLog.w(TAG, "Default value not defined for setting: " + set.name)
                }
                mDefaultValues.put(set, `is`)
            }
        }

        // The fill loop guarantees an entry exists; the cast assumes the AccountTemplates type
        // produces a SettingArray.
        val accTemplates = mDefaultValues.get(ESetting.AccountTemplates) as SettingArray?
        var genericSipTemplate: SettingAccountTemplate? = null
        var genericXmppTemplate: SettingAccountTemplate? = null
        var genericSmsApiTemplate: SettingAccountTemplate? = null

        // If several Generic templates share one account type, the last one in array order wins;
        // after incremental merging that order comes from a HashMap.
        for (value in accTemplates!!.elements) {
            val templ = value as SettingAccountTemplate
            if (templ.templateType === EAccTemplateType.Generic) {
                if (templ.accountType === EAccountType.Sip) {
                    genericSipTemplate = templ
                } else if (templ.accountType === EAccountType.Xmpp) {
                    genericXmppTemplate = templ
                } else if (templ.accountType === EAccountType.SmsApi) {
                    genericSmsApiTemplate = templ
                }
            }
        }

        // A missing generic SIP template is only logged, so construction continues without a Sip
        // entry in mGenericTemplates.
        if (genericSipTemplate == null) {
            SettingsLog.e(TAG, "Generic SIP template is not defined in branding!")
        } else {
            // Adds defaults only for Sip-applicable account settings the branded template lacks,
            // so branded values win; this mutates the template object held inside the
            // AccountTemplates array.
            for (accountSet in EAccountSetting.values()) {
                if (accountSet.accountTypes.contains(EAccountType.Sip)) {
                    if (!genericSipTemplate.accountSettings.containsKey(accountSet)) {
                        `is` = accountSet.type.instance
                        if (SettingDefaultsMap.contains(accountSet)) {
                            `is`.assign(SettingDefaultsMap.get(accountSet))
                        } else {
                            SettingsLog.w(
                                TAG,
                                "Generic SIP account template - default value not defined for account setting: " + accountSet.name
                            )
                        }
                        genericSipTemplate.accountSettings.put(accountSet, `is`)
                    }
                }
            }
            // The completed template is stored in its converted AccountTemplate form, which is
            // what getGenericTemplate returns.
            mGenericTemplates.put(
                EAccountType.Sip,
                genericSipTemplate.convert(null, AccountTemplate::class.java) as AccountTemplate
            )
        }

        // Same completion as for SIP, restricted to account settings that apply to Xmpp.
        if (genericXmppTemplate == null) {
            SettingsLog.e(TAG, "Generic XMPP template is not defined in branding!")
        } else {
            for (accountSet in EAccountSetting.values()) {
                if (accountSet.accountTypes.contains(EAccountType.Xmpp)) {
                    if (!genericXmppTemplate.accountSettings.containsKey(accountSet)) {
                        `is` = accountSet.type.instance
                        if (SettingDefaultsMap.contains(accountSet)) {
                            `is`.assign(SettingDefaultsMap.get(accountSet))
                        } else {
                            SettingsLog.w(
                                TAG,
                                "Generic XMPP account template - default value not defined for account setting: " + accountSet.name
                            )
                        }
                        genericXmppTemplate.accountSettings.put(accountSet, `is`)
                    }
                }
            }
            mGenericTemplates.put(
                EAccountType.Xmpp,
                genericXmppTemplate.convert(null, AccountTemplate::class.java) as AccountTemplate
            )
        }

        // Same completion again, restricted to account settings that apply to SmsApi.
        if (genericSmsApiTemplate == null) {
            SettingsLog.e(TAG, "Generic SmsApi template is not defined in branding!")
        } else {
            for (accountSet in EAccountSetting.values()) {
                if (accountSet.accountTypes.contains(EAccountType.SmsApi)) {
                    if (!genericSmsApiTemplate.accountSettings.containsKey(accountSet)) {
                        `is` = accountSet.type.instance
                        if (SettingDefaultsMap.contains(accountSet)) {
                            `is`.assign(SettingDefaultsMap.get(accountSet))
                        } else {
                            SettingsLog.w(
                                TAG,
                                "Generic SmsApi account template - default value not defined for account setting: " + accountSet.name
                            )
                        }
                        genericSmsApiTemplate.accountSettings.put(accountSet, `is`)
                    }
                }
            }
            mGenericTemplates.put(
                EAccountType.SmsApi,
                genericSmsApiTemplate.convert(null, AccountTemplate::class.java) as AccountTemplate
            )
        }

        AndroidLog.d(TAG, "SettingDefaults constructor [end]")
    }


    /**
     * Layers are read in index order: 0 generic, 1 branding, 2 subbranding. Any parse or
     * decryption failure is rethrown as a RuntimeException, which aborts construction.
     */
    fun parseBranding(context: Context) {
        AndroidLog.d(TAG, "parseBranding [start]")

        val secureResources = intArrayOf(
            R.raw.generic_secure,
            R.raw.branding_secure,
            R.raw.subbranding_secure
        )
        val nonSecureResources = intArrayOf(R.raw.generic, R.raw.branding, R.raw.subbranding)

        // Index i selects matching entries in the secure and non-secure arrays, so both arrays
        // must list the layers in the same order.
        for (i in 0..2) {
            // Encrypted resource is used unless empty, otherwise the plain-text one
            val `is` = if (AndroidUtils.isRawResourceEmpty(
                    context, secureResources[i]
                )
            ) AndroidUtils.openRawResource(
                context, nonSecureResources[i]
            ) else decryptInputStream(
                AndroidUtils.openRawResource(
                    context, secureResources[i]
                )
            )
            try {
                val reader = JsonReader(InputStreamReader(`is`))
                // use closes the JsonReader, which also closes the underlying stream; lenient mode
                // lets the reader accept JSON that strict parsing would reject.
                reader.use { reader ->
                    reader.setLenient(true)
                    // Only the first layer creates fresh values; later layers update the objects
                    // the earlier layers produced.
                    if (i == 0) {
                        parse(reader, context)
                    } else {
                        parseIncremental(reader)
                    }
                }
            } catch (ex: Exception) {
                SettingsLog.e(TAG, "Exception while parsing branding: $ex")
                throw RuntimeException(ex)
            }
        }

        AndroidLog.d(TAG, "parseBranding [end]")
    }

    /**
     * Expects one top-level object mapping setting names to values. Every recognized name gets a
     * new instance that replaces any earlier entry. Unknown names are skipped with skipValue so
     * the reader stays aligned on the next name.
     */
    @Throws(IOException::class)
    private fun parse(reader: JsonReader, context: Context) {
        var setting: ESetting?
        var settingObj: AbstractSettingValue

        reader.beginObject()
        while (reader.hasNext()) {
            val settingName = reader.nextName()
            setting = ESetting.getValue(settingName)
            if (setting == null) {
                SettingsLog.w(TAG, "parseBranding - Setting not found at: $reader")
                reader.skipValue()
                continue
            }

            settingObj = setting.type.instance
            mDefaultValues.put(setting, settingObj)

            // AccountTemplates is an object keyed by template id, not an array; each key becomes
            // the id of a template, and the templates are stored in document order.
            if (setting === ESetting.AccountTemplates) {
                val templatesList: MutableList<AbstractSettingValue> =
                    ArrayList<AbstractSettingValue>()
                reader.beginObject()
                while (reader.hasNext()) {
                    val id = reader.nextName()
                    val templ = SettingType.AccountTemplate().instance as SettingAccountTemplate
                    templ.id = id
                    templ.deserialize(reader)

                    templatesList.add(templ)
                }
                reader.endObject()
                (settingObj as SettingArray).elements = templatesList.toTypedArray()
            } else {
                settingObj.deserialize(reader)

                // The deserialized Ringtone value is treated as a string key and replaced by
                // LocalString's branded string; parseIncremental does not repeat this for later
                // layers.
                if (setting === ESetting.Ringtone) {
                    val value = settingObj.convert(null, String::class.java) as String
                    settingObj.assign(LocalString.getBrandedString(context, value))
                }
            }
        }
        reader.endObject()
    }

    /**
     * Merges a later layer into existing values instead of replacing them. GuiVisibilities and
     * existing account templates are deserialized with the extra true argument, while any other
     * setting is deserialized straight into its existing object. A setting absent so far gets a
     * new instance first.
     */
    @Throws(IOException::class)
    private fun parseIncremental(reader: JsonReader) {
        var setting: ESetting?
        var settingObj: AbstractSettingValue?

        reader.beginObject()
        while (reader.hasNext()) {
            val settingName = reader.nextName()
            setting = ESetting.getValue(settingName)
            if (setting == null) {
                SettingsLog.w(TAG, "parseBranding - Setting not found at: $reader")
                reader.skipValue()
                continue
            }

            settingObj = mDefaultValues.get(setting)
            if (settingObj == null) {
                settingObj = setting.type.instance
                mDefaultValues.put(setting, settingObj)
            }

            if (setting === ESetting.GuiVisibilities) {
                (settingObj as SettingVisibilitiesMap?)!!.deserialize(reader, true)
            } else if (setting === ESetting.AccountTemplates) {
                // Indexes existing templates by id so that a later layer can update them. Example:
                // generic defines templates A and B, and branding defines B and C. B is updated in
                // place, C is created, and the result holds A, B and C in HashMap iteration order.
                val templates: MutableMap<String, AbstractSettingValue> =
                    HashMap<String, AbstractSettingValue>()
                for (`val` in (settingObj as SettingArray?)!!.elements) {
                    templates.put((`val` as SettingAccountTemplate).id, `val`)
                }

                reader.beginObject()
                while (reader.hasNext()) {
                    val id = reader.nextName()
                    var templ = templates.get(id) as SettingAccountTemplate?
                    if (templ == null) {
                        templ = SettingType.AccountTemplate().instance as SettingAccountTemplate
                        templ.id = id
                        templ.deserialize(reader)
                        templates.put(templ.id, templ)
                    } else {
                        // An existing template receives the layer's JSON through the two-argument
                        // deserialize, the same form used for GuiVisibilities above.
                        templ.deserialize(reader, true)
                    }
                }
                reader.endObject()
                (settingObj as SettingArray?)!!.elements = templates.values.toTypedArray()
            } else {
                settingObj!!.deserialize(reader)
            }
        }
        reader.endObject()
    }

    /**
     * Reads the whole resource into memory in 32768-byte chunks and decrypts it as a single
     * buffer. The source stream is closed in finally whether or not decryption succeeds, and any
     * error is rethrown as a RuntimeException.
     */
    private fun decryptInputStream(`is`: InputStream): InputStream {
        try {
            val baos = ByteArrayOutputStream()
            var nRead: Int
            val data = ByteArray(32768)
            // read returns -1 at end of stream; otherwise nRead bytes of data are valid and get
            // appended.
            while (`is`.read(data, 0, data.size).also { nRead = it } != -1) {
                baos.write(data, 0, nRead)
            }
            baos.flush()
            val bytes = SettingsStringEncoder.decrypt(baos.toByteArray())
            return ByteArrayInputStream(bytes)
        } catch (ex: Exception) {
            SettingsLog.e(TAG, "Error while decrypting input stream: " + ex.message)
            throw RuntimeException(ex)
        } finally {
            `is`.close()
        }
    }

    /**
     * Nullable lookup, unlike getSettingValue, which logs and throws when no entry exists.
     */
    fun get(setting: ESetting): AbstractSettingValue? {
        return mDefaultValues.get(setting)
    }

    override fun getSettingValue(setting: ESetting?): AbstractSettingValue {
        val `val` = mDefaultValues.get(setting)
        if (`val` == null) {
            val msg = "Setting default value not defined for: " + setting?.name
            SettingsLog.e(TAG, msg)
            throw RuntimeException(msg)
        }
        return `val`
    }

    /**
     * Throws if getMap yields null; returns null for an element that has no visibility entry.
     */
    fun getGuiVisibility(guiElement: EGuiElement): EGuiVisibility? {
        val visibilities = guiVisibilities!!
        return visibilities[guiElement]
    }

    /**
     * Parses the force resources only on the first call and returns the cached object afterwards;
     * the context is used only for that first parse.
     */
    fun getForceData(context: Context): SettingsForceData? {
        if (mForceData == null) {
            parseForceData(context)
        }

        return mForceData
    }

    /**
     * Comes from SettingDefaultsMap, not from the branding files.
     */
    val alwaysForcedSettings: MutableList<ESetting?>
        get() = SettingDefaultsMap.getAlwaysForcedSettings()

    fun getAlwaysForcedAccountSettings(): MutableList<EAccountSetting?> {
        return SettingDefaultsMap.getAlwaysForcedAccountSettings()
    }

    /**
     * Uses the same secure-or-plain choice as parseBranding, but all three layers accumulate into
     * one SettingsForceData instead of replacing each other.
     */
    private fun parseForceData(context: Context) {
        val secureResources = intArrayOf(
            R.raw.generic_force_secure,
            R.raw.branding_force_secure,
            R.raw.subbranding_force_secure
        )
        val nonSecureResources =
            intArrayOf(R.raw.generic_force, R.raw.branding_force, R.raw.subbranding_force)

        mForceData = SettingsForceData()
        for (i in 0..2) {
            val `is` = if (AndroidUtils.isRawResourceEmpty(
                    context, secureResources[i]
                )
            ) AndroidUtils.openRawResource(
                context, nonSecureResources[i]
            ) else decryptInputStream(
                AndroidUtils.openRawResource(
                    context, secureResources[i]
                )
            )
            try {
                val reader = JsonReader(InputStreamReader(`is`))
                reader.use { reader ->
                    reader.setLenient(true)
                    parseForceData(reader, context)
                }
            } catch (ex: Exception) {
                SettingsLog.e(TAG, "Exception while parsing branding: $ex")
                throw RuntimeException(ex)
            }
        }
    }

    /**
     * Sets the force revision to the app's version code before reading each layer, so the value is
     * the same for all three. The legacy ForceRevision key is only warned about and does not
     * change it.
     */
    @Throws(IOException::class)
    private fun parseForceData(reader: JsonReader, context: Context?) {
        reader.beginObject()
        mForceData!!.setForceRevision(Utils.Build.getVersionCode(context).toInt())
        while (reader.hasNext()) {
            val name = reader.nextName()
            if (FORCE_REVISION_STR == name) {
                Log.w(
                    TAG,
                    "parseForceData - ForceRevision is not used anymore, please use version code for ForceData instead"
                )
            } else if (FORCE_DATA_STR == name) {
                reader.beginObject()
                while (reader.hasNext()) {
                    val revision = reader.nextName().toInt()
                    val revisionForceData: SettingsForceData.RevisionForceData =
                        mForceData!!.getRevisionForceData(revision)
                    parseRevisionForceData(reader, revisionForceData)
                }
                reader.endObject()
            } else {
                SettingsLog.e(TAG, "parseForceData - invalid element '" + name + "' at: " + reader)
                reader.skipValue()
            }
        }
        reader.endObject()
    }

    /**
     * Reads one revision object, where Settings is an array of setting names and AccountTemplates
     * maps account ids to arrays of account setting names. Invalid names are logged and dropped;
     * because nextString has already consumed them, no skip is needed.
     */
    @Throws(IOException::class)
    private fun parseRevisionForceData(
        reader: JsonReader,
        revisionForceData: SettingsForceData.RevisionForceData
    ) {
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            if (FORCE_SETTINGS_STR == name) {
                reader.beginArray()
                while (reader.hasNext()) {
                    val settingName = reader.nextString()
                    val setting = ESetting.getValue(settingName)
                    if (setting == null) {
                        SettingsLog.e(TAG, "parseRevisionForceData - Invalid setting at: $reader")
                    } else {
                        revisionForceData.forcedSettings.add(setting)
                    }
                }
                reader.endArray()
            } else if (FORCE_TEMPLATES_STR == name) {
                reader.beginObject()
                while (reader.hasNext()) {
                    val accountId = reader.nextName()
                    reader.beginArray()
                    while (reader.hasNext()) {
                        val setting = EAccountSetting.getValue(reader.nextString())
                        if (setting == null) {
                            SettingsLog.e(
                                TAG,
                                "parseRevisionForceData - Invalid account setting at: $reader"
                            )
                        } else {
                            // Forced account settings are grouped per account id, so two ids in
                            // one revision keep separate lists.
                            revisionForceData.getForcedAccountSettings(accountId).add(setting)
                        }
                    }
                    reader.endArray()
                }
                reader.endObject()
            } else {
                SettingsLog.e(
                    TAG, "parseRevisionForceData - invalid element '" +
                            name + "' at: " + reader
                )
                // Unknown keys are skipped as a whole value so that parsing continues with the
                // next key.
                reader.skipValue()
            }
        }
        reader.endObject()
    }

    companion object {
        private const val TAG = "SettingDefaults"

        /**
         * Key names recognized in the force data JSON; the revision level uses Settings and
         * AccountTemplates, the top level uses ForceRevision and ForceData.
         */
        private const val FORCE_REVISION_STR = "ForceRevision"
        private const val FORCE_DATA_STR = "ForceData"
        private const val FORCE_SETTINGS_STR = "Settings"
        private const val FORCE_TEMPLATES_STR = "AccountTemplates"

        private var Instance: SettingDefaults? = null

        private val InitializerLock = Any()

        /**
         * Double-checked creation under InitializerLock. The context only matters for the call
         * that actually constructs the instance; later calls ignore it.
         */
        @JvmStatic
        fun get(context: Context): SettingDefaults {
            if (SettingDefaults.Companion.Instance == null) {
                synchronized(SettingDefaults.Companion.InitializerLock) {
                    if (SettingDefaults.Companion.Instance == null) {
                        Instance = SettingDefaults(context)
                    }
                }
            }
            return Instance!!
        }
    }
}
