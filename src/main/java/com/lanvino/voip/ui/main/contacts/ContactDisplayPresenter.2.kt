package com.lanvino.voip.ui.main.contacts

import android.net.Uri
import android.util.Log
import com.lanvino.common.controller.contacts.buddy.EmailType
import com.lanvino.common.controller.contacts.buddy.VCard
import com.lanvino.common.controller.contacts.buddy.VCardEmail
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.contacts.ldap.LdapContactNameFormatter
import com.lanvino.common.controller.contacts.ldap.LdapDirectoryDataItem
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.pushtotalk.PttIdentity
import com.lanvino.common.ui.Avatar
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.R
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers

/**
 * Builds the contact detail ViewModel for an XMPP roster buddy or an LDAP directory entry, and
 * fires Events for navigation and messages.
 */
class ContactDisplayPresenter : AbstractPresenter() {
	/**
	 * Read from the holder once, when the presenter is created.
	 */
	private var xmppBuddyNameFormatter: XmppBuddyNameFormatter = xmppBuddyNameFormatterHolder.current

	enum class Events : IPresenterEventTypeEnum {
		SHOW_INFO_SHORT, SHOW_INFO_LONG, PHONE_SELECT, SHOW_IM_CONVERSATION, SHOW_DIALER, GO_TO_EDIT_SCREEN,
		GO_UP, CALL_ENDED, ABORT_SCREEN, OPEN_URL, SHOW_CALL_HISTORY, SCROLL_UP
	}

	enum class ImActionFlow {
		IM, SMS
	}

	enum class QuickAccessAction {
		Audio, Video, SMS
	}

	companion object {
		private const val TAG = "ContactDisplayPresenter"
	}

	/**
	 * Roster contacts never show the view-card, info or favorite buttons; the call, video and
	 * call-menu buttons need at least one vCard phone number.
	 */
	private fun rosterContactMap(
		xmppBuddy: XmppBuddy,
		pttOneToOneIsEnabled: Boolean,
		contactId: String,
	): ViewModel {
		val contactFullName = xmppBuddyNameFormatter.formatNameForDisplay(xmppBuddy).toString()
		// Collaboration counts as on only when both the feature flag and the user setting are
		// true.
		val collaborationEnabled = settings.getBool(ESetting.FeatureCollaboration) &&
				settings.getBool(ESetting.CollaborationEnabled)
		val vCard = xmppBuddy.vCard
		val numberList = vCard.phoneList

		return ViewModel(
			contactId = contactId,
			displayName = contactFullName,
			presenseText = xmppBuddy.presence.getPresenceNote(context),
			deleteAvatarButtonVisible = false,
			selectedDia = 0,
			onSelectedDiaChange = {},
			viewCardButtonVisible = false,
			onViewCardButtonClick = {},
			showInfoButtonVisible = false,
			onShowInfoButtonClick = {},
			favoriteButtonVisible = false,
			onFavoriteButtonClick = {},
			avatar = Avatar.of(xmppBuddy.getAvatarIcon()),
			displayNameDetails = contactFullName,
			contactSubtitle = xmppBuddy.vCard.emails.map { it.emailAddress }.filter { it.isNotEmpty() }
				.firstOrNull() ?: "",
			buddyPresenceVisible = true,
			buddyPresenceIcon = xmppBuddy.presence.status.iconResourceId,
			callButtonVisible = calculateCallButtonVisibility(),
			callButtonEnabled = numberList.isNotEmpty() && hasAnyActiveSipAccounts(),
			onCallButtonClick = {
				quickAccessCallOrVideo(quickAccessAction = QuickAccessAction.Audio, it)
			},
			videoCallButtonVisible = calculateVideoButtonVisibility(),
			videoCallButtonEnabled = numberList.isNotEmpty() && hasAnyActiveVideoAccounts(),
			onVideoCallButtonClick = {
				quickAccessCallOrVideo(quickAccessAction = QuickAccessAction.Video, it)
			},
			imButtonVisible = calculateImButtonVisibility(),
			imButtonEnabled = hasImOrSms(),
			onImButtonClick = {
				if (calculateImActionFlow() == ImActionFlow.IM) sendXmppBuddyIm(xmppBuddy) else sendSms(
					getPhonesItemFromVcard(vCard).map { it.phoneNumber })
			},
			callMenuButtonEnabled = numberList.isNotEmpty(),
			onCallMenuButtonClick = {
				firePresenterEvent(
					Events.PHONE_SELECT,
					getPhonesItemFromVcard(vCard),
					vCard,
					contactFullName
				)
			},
			numberList = getPhonesItemFromVcard(vCard),
			emailList = xmppBuddy.vCard.emails.map { it.emailAddress }.filter { it.isNotEmpty() },
			collabAddressVisible = collaborationEnabled && vCard.collab.isNotEmpty(),
			collabAddress = vCard.collab,
			onCollabAddressClick = {
				collaborationController.tryToJoinCollabConference(
					vccsUri = Uri.parse(it),
					source = "contacts"
				)
			},
			urlPortalVisible = vCard.url.isNotEmpty(),
			urlPortal = vCard.url,
			onUrlPortalClick = { firePresenterEvent(Events.OPEN_URL, it) },
			pttButtonVisible = pttOneToOneIsEnabled,
			onPttButtonClick = { startPttCall(xmppBuddy) },
			reRequestAuthorizationButtonVisible = !xmppBuddy.userIsSubscribedToThisBuddy,
			onReRequestAuthorizationButtonClick = { reRequestPresenceAuthorization(xmppBuddy) },
		)
	}

	fun reRequestPresenceAuthorization(xmppBuddy: XmppBuddy) {
		// A false result is reported to the user as no active account.
		val isAuthorisationRequestSentSuccessfully = xmppBuddies.requestPresenceAuthorization(xmppBuddy)
		val eventName = if (isAuthorisationRequestSentSuccessfully) {
			R.string.tRequestSent
		} else {
			R.string.tNoAccountActive
		}
		firePresenterEvent(Events.SHOW_INFO_LONG, getString(eventName))
	}

	fun startPttCall(xmppBuddy: XmppBuddy) {
		// The PTT dialog is keyed by the buddy's raw JID, with the formatted display name as its
		// label.
		pttConversations.openDialogForOneToOne(
			PttIdentity(
				PttIdentity.Type.Xmpp, xmppBuddy.key.jid.rawValue,
				xmppBuddy.formattedNames.nameForDisplay
			)
		)
	}

	/**
	 * Emits a new ViewModel each time the name formatter holder emits, with the mapping done on
	 * the computation scheduler.
	 */
	private fun loadLdapContact(contactId: String): Flowable<ViewModel> =
		ldapContactNameFormatterHolder.flowable
			.observeOn(Schedulers.computation())
			.map { ldapContactNameFormatter ->
				val ldapContact = ldapModule!!.getContact(contactId) ?: run {
					// A missing contact ends this emission with an empty model instead of an
					// error, so the stream stays alive while the screen is sent back up.
					Log.i(TAG, "LDAP contact not found for $contactId")
					// Cleared before GO_UP fires, so any handler of that event sees the empty
					// model.
					activeViewModel = ViewModel.empty
					firePresenterEvent(Events.GO_UP)
					return@map activeViewModel
				}
				// Call history is reloaded for this contact's numbers on every emission, before
				// the model is built.
				run {
					val phoneNumbers =
						getPhonesFromLdapContact(ldapContact)
							.map { it.number }
					loadCallHistoryForContactNumbers(phoneNumbers)
				}
				ldapContactMap(ldapContact, ldapContactNameFormatter, contactId)
			}

	/**
	 * LDAP entries have no presence, avatar, collaboration, URL or PTT data, so those parts are
	 * fixed to hidden or empty.
	 */
	private fun ldapContactMap(
		ldapContact: LdapDirectoryDataItem,
		ldapContactNameFormatter: LdapContactNameFormatter,
		contactId: String,
	): ViewModel {
		val contactFullName = ldapContactNameFormatter.formatNameForDisplay(ldapContact).toString()
		// The subtitle is the department, or the email address when the department is empty.
		return ViewModel(
			contactId = contactId,
			displayName = contactFullName,
			presenseText = "",
			deleteAvatarButtonVisible = false,
			selectedDia = 0,
			onSelectedDiaChange = {},
			viewCardButtonVisible = true,
			onViewCardButtonClick = { addToNativeAddressBook(ldapContact) },
			showInfoButtonVisible = false,
			onShowInfoButtonClick = { edit(ldapContact) },
			favoriteButtonVisible = false,
			onFavoriteButtonClick = {},
			avatar = Avatar.None,
			displayNameDetails = contactFullName,
			contactSubtitle = (if (ldapContact.department.isNotEmpty()) ldapContact.department else ldapContact.emailAddress),
			buddyPresenceVisible = false,
			buddyPresenceIcon = 0,
			callButtonVisible = calculateCallButtonVisibility(),
			callButtonEnabled = getPhonesFromLdapContact(ldapContact).isNotEmpty() && hasAnyActiveSipAccounts(),
			onCallButtonClick = {
				quickAccessCallOrVideo(
					quickAccessAction = QuickAccessAction.Audio,
					it
				)
			},
			videoCallButtonVisible = calculateVideoButtonVisibility(),
			videoCallButtonEnabled = getPhonesFromLdapContact(ldapContact).isNotEmpty() && hasAnyActiveVideoAccounts(),
			onVideoCallButtonClick = {
				quickAccessCallOrVideo(
					quickAccessAction = QuickAccessAction.Video,
					it
				)
			},
			imButtonVisible = calculateImButtonVisibility(),
			imButtonEnabled = if (ldapContact.jabber.isNotEmpty()) {
				// With a Jabber address, either IM or SMS being available is enough.
				hasImOrSms()
			} else {
				// Without a Jabber address, only SMS can work, and it needs at least one phone
				// number.
				hasSms() && getPhonesFromLdapContact(ldapContact).isNotEmpty()
			},
			onImButtonClick = {
				if (calculateImActionFlow() == ImActionFlow.IM && ldapContact.jabber.isNotEmpty()) {
					// IM goes to Jabber only when the IM flow is chosen and the entry has a Jabber
					// address; every other case falls back to SMS.
					sendToJabber(ldapContact.jabber)
				} else {
					sendSms(getPhonesFromLdapContact(ldapContact).map { it.phoneNumber })
				}
			},
			callMenuButtonEnabled = getPhonesFromLdapContact(ldapContact).isNotEmpty(),
			onCallMenuButtonClick = {
				firePresenterEvent(
					Events.PHONE_SELECT,
					getPhonesFromLdapContact(ldapContact),
					VCard(
						ldapContact.displayName,
						listOf(
							VCardEmail(
								EmailType.Default,
								ldapContact.emailAddress
							)
						)
					),
					contactFullName
				)
			},
			numberList = getPhonesFromLdapContact(ldapContact),
			emailList = listOf(ldapContact.emailAddress).filter { it.isNotEmpty() },
			collabAddressVisible = false,
			collabAddress = "",
			onCollabAddressClick = {},
			urlPortalVisible = false,
			urlPortal = "",
			onUrlPortalClick = {},
			pttButtonVisible = false,
			onPttButtonClick = {},
			reRequestAuthorizationButtonVisible = false,
			onReRequestAuthorizationButtonClick = {}
		)
	}
}
