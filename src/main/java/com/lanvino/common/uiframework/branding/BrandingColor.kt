package com.lanvino.common.uiframework.branding

import androidx.annotation.ColorInt

/** One colour of the brand. */
class BrandingColor(@ColorInt val value: Int)
