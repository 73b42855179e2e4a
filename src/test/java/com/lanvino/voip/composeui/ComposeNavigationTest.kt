/*
 * Drives the launcher activity's Compose navigation under Robolectric by reading the semantics
 * tree of its Compose view and invoking click and set-text actions as a user would. Each test
 * starts the activity through launch, which marks a user as logged in and passes start extras,
 * then compares the main view model's current screen, navigation bundle and toolbar title with
 * what the tree shows and with the activity title. node, click and type are all built on nodes, so
 * every lookup reads a freshly settled tree. Messaging tests first register an XMPP account on the
 * XmppServer of the example domain with a given room list, then wait until the app lists the same
 * number of rooms.
 */
package com.lanvino.voip.composeui

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import com.counterpath.sdk.XmppServer
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.broadworks.registerXmppAccount
import com.lanvino.common.controller.broadworks.waitFor
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.R
import com.lanvino.voip.composeui.purecomposescreens.mainscreenitems.ComposeMainViewModel
import com.lanvino.voip.composeui.purecomposescreens.mainscreenitems.ComposeMainViewModel.JetpackComposeEventsForHolder
import com.lanvino.voip.composeui.purecomposescreens.messagingscreen.rooms.members.ComposeRoomMembersViewModel
import com.lanvino.voip.composeui.purecomposescreens.navigation.ComposeScreens
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.main.MainScreen
import com.lanvino.voip.ui.main.next
import com.lanvino.voip.ui.main.calllog.master.broadworks.BroadWorksCallLogActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The launcher activity holds the Compose graphs; each test drives them through what it shows. */
@RunWith(RobolectricTestRunner::class)
class ComposeNavigationTest {
    private lateinit var activity: MainActivity

    /**
     * Int and Long extras keep their type, and any other value is put as its string, so callers
     * can pass mixed pairs; the view model returned is the one scoped to the newly built activity.
     */
    private fun launch(vararg extras: Pair<String, Any>): ComposeMainViewModel {
        // A user logged in before: the launcher shows the main screen.
        BriaGraph.settings.setOwner("user")
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        extras.forEach { (key, value) ->
            when (value) {
                is Int -> intent.putExtra(key, value)
                is Long -> intent.putExtra(key, value)
                else -> intent.putExtra(key, value.toString())
            }
        }
        // setup() takes the activity through create, start and resume; the field is replaced, so
        // every later helper reads the newest launch.
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        return ViewModelProvider(activity)[ComposeMainViewModel::class.java]
    }

    private fun nodes(): List<SemanticsNode> {
        // Advances two seconds of main-looper time so delayed navigation and recomposition finish
        // before the tree is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The casts require the Compose view to be the first child of the screen's root and its
        // own first child to be the view root owning the semantics tree; any other layout throws
        // ClassCastException.
        val composeView = (activity.screen.binding.root as ViewGroup).getChildAt(0) as ViewGroup
        // Flattens depth-first with each parent before its children, so firstOrNull and first pick
        // the earliest match in that order.
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        return all((composeView.getChildAt(0) as ViewRootForTest).semanticsOwner.rootSemanticsNode)
    }

    /**
     * A node with several text parts contributes each of them, and a node without text contributes
     * none.
     */
    private fun texts(): List<String> = nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** The clickable node that shows [text], or else the icon button described as [text]. */
    private fun node(text: String): SemanticsNode? = nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null }.let { nodes ->
        nodes.firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } && !node.config.contains(SemanticsActions.SetText) }
            ?: nodes.firstOrNull { node -> node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(text) }
    }

    private fun click(text: String) {
        // Throws when no clickable node matches, so a missing control fails at the tap rather than
        // at a later assertion.
        node(text)!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    private fun type(text: String) {
        // Writes into the first node with a SetText action in tree order; on a screen with several
        // text fields only the first receives the text.
        nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    }

    /**
     * Goes through the dispatcher so registered back callbacks, navigation's included, handle the
     * press.
     */
    private fun back() = activity.onBackPressedDispatcher.onBackPressed()

    /** alice's XMPP account, registered on the XMPP stand-in that offers [rooms], and the rooms as the app has them. */
    private fun xmppAccount(vararg rooms: XmppServer.Room): Pair<Account, List<ChatRoomApiImpl.ChatRoom>> {
        // The rooms are set on the server before the account registers, because the wait below
        // counts the rooms the app learns afterwards.
        XmppServer.get(BriaGraph.sipStackManager.sipPhone, "example.com").setRooms(rooms.toList())
        val account = registerXmppAccount()
        // Blocks until the app has as many rooms as the server offers; with no rooms passed it
        // passes at once.
        waitFor("the rooms") { BriaGraph.getChatApi().chatRoomApi.rooms.value.size == rooms.size }
        // Returns the app's own room objects, which carry the id and jid the tests navigate with.
        return account to BriaGraph.getChatApi().chatRoomApi.rooms.value
    }

    @Test
    fun primaryGraphShowsItsStartKeepsTheStartBundleReportsChangesAndSetsTheTitle() {
        // Starts on settings and adds the composeStartsWithScreen key, so the view model keeps the
        // start bundle.
        val viewModel = launch(MainScreen.EXTRA_START_DESTINATION to "settings", "composeStartsWithScreen" to 33)
        assertTrue(texts().contains("Settings"))
        // The kept bundle returns the value that was passed in, unchanged.
        assertEquals(33, viewModel.getNavigationBundle()!!.getInt("composeStartsWithScreen"))
        assertEquals(ComposeScreens.ComposeSettingsScreen, viewModel.currentScreen.value)

        click("Advanced settings")
        assertEquals(ComposeScreens.ComposeAdvancedSettingsScreen, viewModel.currentScreen.value)
        // Reads the tree only to idle the looper, letting the title change reach the view model
        // and the activity.
        nodes()
        assertEquals(R.string.tAdvancedSettings, viewModel.toolbarTitle.value)
        assertEquals("Advanced settings", activity.title)

        // A start bundle without the key is not kept; the dialer is the default start.
        val plain = launch("other" to 1)
        assertTrue(texts().contains("Dialer"))
        assertNull(plain.getNavigationBundle())
    }

    @Test
    fun eachTopLevelDestinationIsATapAwayAndShowsItsOwnTitle() {
        val viewModel = launch()
        // Idles once so the first title is set before it is read.
        nodes()
        assertEquals("Dialer", activity.title)
        // Moves off the start screen and one level down first, so the loop below also shows that a
        // top-level tap leaves a nested screen.
        click("Settings")
        click("Advanced settings")
        nodes()
        assertEquals("Advanced settings", activity.title)
        // Each tap must set both the activity title and the label of the view model's current
        // screen to the tapped text.
        for (label in listOf("Contacts", "Messaging", "History", "Settings", "Dialer")) {
            click(label)
            nodes()
            assertEquals(label, activity.title)
            assertEquals(label, activity.getString(viewModel.currentScreen.value!!.label))
        }
        // Unpaid, the history does not open the server call log
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.none { it.component!!.className == BroadWorksCallLogActivity::class.java.name })
    }

    @Test
    fun conferencesAndItsDetailsInvitesAndOptionsEachShowUnderTheirOwnRoute() {
        launch()
        // Uses the main screen's primary NavHostController directly, skipping the taps that would
        // reach these routes.
        val controller = (activity.screen as MainScreen).primaryNavHostController!!
        for (screen in listOf(ComposeScreens.ComposeConferencesScreen, ComposeScreens.ComposeConferenceDetailsScreen,
                ComposeScreens.ComposeConferenceInvitesScreen, ComposeScreens.ComposeConferenceOptionsScreen)) {
            controller.navigate(screen.route)
            // Exactly one shown text starts with Conference, and it is the label of the screen
            // just navigated to.
            assertEquals(listOf(activity.getString(screen.label)), texts().filter { it.startsWith("Conference") })
        }
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp")
    fun secondaryGraphLetsTheOldNavigationTakeBackOnlyOnItsEmptyScreen() {
        launch(MainScreen.EXTRA_START_DESTINATION to "settings")
        val screen = activity.screen as MainScreen
        nodes()
        assertTrue(screen.isBackToOldNavigationAllowed)

        click("Developer")
        assertEquals(2, texts().count { it == "Developer" })
        // With a screen open in the secondary graph, back no longer belongs to the old navigation.
        assertFalse(screen.isBackToOldNavigationAllowed)

        // Back closes the secondary screen rather than the activity: the flag turns true again and
        // the activity keeps running.
        back()
        nodes()
        assertTrue(screen.isBackToOldNavigationAllowed)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun messagingJoinsTheRoomsPickedOnTheFilteredJoinListAndListsThemEachOpeningItsMembers() {
        // One room with a member and one empty room, both known to the app before the launch.
        val (account, offered) = xmppAccount(XmppServer.Room("dev@conference.example.com", "Developers", listOf("bob@example.com")),
            XmppServer.Room("sales@conference.example.com", "Sales", emptyList()))
        val rooms = BriaGraph.getChatApi().chatRoomApi
        val developers = offered.first { it.name == "Developers" }
        launch()
        click("Messaging")
        click("Join room")
        assertTrue(texts().containsAll(listOf("Join room", "Developers", "Sales")))
        assertEquals(2, texts().count { it == "alice@example.com" })
        // No clickable Join Rooms control exists before a room is picked.
        assertNull(node("Join Rooms"))

        click("Search")
        // The typed filter narrows the list: Developers stays and Sales goes.
        type("dev")
        assertTrue(texts().contains("Developers"))
        assertFalse(texts().contains("Sales"))

        click("Developers")
        // Joining appends the account after the room's existing members, both in the app and on
        // the server.
        click("Join Rooms")
        nodes()
        assertTrue(rooms.getRoom(developers.id)!!.isJoined)
        assertEquals(listOf("bob@example.com", "alice@example.com"), rooms.getRoom(developers.id)!!.members)
        assertEquals(listOf("bob@example.com", "alice@example.com"),
            XmppServer.get(BriaGraph.sipStackManager.sipPhone, "example.com").rooms.first().members)
        // The joined room leaves the join list, and with nothing picked the join control is gone
        // again.
        assertFalse(texts().contains("Developers"))
        assertNull(node("Join Rooms"))

        // With no active account, neither search nor join is offered.
        type("")
        click("Sales")
        assertTrue(node("Join Rooms") != null)
        // Disabling the account through a settings transaction removes both controls from the join
        // screen while it stays open.
        BriaGraph.accounts.updateAccount(account, account.data.getTransaction().set(EAccountSetting.Enabled, false))
        assertNull(node("Join Rooms"))
        assertNull(node("Search"))

        // Goes up to the room list, where the joined room now shows.
        click("Go up")
        click("Developers")
        // Opening the room starts another MainActivity; next builds it from the started intent,
        // and the helpers read that one from here on.
        activity = activity.next(MainActivity::class.java)
        assertTrue(texts().containsAll(listOf("Members", "bob@example.com", "alice@example.com")))
        assertFalse(activity.isFinishing)
        // Going up from the members screen finishes this activity instead of navigating inside it.
        click("Go up")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun roomMembersToolbarSearchesAndItsBackLeavesForWhereTheFlowBegan() {
        // A room with two members, taken from the app's room list.
        val room = xmppAccount(XmppServer.Room("dev@conference.example.com", "Developers", listOf("bob@example.com", "carol@example.com"))).second[0]
        // Starts with the start-screen key and the members view model's room id in the intent.
        val viewModel = launch("composeStartsWithScreen" to 33, ComposeRoomMembersViewModel.ROOM_ID to room.id)
        nodes()
        val controller = (activity.screen as MainScreen).primaryNavHostController!!
        // The members route is keyed by the room's jid.
        controller.navigate("roomMembers/${room.jid}")
        // Subscribes a test observer before any back press, so the events emitted in the loop
        // below are captured in order.
        val events = viewModel.eventsForHolder.test()
        assertTrue(texts().containsAll(listOf("Members", "bob@example.com", "carol@example.com")))

        click("Search")
        type("car")
        assertFalse(texts().contains("bob@example.com"))
        // Clear empties the filter and both members show again.
        click("Clear")
        assertTrue(texts().containsAll(listOf("bob@example.com", "carol@example.com")))

        // From an unknown screen back stays; from the room and from its details it leaves.
        for (from in listOf(5, 33, 37)) {
            // Replacing the bundle on the view model changes where the members screen's back goes,
            // without relaunching.
            viewModel.setNavigationBundle(Bundle().apply { putInt("composeStartsWithScreen", from) })
            // launchSingleTop avoids a second members entry when that screen is already on top, so
            // each pass starts from the same back stack.
            controller.navigate("roomMembers/${room.jid}") { launchSingleTop = true }
            click("Go up")
            // Members stays shown only for 5; for 33 and 37 the screen is left.
            assertEquals(from == 5, texts().contains("Members"))
        }
        // Only two events arrive, in loop order, so the pass with 5 emitted none.
        events.assertValues(
            JetpackComposeEventsForHolder.NavigateToRoomWhereId(room.id),
            JetpackComposeEventsForHolder.NavigateToRoomDetailsScreenWhereRoomId(room.id),
        )
    }
}
