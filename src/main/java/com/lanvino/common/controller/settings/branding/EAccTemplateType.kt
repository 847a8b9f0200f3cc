/*
 * Kinds of account template; Generic is the only one.
 */
package com.lanvino.common.controller.settings.branding

enum class EAccTemplateType {
    Generic
}
