package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.view.View
import com.lanvino.common.ui.Avatar
import com.lanvino.common.uiframework.presenters.AbstractPresenter

/**
 * Presenter that forwards contact screen clicks to the actions carried by each ViewModel, so it
 * keeps no per-contact state of its own.
 */
class ContactDisplayPresenter : AbstractPresenter<ContactDisplayPresenter.IContactDisplayAnimatorListener, ContactDisplayPresenter.IContactDisplayViewListener>() {

  private var animatorListener: IContactDisplayAnimatorListener? = null

  override fun onPresenterCreate() {
    super.onPresenterCreate()

    // Every handler treats a null model the same way: debug builds throw, release builds ignore
    // the click.
    viewListener = object : IContactDisplayViewListener {
      override fun onVideoButtonClick(model: ViewModel?, pos: Int) {
        // The call and video actions receive the model itself; pos is not passed on.
        if (model != null) model.videoAction(model)
        else if (BuildConfig.DEBUG) throw IllegalArgumentException()
      }

      override fun onCallButtonClick(model: ViewModel?, pos: Int) {
        if (model != null) model.callAction(model)
        else if (BuildConfig.DEBUG) throw IllegalArgumentException()
      }

      override fun onIMButtonClick(model: ViewModel?) {
        // The action returns Unit, which is never null, so the throw branch runs only when model
        // is null.
        model?.imAction() ?: if (BuildConfig.DEBUG) throw IllegalArgumentException()
      }

      override fun onCallHistoryButtonClicked(model: ViewModel?) {
        model?.historyAction() ?: if (BuildConfig.DEBUG) throw IllegalArgumentException()
      }

      override fun onDeleteClicked(model: ViewModel?) {
        model?.deleteAction() ?: if (BuildConfig.DEBUG) throw IllegalArgumentException()
      }

      override fun onEditClicked(model: ViewModel?) {
        model?.editAction() ?: if (BuildConfig.DEBUG) throw IllegalArgumentException()
      }

      override fun onRequestAuthClicked(model: ViewModel?) {
        model?.requestAuthAction() ?: if (BuildConfig.DEBUG) throw IllegalArgumentException()
      }

      override fun onToggleFavoriteClicked(model: ViewModel?) {
        model?.toggleFavoriteAction() ?: if (BuildConfig.DEBUG) throw IllegalArgumentException()
      }

      override fun onAddToNativeABClicked(model: ViewModel?) {
        model?.addToNativeAddressBookAction() ?: if (BuildConfig.DEBUG) throw IllegalArgumentException()
      }

      override fun onConferenceClicked(model: ViewModel?) {
        // The link comes from the same model whose action runs, so the action always gets that
        // contact's conference link.
        model?.conferenceAction?.invoke(model.conferenceLink)
            ?: if (BuildConfig.DEBUG) throw IllegalArgumentException()
      }

      override fun onWebClicked(model: ViewModel?) {
        model?.webAction?.invoke(model.webUrlLink)
            ?: if (BuildConfig.DEBUG) throw IllegalArgumentException()
      }

      override fun onPushToTalkButtonClicked(model: ViewModel?) {
        model?.pttAction?.invoke()
            ?: if (BuildConfig.DEBUG) throw IllegalArgumentException()
      }
    }
  }

  /**
   * Release builds drop a null listener and keep the one already set.
   */
  override fun setNullableViewListener(viewListener: IContactDisplayViewListener?) {
    if (viewListener != null) {
      super.setViewListener(viewListener)
    } else if (BuildConfig.DEBUG) throw IllegalArgumentException()
  }

  override fun onViewCreate(view: View, savedInstanceState: Bundle?) {
    super.onViewCreate(view, savedInstanceState)
    (view as? IContactDisplayAnimatorListener)?.let {
      animatorListener = it
    }
  }

  override fun onViewDestroyed(viewKey: String) {
    super.onViewDestroyed(viewKey)
    // Cleared so the presenter holds no reference to a destroyed view.
    animatorListener = null
  }

  interface IContactDisplayViewListener {
    fun onToggleFavoriteClicked(model: ViewModel?)
    fun onAddToNativeABClicked(model: ViewModel?)
    fun onEditClicked(model: ViewModel?)
    fun onDeleteClicked(model: ViewModel?)
    fun onVideoButtonClick(model: ViewModel?, pos: Int)
    fun onCallButtonClick(model: ViewModel?, pos: Int)
    fun onIMButtonClick(model: ViewModel?)
    fun onCallHistoryButtonClicked(model: ViewModel?)
    fun onRequestAuthClicked(model: ViewModel?)
    fun onConferenceClicked(model: ViewModel?)
    fun onWebClicked(model: ViewModel?)
    fun onPushToTalkButtonClicked(model: ViewModel?)
  }

  interface IContactDisplayAnimatorListener

  companion object

  /**
   * Equality of this data class includes the lambda fields, so two models with equal data but
   * separate lambda instances are not equal.
   */
  data class ViewModel(
      val contactId: String,

      val toolbarTitle: String,
      val toolbarDesc: String,

      val toggleFavoriteVisible: Boolean,
      val toggleFavoriteIcon: Int,
      val toggleFavoriteAction: () -> Unit,

      val addToNativeAddressBookVisible: Boolean,
      val addToNativeAddressBookAction: () -> Unit,

      val editVisible: Boolean,
      val editAction: () -> Unit,

      val deleteVisible: Boolean,
      val deleteAction: () -> Unit,

      val avatar: Avatar,
      val displayName: String,
      val displayNameDesc: String,

      val presenceVisible: Boolean,
      val presenceIcon: Int,

      val callButtonVisible: Boolean,
      val callButtonEnabled: Boolean,
      val callAction: (ViewModel) -> Unit,

      val videoButtonVisible: Boolean,
      val videoButtonEnabled: Boolean,
      val videoAction: (ViewModel) -> Unit,

      val imButtonVisible: Boolean,
      val imButtonEnabled: Boolean,
      val imAction: () -> Unit,

      val historyButtonEnabled: Boolean,
      val historyAction: () -> Unit,

      val phones: List<PhoneNumberHolder>,
      val emailAddresses: List<String>,

      val conferenceVisible: Boolean,
      val conferenceLink: String,
      val conferenceAction: (link: String) -> Unit,

      val webUrlVisible: Boolean,
      val webUrlLink: String,
      val webAction: (link: String) -> Unit,

      val pttVisible: Boolean,
      val pttAction: () -> Unit,

      val requestAuthVisible: Boolean,
      val requestAuthAction: () -> Unit
  ) {

    companion object {
      /**
       * Placeholder with every control hidden or disabled, no-op actions, empty strings and lists,
       * and offline presence.
       */
      val empty: ViewModel = ViewModel(
          "",
          "",
          "",
          false,
          R.drawable.ic_favorite_normal_24dp,
          { },
          false,
          { },
          false,
          { },
          false,
          { },
          NullAvatar(),
          "",
          "",
          false,
          R.drawable.ic_contact_status_indicator_offline,
          false,
          false,
          {},
          false,
          false,
          {},
          false,
          false,
          {},
          false,
          {},
          listOf<PhoneNumberHolder>(),
          listOf<String>(),
          false,
          "",
          {},
          false,
          "",
          {},
          false,
          {},
          false,
          {}
      )
    }
  }
}
