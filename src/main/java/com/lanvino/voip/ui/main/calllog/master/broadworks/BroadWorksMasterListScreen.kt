/*
 * Shows the server call log as a plain text list with a long-press menu per row. The activity
 * hosts the screen and tells its presenter when it resumes. The screen draws the presenter's rows
 * into a string ArrayAdapter when it starts and again on each LIST_UPDATED heard between onStart
 * and onStop. A long press builds the menu from the presenter's items for that position, and Call
 * dials that row's number.
 */
package com.lanvino.voip.ui.main.calllog.master.broadworks

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.widget.AdapterView
import android.widget.ArrayAdapter
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.composeui.purecomposescreens.navigation.callAsDialed
import com.lanvino.voip.databinding.BroadWorksMasterListScreenBinding
import com.lanvino.voip.ui.main.calllog.master.CallLogMasterPresenter

/** The activity of the server call log, which the history destination opens. */
class BroadWorksCallLogActivity : AbstractActivity() {
    override fun getScreenClass(): Class<out AbstractScreen<*, *>> = BroadWorksMasterListScreen::class.java

    /**
     * The cast holds because getScreenClass names this screen as the one the activity shows.
     */
    override fun onResume() {
        super.onResume()
        (screen as BroadWorksMasterListScreen).presenter.onScreenResumed()
    }
}

/** The server's call log, newest first; a long press on a row opens the row's menu. */
class BroadWorksMasterListScreen : AbstractScreen<BroadWorksMasterListPresenter, BroadWorksMasterListScreenBinding>() {
    companion object {
        private const val TAG = "BroadWorksMasterListScreen"
    }

    private lateinit var mAdapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter must exist before onStart, because showRows there writes to this lateinit
        // field.
        mAdapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1)
        binding.broadWorksMasterListScreenList.adapter = mAdapter
        binding.broadWorksMasterListScreenList.setOnCreateContextMenuListener { menu, _, menuInfo ->
            val position = (menuInfo as AdapterView.AdapterContextMenuInfo).position
            // Each menu title is the enum constant's name, for example "Call", and the position is
            // used again at click time to read the row's number from presenter.rows.
            presenter.getMenuItems(position).forEach { item ->
                menu.add(item.name).setOnMenuItemClickListener {
                    // Only Call shows in this list: the presenter turns the other items off
                    if (item == CallLogMasterPresenter.EMenuItem.Call) callAsDialed(activity, presenter.rows[position].number, "callLog")
                    // The click counts as handled for every item, including any that are not Call.
                    true
                }
            }
        }
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter.subscribe(this)
        // Draws the current rows at once rather than waiting for the next LIST_UPDATED, which
        // would not be heard while the screen was stopped.
        showRows()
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
        if (event.type == CallLogMasterPresenter.Events.LIST_UPDATED) showRows()
    }

    private fun showRows() {
        Log.d(TAG, "showing ${presenter.rows.size} calls")
        mAdapter.clear()
        // The adapter is cleared and refilled on each call. Each row is two lines, "name  number"
        // and then "type  date time", with the time read as epoch milliseconds by DateUtils.
        mAdapter.addAll(presenter.rows.map {
            "${it.name}  ${it.number}\n${it.type}  " +
                DateUtils.formatDateTime(activity, it.time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
        })
    }

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): BroadWorksMasterListScreenBinding =
        BroadWorksMasterListScreenBinding.inflate(inflater)

    override fun getPresenterClass(): Class<BroadWorksMasterListPresenter> = BroadWorksMasterListPresenter::class.java

    override fun getTitle(): String = getString(R.string.tHistory)
}
