/*
 * Binds SmsPickerPresenter to a list view. Typing sets the presenter's query, tapping a row
 * selects it, and every LIST_UPDATED swaps in a new sectioned adapter built from the presenter's
 * current data. Done starts the messaging screen with the picked addresses and then finishes this
 * activity.
 */
package com.lanvino.voip.ui.shared.pickers

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.widget.ArrayAdapter
import android.widget.SectionIndexer
import androidx.core.widget.doAfterTextChanged
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.composeui.purecomposescreens.navigation.ComposeScreens
import com.lanvino.voip.databinding.SmsPickerScreenBinding
import com.lanvino.voip.ui.main.contacts.openPrimaryRoute

/** Hosts the SMS recipient picker. */
class SmsPickerActivity : AbstractActivity() {
    override fun getScreenClass() = SmsPickerScreen::class.java
}

/**
 * The SMS recipient picker: a search field, the recipients to pick from with the list's sections
 * as its fast-scroll index, and those picked; done opens the conversation with them.
 */
class SmsPickerScreen : AbstractScreen<SmsPickerPresenter, SmsPickerScreenBinding>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.smsPickerSearch.doAfterTextChanged { presenter.searchQuery = it.toString() }
        // The position indexes presenter.data.items, which is the same list the current adapter
        // was built from, since each update replaces the adapter.
        binding.smsPickerList.setOnItemClickListener { _, _, position, _ -> presenter.select(presenter.data.items[position]) }
        binding.smsPickerDone.setOnClickListener {
            // The addresses go under SMS_NUMBERS in pick order, and then the picker finishes.
            openPrimaryRoute(activity, ComposeScreens.ComposeInstantMessagingScreen,
                Bundle().apply { putStringArrayList("SMS_NUMBERS", ArrayList(presenter.selectedItems.map { it.id })) })
            activity.finish()
        }
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter.subscribe(this)
        // Updates are missed while unsubscribed, so the list is redrawn on each start.
        showList()
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe(this)
    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        destroyPresenter()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.type == SmsPickerPresenter.Events.LIST_UPDATED) showList()
    }

    private fun showList() {
        val data = presenter.data
        binding.smsPickerSelected.text = data.selected.joinToString { "${it.name} (${it.id})" }
        // Each update gets a fresh adapter, so the fast-scroll index follows the new sections.
        binding.smsPickerList.adapter = SectionedAdapter(data)
    }

    /**
     * Each row reads the name, a line break, then "label: address"; TextUtils.concat keeps the
     * name's colour spans.
     */
    private inner class SectionedAdapter(private val data: SmsPickerPresenter.ListData) :
        ArrayAdapter<CharSequence>(activity, android.R.layout.simple_list_item_1, data.items.map { TextUtils.concat(it.name, "\n", it.label, ": ", it.id) }),
        SectionIndexer {
        override fun getSections(): Array<Any> = data.sections.titles.toTypedArray()
        override fun getPositionForSection(section: Int) = data.sections.getPositionForSection(section)
        // Picks the last section that starts at or before the position, or 0 if there is none.
        // With sections starting at 0, 3 and 7, position 5 falls in section 1.
        override fun getSectionForPosition(position: Int) =
            (data.sections.titles.indices.lastOrNull { data.sections.getPositionForSection(it) <= position } ?: 0)
    }

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = SmsPickerScreenBinding.inflate(inflater)

    override fun getPresenterClass() = SmsPickerPresenter::class.java

    override fun getTitle(): String = getString(R.string.tNewSms)
}
