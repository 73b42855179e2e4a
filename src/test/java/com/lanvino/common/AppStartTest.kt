/*
 * Launches the main activity under Robolectric with native graphics and checks it as a user would
 * see it. The lifecycle must reach RESUMED, a visible Dialer label must be present, and each
 * destination label in the Compose row must lay out on one line. The test then prints the visible
 * view tree and writes a PNG of the window.
 */
package com.lanvino.common

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.voip.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as Android does: the manifest's application builds BriaGraph, then the launcher
 * activity is launched to resumed. Prints what its window shows and saves it to
 * target/app-start.png (README's start command runs this test).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Test
    fun launcherActivityStartsAndShowsTheMainScreen() {
        // The application Robolectric built from the manifest must be the same instance BriaGraph
        // holds, so the graph was set up at app start.
        assertSame(RuntimeEnvironment.getApplication(), BriaGraph.application)
        // A user logged in before: the launcher shows the main screen, not the onboarding login.
        BriaGraph.settings.setOwner("user")

        // setup drives the activity through create, start and resume, and use closes the
        // controller when the block ends.
        Robolectric.buildActivity(ModuleClassFinder.getInstance().mainActivityClass).setup().use { controller ->
            val activity = controller.get()
            assertEquals(Lifecycle.State.RESUMED, (activity as LifecycleOwner).lifecycle.currentState)

            val window = activity.window.decorView
            val shown = StringBuilder()
            describe(window, "", shown)
            println("The window of ${activity.javaClass.name} shows:\n$shown")
            // Passes only if a visible TextView's text is exactly Dialer, since describe quotes
            // each text.
            assertTrue(shown.contains("\"Dialer\""))
            // The row of destinations keeps each label on one line at the default 320 dp width
            val compose = (((activity as MainActivity).screen.binding.root as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest
            fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
            // Destinations are the semantics nodes that are both clickable and carry text.
            val row = all(compose.semanticsOwner.rootSemanticsNode).filter { SemanticsActions.OnClick in it.config && SemanticsProperties.Text in it.config }
            for (label in listOf("Dialer", "Contacts", "Messaging", "History", "Settings")) {
                val layouts = ArrayList<TextLayoutResult>()
                // first fails if no destination has this label, and single fails unless the node
                // has exactly one text; the layout action fills the list.
                row.first { it.config[SemanticsProperties.Text].single().text == label }.config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
                assertEquals(label, 1, layouts.single().lineCount)
            }

            val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
            window.draw(Canvas(bitmap))
            val png = File("target/app-start.png")
            // PNG is lossless, so the quality of 100 has no effect.
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved ${window.width}x${window.height} to ${png.absolutePath}")
        }
    }

    /**
     * Hidden views are left out along with everything under them, and each level adds two spaces
     * of indent.
     */
    private fun describe(view: View, indent: String, out: StringBuilder) {
        if (view.visibility != View.VISIBLE) return
        out.append(indent).append(view.javaClass.simpleName)
        if (view is TextView) out.append(" \"").append(view.text).append('"')
        out.append('\n')
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) describe(view.getChildAt(i), "$indent  ", out)
        }
    }
}
