package com.lanvino.common.controller.settings.branding

import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue
import java.util.EnumMap

/** The settings a new account of one type starts with. */
class AccountTemplate(
    val name: String,
    val templateType: EAccTemplateType,
    val accountType: EAccountType,
    val settings: MutableMap<EAccountSetting, AbstractSettingValue>
) {
    /** A template named name with copies of template's settings. */
    constructor(name: String, template: AccountTemplate?) : this(
        name, template!!.templateType, template.accountType,
        template.settings.mapValuesTo(EnumMap(EAccountSetting::class.java)) { it.value.copy() }
    )

    operator fun set(setting: EAccountSetting, value: Any?) {
        settings.getOrPut(setting) { setting.type.instance }.assign(value)
    }
}
