package com.lanvino.voip.ui.main

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.composeui.purecomposescreens.navigation.ComposeScreens
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The launcher, a user logged in, on the primary graph's destination [route], reached by a tap on its row. */
internal fun launch(route: String): MainActivity {
    BriaGraph.settings.setOwner("user")
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.tap(main.getString(ComposeScreens.fromRoute(route)!!.label))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    return main
}

/** What the launcher's graph shows. */
internal fun MainActivity.nodes(): List<SemanticsNode> {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    val composeView = (screen.binding.root as ViewGroup).getChildAt(0) as ViewGroup
    fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
    return all((composeView.getChildAt(0) as ViewRootForTest).semanticsOwner.rootSemanticsNode)
}

/** The texts the launcher's graph shows, typed ones too. */
internal fun MainActivity.texts(): List<String> =
    nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(it.config.getOrNull(SemanticsProperties.EditableText)) }.map { it.text }

/** Taps the row of the launcher's graph that shows [text]. */
internal fun MainActivity.tap(text: String) = nodes()
    .first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } && SemanticsActions.OnClick in node.config }
    .config[SemanticsActions.OnClick].action!!.invoke()

/** Types [text] into the launcher's graph's text field. */
internal fun MainActivity.type(text: String) =
    nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))

/** The activity this one started last, created and shown as Android would. */
internal fun <T : Activity> Activity.next(type: Class<T>): T = nextController(type).get()

/** The controller of [next]'s activity, to take it further through its life. */
internal fun <T : Activity> Activity.nextController(type: Class<T>): ActivityController<T> =
    Robolectric.buildActivity(type, shadowOf(this).nextStartedActivity).setup()

/** The rows a list shows. */
internal fun ListView.rows(): List<String> = (0 until (adapter?.count ?: 0)).map { adapter.getItem(it).toString() }

/** Taps the row [position] of a list. */
internal fun ListView.tap(position: Int) = performItemClick(null, position, position.toLong())

/** The view [id] the activity shows. */
internal inline fun <reified T : View> Activity.view(id: Int): T = findViewById<T>(id)!!
