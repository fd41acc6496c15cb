/*
 * Starts the app from its launcher intent, follows it to the first screen that SplashActivity
 * opens, and reports what that screen shows. SplashActivity is built with the package's launch
 * intent. The main looper and its delayed tasks are then pumped until a started activity is
 * recorded. The recorded intent is used to build the next activity. The visible texts are printed
 * and the decor view is drawn into a PNG. It depends on AppTest having already started the server
 * and set `root`.
 */
package com.weldatia

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.weldatia.activities.SplashActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's run command (./run): the app started from its launcher activity against the server stand-in,
 * followed to the screen it reaches, which is reported and saved as target/screen.png. Not part of `mvn test`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun : AppTest() {
    @Test
    fun run() {
        println("server stand-in: $root")
        val app = RuntimeEnvironment.getApplication()
        var screen: Activity = Robolectric.buildActivity(SplashActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        println("launched: ${screen.javaClass.simpleName}")
        // Splash moves on through delayed posts, so each poll runs them. Peeking leaves the intent
        // in place for the next line to take.
        waitFor("the next screen") { runDelayed(); shadowOf(screen).peekNextStartedActivity() != null }
        val intent = shadowOf(screen).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val next = Class.forName(intent.component!!.className) as Class<Activity>
        screen = Robolectric.buildActivity(next, intent).setup().get()
        // Because the condition is always true, this makes exactly one pass of idling and delayed
        // work, and it can never time out.
        waitFor("its content") { runDelayed(); true }
        println("reached: ${next.simpleName}")
        val root = screen.window.decorView
        println("it shows: " + texts(root).joinToString(" | "))
        // The size comes from the layout pass done by `setup()`. `createBitmap` rejects a zero
        // width or height.
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        // The path is relative to the working directory, so `target` must already exist.
        File("target/screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: target/screen.png")
    }

    /**
     * Collects text depth-first in child order. A view that is not VISIBLE hides its whole
     * subtree. TextView is tested before ViewGroup, and blank text is dropped.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
