package com.smartadserver.android.showcase

import android.app.Activity
import android.app.Dialog
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/**
 * Tests' and the run's stand-in for the device: hosts the app's activities under Robolectric as Android would. It
 * starts the activities that the app starts, finishes them and hands their results back, runs the main looper in
 * real time while the app's background work goes on, clicks views by their text and reads the screen.
 */
class AppHost {

    /**
     * requestCode is -1 for activities not started for a result. The starting intent is kept so
     * the result can be handed back with it.
     */
    private class Entry(val controller: ActivityController<out Activity>, val requestCode: Int, val intent: Intent)

    private val stack = ArrayList<Entry>()

    /** The activity on top. */
    val top: Activity get() = stack.last().controller.get()

    /** Starts the app as a launcher does. */
    fun launch() = start(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
    )

    /** Starts an activity from the given intent, as a launcher would, after the app's content providers as Android does. */
    fun start(intent: Intent): AppHost {
        /**
         * Content providers are created only before the first activity, as Android creates them
         * before anything else. A package with no providers gives null, so nothing is built.
         */
        if (stack.isEmpty()) {
            val app = RuntimeEnvironment.getApplication()
            app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildContentProvider(Class.forName(it.name) as Class<out ContentProvider>).create(it)
            }
        }
        push(intent, -1)
        return idle(0)
    }

    private fun push(intent: Intent, requestCode: Int) {
        // The activity below is paused, not stopped. It is resumed when the new top activity
        // finishes.
        stack.lastOrNull()?.controller?.pause()
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        stack.add(Entry(Robolectric.buildActivity(cls, intent).setup(), requestCode, intent))
    }

    /** Runs the main looper for about the given real time, following the activities started and finished meanwhile. */
    fun idle(ms: Long = 0): AppHost {
        val end = System.currentTimeMillis() + ms
        // Starting 10 ms back makes the first idleFor advance the clock by about 10 ms.
        var last = System.currentTimeMillis() - 10
        do {
            // the looper's clock follows real time, as the app's background threads do
            val now = System.currentTimeMillis()
            // At least 1 ms, so the clock always moves forward and tasks posted for "now" run even
            // when no real time has passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(maxOf(1, now - last)))
            last = now
            follow()
            drawFrame()
            // With ms = 0 the loop runs once with no sleep. Otherwise the 10 ms sleeps give the
            // app's background threads real time.
            if (ms > 0) Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        return this
    }

    private var frame: Bitmap? = null

    // Draws the top window as the device's screen does at each frame: views animated through draw() (a drawer's
    // opening, a scroller) go on only then.
    private fun drawFrame() {
        if (stack.isEmpty()) return
        val decor = top.window.decorView
        // createBitmap rejects a zero width or height, so nothing is drawn before the first
        // layout.
        if (decor.width <= 0 || decor.height <= 0) return
        // The bitmap is reused until the window's size changes, for instance on rotation.
        if (frame?.width != decor.width || frame?.height != decor.height) {
            frame = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        }
        decor.draw(Canvas(frame!!))
    }

    /** Runs the main looper until the condition holds, or fails after the timeout. */
    fun until(what: String, timeoutMs: Long = 10000, condition: () -> Boolean): AppHost {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // The failure message lists the screen's texts, to show what was there instead.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; screen: ${texts()}" }
            idle(20)
        }
        return this
    }

    private fun follow() {
        // The loop runs until nothing changes, so a chain of starts and finishes within one pass
        // is followed to its end.
        while (stack.isNotEmpty()) {
            val top = stack.last()
            val activity = top.controller.get()
            // Robolectric records each start twice: on the activity (with its request code) and on the application
            val started = shadowOf(activity).nextStartedActivityForResult
            // The application's record is always taken, but it is discarded when the activity has
            // one, so a start recorded in both places is pushed only once.
            val startedFromApp = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.takeIf { started == null }
            when {
                started != null && started.intent.component != null -> push(started.intent, started.requestCode)
                startedFromApp != null && startedFromApp.component != null -> push(startedFromApp, -1)
                // The finished activity is taken off the stack and destroyed. The one below is
                // resumed and, only if it started the finished one for a result, receives that
                // result with the original intent.
                activity.isFinishing -> {
                    stack.removeAt(stack.size - 1)
                    val result = shadowOf(activity)
                    top.controller.pause().stop().destroy()
                    if (stack.isNotEmpty()) {
                        stack.last().controller.resume()
                        if (top.requestCode >= 0) {
                            shadowOf(stack.last().controller.get()).receiveResult(top.intent, result.resultCode, result.resultIntent)
                        }
                    }
                }
                else -> return
            }
        }
    }

    /**
     * The top window first, then each showing dialog in the order Robolectric lists them.
     */
    private fun roots(): List<View> {
        val roots = mutableListOf<View>(top.window.decorView)
        ShadowDialog.getShownDialogs().filter(Dialog::isShowing).forEach { roots.add(it.window!!.decorView) }
        return roots
    }

    private fun views(view: View, into: MutableList<View> = mutableListOf()): List<View> {
        // An invisible or gone view is skipped together with all its children.
        if (view.visibility != View.VISIBLE) return into
        into.add(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) views(view.getChildAt(i), into)
        return into
    }

    /** The texts on the screen, the open dialogs' included, what the web views show, and the latest toast. */
    fun texts(): List<String> {
        // web views draw nothing here: what they were given to show stands for them
        val texts = roots().flatMap { views(it) }.mapNotNull { view ->
            when (view) {
                is TextView -> view.text.toString()
                is WebView -> shadowOf(view).let { web ->
                    web.lastLoadedUrl?.let { "web: $it" } ?: web.lastLoadDataWithBaseURL?.let { "web: ${it.data.length} characters of HTML" }
                }
                else -> null
            }
        }.filter { it.isNotBlank() }
        val toast = ShadowToast.getTextOfLatestToast()
        return if (toast != null) texts + "toast: $toast" else texts
    }

    /** Clicks the enabled view showing this text or described by it (or its clickable parent), the latest dialog's first. */
    fun click(text: String): AppHost {
        // The roots are reversed so the latest dialog is searched first, then the window beneath
        // it. The first match in tree order wins.
        val view = roots().reversed().flatMap { views(it) }
            .firstOrNull { (it is TextView && it.text.toString() == text) || it.contentDescription?.toString() == text }
            ?: error("no view shows \"$text\"; screen: ${texts()}")
        var target: View = view
        // Climbs to the first clickable ancestor. If none is clickable, the outermost view is
        // clicked.
        while (!target.isClickable && target.parent is View) target = target.parent as View
        // a device's touch doesn't reach a disabled view
        check(target.isEnabled) { "\"$text\" is disabled; screen: ${texts()}" }
        target.performClick()
        // as a user does, look once the screen has settled (animations, posted work)
        return idle(300)
    }

    /**
     * Types the value into the text field whose hint is the label, or picks the value in the drop-down list that shows
     * the label.
     */
    fun enter(label: String, value: String): AppHost {
        val view = roots().flatMap { views(it) }.firstOrNull {
            (it is EditText && it.hint?.toString() == label) || (it is Spinner && (it.selectedView as? TextView)?.text?.toString() == label)
        } ?: error("no field \"$label\"; screen: ${texts()}")
        if (view is Spinner) {
            // first throws when no item's text equals the value.
            view.setSelection((0 until view.adapter.count).first { view.adapter.getItem(it).toString() == value })
        } else {
            (view as EditText).setText(value)
        }
        return idle(300)
    }

    /** The view of the top activity with this id. */
    fun <T : View> view(id: Int): T = top.findViewById(id)

    /** The text of the top activity's text view with this id. */
    fun text(id: Int) = view<TextView>(id).text.toString()

    /** Scrolls the first list on the screen down by its height, as a swipe would. */
    fun scroll(): AppHost {
        val list = views(top.window.decorView).filterIsInstance<RecyclerView>().first()
        // One list height, so each call moves the list by about a screen.
        list.scrollBy(0, list.height)
        return idle(300)
    }

    /**
     * Pulls the first pull-to-refresh layout on the screen down: its refresh listener gets the call, as the layout makes
     * it once pulled.
     */
    fun pull(): AppHost {
        val layout = views(top.window.decorView).filterIsInstance<SwipeRefreshLayout>().first()
        // Relies on the private field name in androidx, so getField fails if that name changes.
        // The call skips the pull gesture and its spinner animation.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(layout, "mListener").onRefresh()
        return idle(300)
    }

    /** Presses the first web view on the screen (an ad) and holds it for the given time, as a long press does. */
    fun hold(ms: Long): AppHost {
        val web = roots().reversed().flatMap { views(it) }.filterIsInstance<WebView>().firstOrNull()
            ?: error("no web view on the screen: ${texts()}")
        // The up event is stamped ms after the down event, so the press lasts the held time. The
        // point (1, 1) lies inside the view's top-left corner.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        idle(ms)
        web.dispatchTouchEvent(MotionEvent.obtain(0, ms, MotionEvent.ACTION_UP, 1f, 1f, 0))
        return idle(300)
    }

    /** Presses Back. */
    fun back(): AppHost {
        top.onBackPressed()
        // Robolectric's Activity.onBackPressed marks the activity finished without calling its finish(), which a
        // device calls (the app's override sets the activity's result there)
        if (top.isFinishing) top.finish()
        return idle(300)
    }

    /** Saves a PNG picture of the top activity's window (with the latest dialog over it). */
    fun screenshot(file: File): AppHost {
        val decor = top.window.decorView
        // createBitmap rejects zero sizes, so a window not yet laid out still gives a 1x1 picture.
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        roots().drop(1).forEach { dialog ->
            canvas.drawColor(0x99000000.toInt())
            canvas.save()
            // Centres the dialog: for example, a 600 px dialog on a 720 px window is drawn 60 px
            // from the left.
            canvas.translate((decor.width - dialog.width) / 2f, (decor.height - dialog.height) / 2f)
            canvas.drawRect(0f, 0f, dialog.width.toFloat(), dialog.height.toFloat(), Paint().apply { color = Color.WHITE })
            dialog.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return this
    }
}
