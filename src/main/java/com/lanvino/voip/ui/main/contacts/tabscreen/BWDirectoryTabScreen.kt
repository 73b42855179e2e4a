package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import androidx.core.widget.doAfterTextChanged
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.databinding.DirectoryTabScreenBinding
import com.lanvino.voip.ui.main.contacts.ContactDisplayFragment
import com.lanvino.voip.ui.main.contacts.ContactDisplayPresenter.ContactKind
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/** Hosts the BroadWorks directory tab. */
class BWDirectoryTabActivity : AbstractActivity() {
    override fun getScreenClass() = BWDirectoryTabScreen::class.java
}

/**
 * The BroadWorks enterprise directory: a search field, the entries (a filtered list marks its
 * query's words), a progress bar while loading and the empty text; a tapped entry opens its
 * contact details. Setting the search text on opening shows the entries already loaded.
 */
class BWDirectoryTabScreen : AbstractScreen<BWDirectoryTabPresenter, DirectoryTabScreenBinding>() {
    companion object {
        private const val TAG = "BWDirectoryTabScreen"
    }

    private var mLoadingDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.directoryTabSearch.doAfterTextChanged { presenter.searchText = it.toString() }
        binding.directoryTabList.setOnItemClickListener { _, _, position, _ ->
            val item = presenter.data.items[position]
            activity.startActivity(ContactDisplayFragment.intent(activity, ContactKind.Broadworks, item.uniqueIdentifier()))
        }
        mLoadingDisposable = presenter.isLoadingProcessor().observeOn(AndroidSchedulers.mainThread()).subscribe(
            { binding.directoryTabProgress.visibility = if (it) View.VISIBLE else View.GONE },
            { Log.e(TAG, "loading state failed", it) })
        presenter.searchText = binding.directoryTabSearch.text.toString()
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter.subscribe(this)
        showList()
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe(this)
    }

    override fun onDestroy(finishing: Boolean) {
        mLoadingDisposable?.dispose()
        super.onDestroy(finishing)
        destroyPresenter()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type as? BWDirectoryTabPresenter.Events) {
            BWDirectoryTabPresenter.Events.LIST_UPDATED -> showList()
            BWDirectoryTabPresenter.Events.FIRE_RECYCLER_CONTENT -> showContent(true)
            BWDirectoryTabPresenter.Events.FIRE_EMPTY_RECYCLER_CONTENT -> showContent(false)
            null -> Unit
        }
    }

    private fun showList() {
        val data = presenter.data
        val rows = data.items.map { item ->
            val name = BriaGraph.commonNameFormatterHolder.current.formatNameForDisplay(item.firstName, item.lastName)
            if (data is BroadworksTabAdapter.ListData.Filtered) data.filter.colorize(name, data.tokens) else name
        }
        binding.directoryTabList.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, rows)
        showContent(rows.isNotEmpty())
    }

    private fun showContent(content: Boolean) {
        binding.directoryTabList.visibility = if (content) View.VISIBLE else View.GONE
        binding.directoryTabEmpty.visibility = if (content) View.GONE else View.VISIBLE
        binding.directoryTabEmpty.setText(R.string.ldapNoMatches)
    }

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = DirectoryTabScreenBinding.inflate(inflater)

    override fun getPresenterClass() = BWDirectoryTabPresenter::class.java

    override fun getTitle(): String = getString(R.string.tBroadWorksDirectory)
}
