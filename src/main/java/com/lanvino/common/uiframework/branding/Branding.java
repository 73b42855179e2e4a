package com.lanvino.common.uiframework.branding;

import android.content.Context;

import com.lanvino.common.R;

/** The brand's look: its colours. */
public class Branding {
    private final Context mContext;

    public Branding(Context context) {
        mContext = context;
    }

    /** The colour that tints the brand's highlights (search matches, notification icons). */
    public BrandingColor getColorBrandTint() {
        return new BrandingColor(mContext.getColor(R.color.DefColorBrandDefault));
    }
}
