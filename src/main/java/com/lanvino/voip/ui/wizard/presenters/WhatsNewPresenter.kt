/*
 * Supplies the content and the navigation bar contrast color for the What's New wizard page. data
 * rebuilds the page list from parallel resource arrays every time it is read, choosing the dark or
 * light image set from the current theme. shouldShowSkipButton reads data, so it repeats that
 * rebuild. storeWhatsNewSetting records in the wizard manager that the page is done.
 */
package com.lanvino.voip.ui.wizard.presenters

import android.text.TextUtils

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.theme.Theme
import com.lanvino.common.util.LocalString
import com.lanvino.common.wizard.WizardManager
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.WhatsNewInfo

class WhatsNewPresenter : AbstractPresenter() {
	private val settings: ISettings<ESetting> get() = BriaGraph.settings
	private val wizardManager: WizardManager get() = BriaGraph.wizardManager
	private val theme: Theme get() = BriaGraph.theme

	val data: List<WhatsNewInfo>
		get() {
			val result = mutableListOf<WhatsNewInfo>()
			val imageArray = if (theme.isDarkMode) {
				resources.obtainTypedArray(R.array.whats_new_drawables_dark)
			} else {
				resources.obtainTypedArray(R.array.whats_new_drawables)
			}

			val titleArray = context.resources.getStringArray(R.array.whats_new_title_array)
			val descriptionArray = context.resources.getStringArray(R.array.whats_new_description_array)

			// The title array drives the loop. Image and description entries are read at the same
			// index i, so all three arrays must list the pages in the same order. Entries with an
			// empty title are skipped, but their index still moves on.
			for (i in titleArray.indices) {
				val title = titleArray[i]
				if (!TextUtils.isEmpty(title)) {
					// The empty-string fallback applies only when the whole description array is
					// empty. Otherwise it must have an entry for every title index.
					val description = descriptionArray.takeIf { it.isNotEmpty() }?.let {
						LocalString.getBrandedString(context, descriptionArray[i])
					} ?: ""
					val brandedTitle = LocalString.getBrandedString(context, title)
					// The false argument is the same for every page. getResourceId returns 0 when
					// the drawable array has no resource at index i.
					result.add(WhatsNewInfo(imageArray.getResourceId(i, 0), brandedTitle, description, false))
				}
			}
			imageArray.recycle() // MUST call this ;)

			return result
		}

	val navBarContrastColor: Int
		get() {
			val navBarColorStr = settings.getStr(ESetting.ColorNavBar)
			val navBarColor = Coloring.decodeColor(navBarColorStr)
			// The color is taken from the ColorNavBar setting each time the property is read, so
			// it follows later setting changes.
			return Coloring.getContrastColor(navBarColor)
		}

	fun storeWhatsNewSetting() {
		wizardManager.setWhatsNewComplete()
	}

	fun shouldShowSkipButton(): Boolean {
		return data.size > SINGLE_PAGE // for one page don't show skip button
	}

	companion object {
		private const val SINGLE_PAGE = 1
	}
}
