/*
 * A base screen for directory tabs. Subclasses supply the search handling, loading state, row
 * text, row ids and empty text, and this class wires them into one layout. Each edit of the search
 * field goes to setSearchText, and a tapped row opens the contact details for its id with the kind
 * given to the constructor. The progress bar follows the loading processor from onCreate until
 * onDestroy, and the presenter is subscribed only between onStart and onStop, with the list
 * redrawn on each start.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import androidx.core.widget.doAfterTextChanged
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.Log
import com.lanvino.voip.databinding.DirectoryTabScreenBinding
import com.lanvino.voip.ui.main.contacts.ContactDisplayFragment
import com.lanvino.voip.ui.main.contacts.ContactDisplayPresenter.ContactKind
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.processors.FlowableProcessor

/**
 * What the LDAP and BroadWorks directory tabs share: a search field, the entries, a progress bar
 * while loading and the empty text; a tapped entry opens its contact details.
 */
abstract class DirectoryTabScreen<P : AbstractPresenter>(private val kind: ContactKind) : AbstractScreen<P, DirectoryTabScreenBinding>() {
    private var mLoadingDisposable: Disposable? = null

    protected abstract fun setSearchText(text: String)
    protected abstract fun isLoadingProcessor(): FlowableProcessor<Boolean>
    /** The rows shown, a filtered list's query words marked. */
    protected abstract fun rows(): List<CharSequence>
    protected abstract fun idOfRow(position: Int): String?
    protected abstract fun emptyText(): String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.directoryTabSearch.doAfterTextChanged { setSearchText(it.toString()) }
        // The tapped position goes to idOfRow, and a null id is passed on to the details intent
        // unchanged.
        binding.directoryTabList.setOnItemClickListener { _, _, position, _ ->
            activity.startActivity(ContactDisplayFragment.intent(activity, kind, idOfRow(position)))
        }
        mLoadingDisposable = isLoadingProcessor().observeOn(AndroidSchedulers.mainThread()).subscribe(
            { binding.directoryTabProgress.visibility = if (it) View.VISIBLE else View.GONE },
            { Log.e(javaClass.simpleName, "loading state failed", it) })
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
        // The loading subscription is disposed before teardown, so it cannot touch the binding
        // afterwards.
        mLoadingDisposable?.dispose()
        super.onDestroy(finishing)
        destroyPresenter()
    }

    protected fun showList() {
        val rows = rows()
        // Each call builds a new adapter from a fresh rows() list instead of updating the old one.
        binding.directoryTabList.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, rows)
        // An empty rows list hides the list and shows the empty text instead.
        showContent(rows.isNotEmpty())
    }

    protected fun showContent(content: Boolean) {
        binding.directoryTabList.visibility = if (content) View.VISIBLE else View.GONE
        binding.directoryTabEmpty.visibility = if (content) View.GONE else View.VISIBLE
        // The empty text is set on every call, even while it is hidden.
        binding.directoryTabEmpty.text = emptyText()
    }

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = DirectoryTabScreenBinding.inflate(inflater)
}
