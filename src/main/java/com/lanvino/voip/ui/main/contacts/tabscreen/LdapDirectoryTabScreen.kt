package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import androidx.core.widget.doAfterTextChanged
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

/** Hosts the LDAP directory tab. */
class LdapDirectoryTabActivity : AbstractActivity() {
    override fun getScreenClass() = LdapDirectoryTabScreen::class.java
}

/**
 * The LDAP directory: a search field, the entries (a filtered list marks its query's words), a
 * progress bar while loading and the empty text; a tapped entry opens its contact details.
 */
class LdapDirectoryTabScreen : AbstractScreen<LdapDirectoryTabPresenter, DirectoryTabScreenBinding>() {
    companion object {
        private const val TAG = "LdapDirectoryTabScreen"
    }

    private var mLoadingDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.directoryTabSearch.doAfterTextChanged { presenter.searchText = it.toString() }
        binding.directoryTabList.setOnItemClickListener { _, _, position, _ ->
            val item = presenter.data.items[position]
            activity.startActivity(ContactDisplayFragment.intent(activity, ContactKind.Ldap, item.uniqueIdentifier()))
        }
        mLoadingDisposable = presenter.isLoadingProcessor().observeOn(AndroidSchedulers.mainThread()).subscribe(
            { binding.directoryTabProgress.visibility = if (it) View.VISIBLE else View.GONE },
            { Log.e(TAG, "loading state failed", it) })
        presenter.connect()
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
        when (event.type as? LdapDirectoryTabPresenter.Events) {
            LdapDirectoryTabPresenter.Events.LIST_UPDATED -> showList()
            LdapDirectoryTabPresenter.Events.FIRE_RECYCLER_CONTENT -> showContent(true)
            LdapDirectoryTabPresenter.Events.FIRE_EMPTY_RECYCLER_CONTENT -> showContent(false)
            LdapDirectoryTabPresenter.Events.FIRE_PROGRESS_CONTENT -> binding.directoryTabProgress.visibility = View.VISIBLE
            null -> Unit
        }
    }

    private fun showList() {
        val data = presenter.data
        val rows = data.items.map { item ->
            if (data is LdapTabAdapter.ListData.Filtered) data.queryFilter.colorize(item.displayName, data.tokens) else item.displayName
        }
        binding.directoryTabList.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, rows)
        showContent(rows.isNotEmpty())
    }

    private fun showContent(content: Boolean) {
        binding.directoryTabList.visibility = if (content) View.VISIBLE else View.GONE
        binding.directoryTabEmpty.visibility = if (content) View.GONE else View.VISIBLE
        binding.directoryTabEmpty.text = presenter.getErrorDataString()
    }

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = DirectoryTabScreenBinding.inflate(inflater)

    override fun getPresenterClass() = LdapDirectoryTabPresenter::class.java

    override fun getTitle(): String = getString(R.string.tLdapDirectory)
}
