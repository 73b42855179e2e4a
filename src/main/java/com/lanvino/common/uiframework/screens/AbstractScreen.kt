/*
 * Base for one screen. The activity calls attach, which stores the activity, makes the presenter
 * that getPresenterClass names through its no-argument constructor and inflates the binding. The
 * other open methods are hooks that the activity calls as its own lifecycle runs.
 */
package com.lanvino.common.uiframework.screens

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.viewbinding.ViewBinding
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent

/**
 * One screen shown by an [AbstractActivity]: it inflates its view binding, owns its presenter and
 * follows the activity's lifecycle.
 */
abstract class AbstractScreen<P : AbstractPresenter, B : ViewBinding> {
    /**
     * Set only by attach; reading any of these three before attach has run throws.
     */
    lateinit var activity: AbstractActivity
        private set
    lateinit var presenter: P
        private set
    lateinit var binding: B
        private set

    /** Called by the hosting activity before [onCreate]. */
    fun attach(activity: AbstractActivity) {
        this.activity = activity
        presenter = getPresenterClass().getDeclaredConstructor().newInstance()
        // The presenter is created and gets onCreate before the binding exists.
        presenter.onCreate()
        binding = inflateLayoutAndGetBinding(activity.layoutInflater)
    }

    open fun onCreate(savedInstanceState: Bundle?) {
    }

    open fun onStart(savedInstanceState: Bundle?) {
    }

    open fun onStop(finishing: Boolean) {
    }

    open fun onDestroy(finishing: Boolean) {
    }

    /** The activity got a new intent; [newConfig] holds its extras. */
    open fun onNewConfig(newConfig: Bundle?) {
    }

    open fun onPresenterEvent(event: PresenterEvent) {
    }

    open fun createDialog(id: Int, args: Bundle?): Dialog? = null

    abstract fun inflateLayoutAndGetBinding(inflater: LayoutInflater): B

    abstract fun getPresenterClass(): Class<P>

    abstract fun getTitle(): String

    fun destroyPresenter() {
        // Cancels the coroutines started on the presenter's scope.
        presenter.onDestroy()
    }

    fun showDialog(id: Int, args: Bundle) {
        // Shows nothing when createDialog returns null, which it does unless it is overridden.
        createDialog(id, args)?.show()
    }

    fun toastShort(@StringRes resId: Int) {
        // Needs attach to have run, since the toast is made from the activity.
        Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show()
    }

    fun getString(@StringRes resId: Int): String = activity.getString(resId)
}
