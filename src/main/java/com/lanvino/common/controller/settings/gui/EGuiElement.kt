package com.lanvino.common.controller.settings.gui

/** GUI elements whose visibility the brand decides ([GuiVisibilityStore]). */
enum class EGuiElement {
    CallControlTransfer,
}
