package com.lanvino.voip.ui.wizard

import androidx.annotation.DrawableRes

/** One What's New page. */
data class WhatsNewInfo(@DrawableRes val imageResId: Int, val title: String, val description: String, val flag: Boolean)
