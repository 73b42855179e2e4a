package com.lanvino.common.controller.settings.branding

/** How the brand shows a GUI element. */
enum class EGuiVisibility {
    Visible,
    Hidden,
}
