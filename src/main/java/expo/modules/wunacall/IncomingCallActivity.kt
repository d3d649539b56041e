/*
 * Shows one incoming call at a time: onCreate reads a CallInfo from the launching extras, and
 * onNewIntent swaps in a new one; each time the whole view tree is rebuilt in code. Two pieces of
 * state tie the parts together: `info` holds the call on screen, and the companion's weak
 * `current` points at the live instance. With these, `close(callId)` can dismiss only the matching
 * screen. Both buttons call `IncomingCall.stop` first, then either hand off to the app or decline
 * on the server, and then remove the task.
 */
package expo.modules.wunacall

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.ref.WeakReference

/**
 * Full-screen incoming-call screen, shown over the lock screen.
 *
 * Renders the caller from the call info in the launching intent and offers
 * decline and answer. It is dismissed from outside through `close(callId)`.
 */
class IncomingCallActivity : Activity() {

    /**
     * The call being shown; onNewIntent replaces it, and close compares its callId against the id
     * it is given.
     */
    private var info: CallInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showOverLock()

        val call = CallInfo.from(intent.extras)
        info = call
        // `&&` binds tighter than `||`, so the screen closes when there is no call, or when the
        // call is done and has no entry in `ringing`; a done call that is still in `ringing` is
        // still shown.
        if (call == null || IncomingCall.isDone(call.callId) && !IncomingCall.ringing.containsKey(call.callId)) {
            finish()
            return
        }
        // Registered only after the early-finish check, so an instance that finishes at once never
        // becomes the target of close.
        current = WeakReference(this)
        setContentView(build(call))
    }

    /// Re-renders the screen for call info delivered to the existing activity.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Extras with no usable call leave the current screen and `info` unchanged; unlike
        // onCreate, there is no isDone check here.
        val call = CallInfo.from(intent.extras) ?: return
        info = call
        setContentView(build(call))
    }

    override fun onDestroy() {
        // The identity check stops an older instance that is destroyed late from clearing the
        // reference a newer instance has already set.
        if (current?.get() === this) current = null
        super.onDestroy()
    }

    // MARK: - Window

    private fun showOverLock() {
        // API 27 added setShowWhenLocked and setTurnScreenOn; older versions use the deprecated
        // window flags for the same effect.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        // Keep the screen lit while ringing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    // MARK: - Build

    private fun dp(v: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics).toInt()

    /**
     * Builds a fresh tree on every call, so setContentView replaces everything, including button
     * handlers bound to the previous call; the top block is pinned to the top and the action row
     * to the bottom of one FrameLayout.
     */
    private fun build(call: CallInfo): View {
        val root = FrameLayout(this).apply {
            // Solid fill: no gradient, no blur.
            setBackgroundColor(Color.parseColor("#15100C"))
        }

        // Top block: call-kind kicker, avatar, name, subtitle.
        val top = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24f), dp(72f), dp(24f), 0)
        }

        top.addView(
            label(
                getString(if (call.video) R.string.wuna_video_call else R.string.wuna_voice_call),
                size = 15f,
                color = "#BFFFFFFF",
                bold = false,
            ),
        )

        // Takes the first character after trimming and upper-cases it, so "  ada" gives "A"; an
        // empty or blank name gives "W".
        val initial = call.displayName.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "W"
        val avatar = TextView(this).apply {
            text = initial
            setTextColor(Color.WHITE)
            textSize = 48f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                // Group calls get a different avatar fill from one-to-one calls.
                setColor(Color.parseColor(if (call.group) "#1F4A3C" else "#B2432A"))
            }
        }
        top.addView(avatar, LinearLayout.LayoutParams(dp(120f), dp(120f)).apply { topMargin = dp(28f) })

        top.addView(
            label(call.displayName, size = 30f, color = "#FFFFFF", bold = true).apply {
                setPadding(0, dp(20f), 0, 0)
            },
        )

        // For a group call with callerName "Sam" the result is the incoming string plus " · Sam";
        // one-to-one calls, or an empty callerName, get no suffix.
        val subtitle = getString(
            if (call.video) R.string.wuna_incoming_video else R.string.wuna_incoming_voice,
        ) + (if (call.group && call.callerName.isNotEmpty()) " · ${call.callerName}" else "")
        top.addView(
            label(subtitle, size = 16f, color = "#D9FFFFFF", bold = false).apply {
                setPadding(0, dp(8f), 0, 0)
            },
        )

        root.addView(
            top,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP,
            ),
        )

        // Bottom block: decline (left) / answer (right).
        val actions = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(64f))
        }

        // Zero width with weight 1 gives each button an equal half of the row, and the first one
        // added sits on the left; each lambda captures the `call` passed to this build.
        actions.addView(
            round(
                color = "#D93B2B",
                rotation = 135f,
                glyph = getString(R.string.wuna_decline),
                onTap = { decline(call) },
            ),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
        )

        actions.addView(
            round(
                color = "#2FA36B",
                rotation = 0f,
                glyph = getString(R.string.wuna_answer),
                onTap = { answer(call) },
            ),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
        )

        root.addView(
            actions,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM,
            ),
        )

        return root
    }

    /**
     * Colours are hex strings, and eight digits put alpha first, so "#BFFFFFFF" is translucent
     * white; maxLines 2 caps long names.
     */
    private fun label(text: String, size: Float, color: String, bold: Boolean) =
        TextView(this).apply {
            this.text = text
            setTextColor(Color.parseColor(color))
            textSize = size
            gravity = Gravity.CENTER
            if (bold) typeface = Typeface.DEFAULT_BOLD
            maxLines = 2
        }

    /**
     * A vertical column of an 80dp round icon and a text label; only the icon takes taps, and
     * `glyph` serves as both its label and its contentDescription.
     */
    private fun round(
        color: String,
        rotation: Float,
        glyph: String,
        onTap: () -> Unit,
    ) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        addView(
            // The phone icon; decline rotates it so it reads as a hang-up,
            // answer keeps it upright.
            ImageView(this@IncomingCallActivity).apply {
                setImageResource(R.drawable.wuna_ic_call)
                setPadding(dp(22f), dp(22f), dp(22f), dp(22f))
                scaleType = ImageView.ScaleType.FIT_CENTER
                setRotation(rotation)
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.parseColor(color))
                }
                contentDescription = glyph
                isClickable = true
                setOnClickListener { onTap() }
            },
            LinearLayout.LayoutParams(dp(80f), dp(80f)),
        )
        addView(
            label(glyph, size = 15f, color = "#FFFFFF", bold = true).apply {
                setPadding(0, dp(10f), 0, 0)
            },
        )
    }

    // Back must not dismiss a ring the caller is still waiting on.
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
    }

    // MARK: - Actions

    private fun answer(call: CallInfo) {
        // Both actions call stop with the call's id before any hand-off or finish.
        IncomingCall.stop(this, call.callId)
        // The test ring has nothing to hand off to.
        if (call.callId.startsWith("test-")) {
            finishAndRemoveTask()
            return
        }
        // Bring the app up and let the JS deep-link handler open the call.
        startActivity(IncomingCall.openAppIntent(this, IncomingCall.deepLink(call, true)))
        finishAndRemoveTask()
    }

    private fun decline(call: CallInfo) {
        IncomingCall.stop(this, call.callId)
        // Declining sends the call's ringToken with its id and does not open the app.
        IncomingCall.declineOnServer(call.callId, call.ringToken)
        finishAndRemoveTask()
    }

    private fun keyguardLocked(): Boolean =
        (getSystemService(KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked

    companion object {
        /// The screen currently showing, so close() can reach it.
        private var current: WeakReference<IncomingCallActivity>? = null

        /// Dismisses the screen only if it is showing the given call.
        fun close(callId: String) {
            // The reference may already be cleared by onDestroy or garbage collection, in which
            // case nothing happens.
            val activity = current?.get() ?: return
            // A screen showing a different call, or no call yet, is left alone.
            if (activity.info?.callId != callId) return
            // close may run off the main thread, so the finish is handed to the activity's UI
            // thread.
            activity.runOnUiThread { activity.finishAndRemoveTask() }
        }
    }
}
