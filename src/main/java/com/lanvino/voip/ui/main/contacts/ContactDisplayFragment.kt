/*
 * Shows one contact's details and turns taps and presenter events into navigation. The activity
 * hosts the screen, and the screen's intent carries the contact kind and id. onCreate wires each
 * button to the presenter's view listener and hands over the intent extras. It then subscribes on
 * the main thread to the view model, the call history items and the push-to-talk one-to-one
 * dialog, and keeps all three subscriptions in one CompositeDisposable. show stores each model in
 * mModel, which the click handlers read at click time, so a tap acts on the latest model.
 */
package com.lanvino.voip.ui.main.contacts

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.Avatar
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.composeui.purecomposescreens.navigation.ComposeScreens
import com.lanvino.voip.databinding.ContactDisplayScreenBinding
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.main.MainScreen
import com.lanvino.voip.ui.main.contacts.ContactDisplayPresenter.Events
import com.lanvino.voip.ui.main.contacts.ContactDisplayPresenter.PhoneNumberHolder
import com.lanvino.voip.ui.main.contacts.ContactDisplayPresenter.QuickAccessAction
import com.lanvino.voip.ui.main.contacts.ContactDisplayPresenter.ViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.rx2.asFlowable

/** Hosts the contact details. */
class ContactDisplayActivity : AbstractActivity() {
    override fun getScreenClass() = ContactDisplayFragment::class.java
}

/** Opens the primary graph of the main screen on [route], handing it [bundle]. */
fun openPrimaryRoute(context: Context, route: ComposeScreens, bundle: Bundle?) {
    // A null bundle becomes an empty one. The start destination and AVOID_WIZARD are put after the
    // bundle's extras, so they override any keys of the same name in the bundle.
    context.startActivity(Intent(context, MainActivity::class.java).putExtras(bundle ?: Bundle())
        .putExtra(MainScreen.EXTRA_START_DESTINATION, route.route).putExtra(MainActivity.AVOID_WIZARD, true))
}

/**
 * The contact details screen: the model of the contact its intent's bundle names, each button
 * routed to the presenter's view listener, and the presenter's events acted on.
 */
class ContactDisplayFragment : AbstractScreen<ContactDisplayPresenter, ContactDisplayScreenBinding>() {
    companion object {
        private const val TAG = "ContactDisplayFragment"

        /** The bundle key of the phone list to pick a number from. */
        const val CONTACT_PHONE_DATA = "CONTACT_PHONE_DATA"

        /** Opens the details of the contact [id] of [kind]. */
        fun intent(context: Context, kind: ContactDisplayPresenter.ContactKind, id: String?): Intent =
            Intent(context, ContactDisplayActivity::class.java)
                .putExtra(ContactDisplayPresenter.KEY_CONTACT_KIND, kind)
                .putExtra(ContactDisplayPresenter.KEY_CONTACT_ID, id)
    }

    private val mDisposables = CompositeDisposable()
    /**
     * Until the first model arrives, a tap hands ViewModel.empty to the listener.
     */
    private var mModel = ViewModel.empty

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws if the presenter has no view listener by the time the screen is created.
        val listener = presenter.viewListener!!
        with(binding) {
            contactDisplayCall.setOnClickListener { listener.onCallButtonClick(mModel, 0) }
            contactDisplayVideo.setOnClickListener { listener.onVideoButtonClick(mModel, 0) }
            contactDisplayIm.setOnClickListener { listener.onIMButtonClick(mModel) }
            contactDisplayHistory.setOnClickListener { listener.onCallHistoryButtonClicked(mModel) }
            contactDisplayFavorite.setOnClickListener { listener.onToggleFavoriteClicked(mModel) }
            contactDisplayEdit.setOnClickListener { listener.onEditClicked(mModel) }
            contactDisplayDelete.setOnClickListener { listener.onDeleteClicked(mModel) }
            contactDisplayAddToContacts.setOnClickListener { listener.onAddToNativeABClicked(mModel) }
            contactDisplayConference.setOnClickListener { listener.onConferenceClicked(mModel) }
            contactDisplayWeb.setOnClickListener { listener.onWebClicked(mModel) }
            contactDisplayPushToTalk.setOnClickListener { listener.onPushToTalkButtonClicked(mModel) }
            contactDisplayRequestAuth.setOnClickListener { listener.onRequestAuthClicked(mModel) }
        }
        presenter.handleBundle(activity.intent.extras)
        presenter.viewModel.observeOn(AndroidSchedulers.mainThread())
            .subscribe({ show(it) }, { Log.e(TAG, "the contact failed", it) }).addTo(mDisposables)
        // Call kinds are looked up by the ordinal of the call type, so the string array needs one
        // entry per type in enum order; for example, ordinal 2 shows the third string.
        val kinds = activity.resources.getStringArray(R.array.tCallKinds)
        presenter.callHistoryItems.asFlowable().observeOn(AndroidSchedulers.mainThread()).subscribe({ items ->
            binding.contactDisplayHistoryItems.removeAllViews()
            // Each emission removes the old history views and adds one text line per item, "kind
            // date duration".
            items.forEach { binding.contactDisplayHistoryItems.addView(TextView(activity).apply { text = "${kinds[it.callLog.type.ordinal]} ${it.date} ${it.duration}" }) }
        }, { Log.e(TAG, "the call history failed", it) }).addTo(mDisposables)
        // The one-to-one push-to-talk dialog names whom it is with, until the user closes it.
        BriaGraph.pttConversations.oneToOneDialog.filterNotNull().asFlowable().observeOn(AndroidSchedulers.mainThread())
            .subscribe({ identity ->
                AlertDialog.Builder(activity).setTitle(R.string.tPushToTalk).setMessage(identity.name)
                    .setPositiveButton(android.R.string.ok) { _, _ -> BriaGraph.pttConversations.closeDialogForOneToOne() }
                    .setCancelable(false).show()
            }, { Log.e(TAG, "the push-to-talk dialog failed", it) }).addTo(mDisposables)
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter.subscribe(this)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe(this)
    }

    override fun onDestroy(finishing: Boolean) {
        // The subscriptions are disposed before teardown, so a late emission cannot reach the
        // binding or presenter while they are being destroyed.
        mDisposables.dispose()
        super.onDestroy(finishing)
        destroyPresenter()
    }

    private fun show(model: ViewModel) {
        mModel = model
        activity.title = model.toolbarTitle
        with(binding) {
            // Avatar.None clears the image, so the avatar of a previous model does not linger.
            when (val avatar = model.avatar) {
                is Avatar.Bitmap -> contactDisplayAvatar.setImageBitmap(avatar.bitmap)
                is Avatar.Uri -> contactDisplayAvatar.setImageURI(Uri.parse(avatar.uri))
                Avatar.None -> contactDisplayAvatar.setImageDrawable(null)
            }
            contactDisplayName.text = model.displayName
            contactDisplayDescription.text = model.displayNameDesc
            // The phone rows are rebuilt for each model. A tap passes this model's name and id, as
            // captured here, to phoneSelectFlow.
            contactDisplayPhones.removeAllViews()
            model.phones.forEach { phone ->
                contactDisplayPhones.addView(TextView(activity).apply {
                    text = "${phone.type}: ${phone.number}"
                    setOnClickListener { presenter.phoneSelectFlow(phone, model.displayName, model.contactId) }
                })
            }
            contactDisplayCall.show(model.callButtonVisible, model.callButtonEnabled)
            contactDisplayVideo.show(model.videoButtonVisible, model.videoButtonEnabled)
            contactDisplayIm.show(model.imButtonVisible, model.imButtonEnabled)
            // The history button is always visible; only whether it is enabled follows the model.
            contactDisplayHistory.show(true, model.historyButtonEnabled)
            contactDisplayFavorite.show(model.toggleFavoriteVisible)
            // The favorite icon is set only when the button is shown.
            if (model.toggleFavoriteVisible) contactDisplayFavorite.setImageResource(model.toggleFavoriteIcon)
            contactDisplayEdit.show(model.editVisible)
            contactDisplayDelete.show(model.deleteVisible)
            contactDisplayAddToContacts.show(model.addToNativeAddressBookVisible)
            contactDisplayConference.show(model.conferenceVisible)
            contactDisplayWeb.show(model.webUrlVisible)
            contactDisplayPushToTalk.show(model.pttVisible)
            contactDisplayRequestAuth.show(model.requestAuthVisible)
        }
    }

    /**
     * Hidden views use GONE, so they take no space. Views shown without an enabled flag are
     * enabled.
     */
    private fun View.show(visible: Boolean, enabled: Boolean = true) {
        visibility = if (visible) View.VISIBLE else View.GONE
        isEnabled = enabled
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // Event types from other enums cast to null and fall into the last branch, where they are
        // only logged.
        when (event.type as? Events) {
            Events.SHOW_INFO_SHORT -> Toast.makeText(activity, event.data as String?, Toast.LENGTH_SHORT).show()
            Events.SHOW_INFO_LONG -> Toast.makeText(activity, event.data as String?, Toast.LENGTH_LONG).show()
            Events.PHONE_SELECT -> selectPhone(event.data)
            // These three branches cast the data to Bundle and throw if the event carries anything
            // else, null included.
            Events.SHOW_IM_CONVERSATION -> openPrimaryRoute(activity, ComposeScreens.ComposeInstantMessagingScreen, event.data as Bundle)
            Events.SHOW_DIALER -> openPrimaryRoute(activity, ComposeScreens.ComposeDialerScreen, event.data as Bundle)
            Events.SHOW_CALL_HISTORY -> openPrimaryRoute(activity, ComposeScreens.SingleUserCallHistory, event.data as Bundle)
            Events.GO_TO_EDIT_SCREEN -> edit(event.data as Bundle)
            Events.OPEN_URL -> activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(event.data as String)))
            // Both events close the activity.
            Events.GO_UP, Events.ABORT_SCREEN -> activity.finish()
            Events.CALL_ENDED, Events.SCROLL_UP, null -> Log.d(TAG, "${event.type}")
        }
    }

    /** Offers the numbers the event names and hands the one picked back to the presenter. */
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    private fun selectPhone(data: Any?) {
        // The model is taken once, so the pick actions use the model that was current when the
        // dialog opened, even if a newer one arrives before the user picks.
        val model = mModel
        val phones: List<PhoneNumberHolder>
        val pick: (PhoneNumberHolder) -> Unit
        // The data takes one of three shapes: a bundle with KEY_PHONE_NUMBER for a quick-access
        // prompt, an array whose index 0 is the holder list and index 2 is the name, or a bundle
        // holding a holder list under CONTACT_PHONE_DATA.
        if (data is Bundle && data.containsKey("KEY_PHONE_NUMBER")) {
            // A prompt: the picked number is called, or messaged, the way the bundle names.
            val action = data.getSerializable("QUICK_ACCESS_ACTION") as QuickAccessAction? ?: QuickAccessAction.Audio
            // Each PhoneNumber becomes a holder whose number and fullNumber are both the raw
            // number, with its type label taken from the number's subtype.
            phones = data.getParcelableArrayList<PhoneNumber>("KEY_PHONE_NUMBER")!!.map { number ->
                PhoneNumberHolder().apply {
                    phoneNumber = number
                    type = number.getSubTypeString(activity)
                    this.number = number.number
                    fullNumber = number.number
                }
            }
            // SMS opens the messaging screen with just the picked number. Any other action gets a
            // copy of the model whose phones list holds only the picked number.
            pick = { phone ->
                if (action == QuickAccessAction.SMS) {
                    openPrimaryRoute(activity, ComposeScreens.ComposeInstantMessagingScreen,
                        Bundle().apply { putStringArrayList("SMS_NUMBERS", arrayListOf(phone.number)) })
                } else {
                    presenter.quickAccessCallOrVideo(action, model.copy(phones = listOf(phone)))
                }
            }
        } else {
            // An array supplies its own name. A bundle falls back to the current model's display
            // name.
            val name = if (data is Array<*>) data[2] as String else model.displayName
            phones = if (data is Array<*>) data[0] as List<PhoneNumberHolder>
                else (data as Bundle).getSerializable(CONTACT_PHONE_DATA) as List<PhoneNumberHolder>
            pick = { phone -> presenter.phoneSelectFlow(phone, name, model.contactId) }
        }
        // Labels read "type: number", and which indexes phones in the same order, so the picked
        // label maps straight to its holder.
        AlertDialog.Builder(activity).setTitle(R.string.tSelectNumber)
            .setItems(phones.map { "${it.type}: ${it.number}" }.toTypedArray()) { _, which -> pick(phones[which]) }
            .show()
    }

    /** Opens Android's contact editor: the contact to edit, or a new one from this entry. */
    private fun edit(bundle: Bundle) {
        // Editing opens the system editor on the Contacts URI with the id appended; the id must be
        // present and parse as a Long, otherwise this throws. Any other action opens an insert
        // form prefilled with the name, the first phone and the first email, each left null when
        // its list is empty.
        val intent = if (bundle.getString(ContactEditPresenter.KEY_SCREEN_ACTION) == ContactEditPresenter.ACTION_EDIT) {
            Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, bundle.getString(ContactDisplayPresenter.KEY_CONTACT_ID)!!.toLong()))
        } else {
            Intent(ContactsContract.Intents.Insert.ACTION).setType(ContactsContract.RawContacts.CONTENT_TYPE)
                .putExtra(ContactsContract.Intents.Insert.NAME, mModel.displayName)
                .putExtra(ContactsContract.Intents.Insert.PHONE, mModel.phones.firstOrNull()?.number)
                .putExtra(ContactsContract.Intents.Insert.EMAIL, mModel.emailAddresses.firstOrNull())
        }
        activity.startActivity(intent)
    }

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = ContactDisplayScreenBinding.inflate(inflater)

    override fun getPresenterClass() = ContactDisplayPresenter::class.java

    override fun getTitle(): String = getString(R.string.tContactDetails)
}
