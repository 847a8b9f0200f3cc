/*
 * Whether a GUI element is shown; GuiVisibilityStore treats unlisted elements as Visible.
 */
package com.lanvino.common.controller.settings.branding

enum class EGuiVisibility {
    Visible,
    Hidden
}
