// Stand-in for the Android launcher: starts both server stand-ins, launches MainActivity under
// Robolectric as the launcher would, and prints what its first screen shows.
// Run with: mvn -q test -Dtest=StartApp
package stubs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pa.gobeyond.staff.MainActivity

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        Stubs.start()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        println("[${activity.title}]")
        println(shown(activity).filter { it.isNotEmpty() }.joinToString("\n"))
    }
}

/** Every text that the activity's screen shows. */
fun shown(activity: Activity): List<String> = texts(activity.window.decorView)

private fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
