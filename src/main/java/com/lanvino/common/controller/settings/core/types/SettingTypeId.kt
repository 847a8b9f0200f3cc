package com.lanvino.common.controller.settings.core.types

/** The SettingType id a field of an object setting is stored as (see SettingObject). */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class SettingTypeId(val value: String)
