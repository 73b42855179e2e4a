package com.lanvino.voip.ui.wizard

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.databinding.WhatsNewScreenBinding
import com.lanvino.voip.ui.wizard.presenters.WhatsNewPresenter

/** The activity of the What's New pages, which the wizard opens for a result. */
class WhatsNewActivity : AbstractActivity() {
    override fun getScreenClass(): Class<out AbstractScreen<*, *>> = WhatsNewScreen::class.java
}

/**
 * Shows the What's New pages one at a time; Next goes to the next page, and Skip, where the
 * presenter allows it, ends them. When they end, the activity finishes with RESULT_OK.
 */
class WhatsNewScreen : AbstractScreen<WhatsNewPresenter, WhatsNewScreenBinding>() {
    private var mPage = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.whatsNewScreenSkip.visibility = if (presenter.shouldShowSkipButton()) View.VISIBLE else View.GONE
        binding.whatsNewScreenSkip.setTextColor(presenter.navBarContrastColor)
        binding.whatsNewScreenNext.setTextColor(presenter.navBarContrastColor)
        binding.whatsNewScreenSkip.setOnClickListener { done() }
        binding.whatsNewScreenNext.setOnClickListener {
            mPage++
            showPage()
        }
        showPage()
    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        destroyPresenter()
    }

    private fun showPage() {
        val pages = presenter.data
        if (mPage >= pages.size) {
            done()
            return
        }
        binding.whatsNewScreenImage.setImageResource(pages[mPage].imageResId)
        binding.whatsNewScreenTitle.text = pages[mPage].title
        binding.whatsNewScreenDescription.text = pages[mPage].description
    }

    private fun done() {
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): WhatsNewScreenBinding =
        WhatsNewScreenBinding.inflate(inflater)

    override fun getPresenterClass(): Class<WhatsNewPresenter> = WhatsNewPresenter::class.java

    override fun getTitle(): String = getString(R.string.app_name)
}
