package com.lanvino.voip.ui.main

import android.view.LayoutInflater
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.databinding.MainScreenBinding

/** The app's main screen. */
class MainScreen : AbstractScreen<MainPresenter, MainScreenBinding>() {
    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): MainScreenBinding =
        MainScreenBinding.inflate(inflater)

    override fun getPresenterClass(): Class<MainPresenter> = MainPresenter::class.java

    override fun getTitle(): String = getString(R.string.app_name)
}
