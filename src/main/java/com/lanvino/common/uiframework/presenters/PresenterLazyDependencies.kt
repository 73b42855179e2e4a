package com.lanvino.common.uiframework.presenters

/** What a presenter reaches through `mLazy`, made on first use. */
class PresenterLazyDependencies {
    val permissionHelper: PermissionHelper by lazy { PermissionHelper() }

    val presentersFactory: PresentersFactory by lazy { PresentersFactory() }
}
