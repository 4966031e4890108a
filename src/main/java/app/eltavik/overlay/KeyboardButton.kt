/*
 * Keeps a draggable icon in an overlay window for as long as the service lives: onCreate posts the
 * foreground notification and then adds the icon, and onDestroy removes it. The icon's place lives
 * in its window layout params, which the touch listener moves during a drag and writes to Prefs
 * when the finger lifts; a tap without a drag calls WhisperInputMethodService.toggleFromButton
 * instead. The companion starts and stops the service and turns a pending permission request into
 * the stored on flag.
 */
package app.eltavik.overlay

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.ImageView
import app.eltavik.R
import app.eltavik.data.Prefs
import app.eltavik.ime.WhisperInputMethodService
import kotlin.math.abs

/**
 * The floating keyboard button: a draggable icon over other apps whose tap shows or hides the
 * keyboard. It runs as a foreground service with a quiet notification while the icon is on.
 */
class KeyboardButton : Service() {

    /**
     * The overlay view while it is attached; onDestroy removes its window through it and then
     * clears it.
     */
    private var icon: ImageView? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Without a NotificationManager the service returns here, so it neither enters the
        // foreground nor shows the icon.
        val manager = getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Floating keyboard button", NotificationManager.IMPORTANCE_MIN),
        )
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_keyboard)
            .setContentTitle("Keyboard button is on")
            .setOngoing(true)
            .build()
        // A service launched through startForegroundService, as start does, must call
        // startForeground soon after; the channel's minimum importance keeps the notification
        // quiet.
        startForeground(NOTIFICATION_ID, notification)
        showIcon()
    }

    override fun onDestroy() {
        icon?.let { getSystemService(WindowManager::class.java)?.removeView(it) }
        icon = null
        super.onDestroy()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun showIcon() {
        val windows = getSystemService(WindowManager::class.java) ?: return
        val size = (56 * resources.displayMetrics.density).toInt()
        // FLAG_NOT_FOCUSABLE keeps key input going to the app under the icon; the overlay window
        // type needs the permission that restore checks.
        val params = WindowManager.LayoutParams(
            size, size,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        )
        params.gravity = Gravity.TOP or Gravity.START
        // Int.MIN_VALUE marks an axis never saved; at a density of 2.625 the icon is 147 pixels,
        // so on a 1080-pixel-wide screen the unsaved x is 933.
        val savedX = Prefs.bubbleX(this)
        val savedY = Prefs.bubbleY(this)
        // Never placed: the right edge, a third of the way down.
        params.x = if (savedX == Int.MIN_VALUE) resources.displayMetrics.widthPixels - size else savedX
        params.y = if (savedY == Int.MIN_VALUE) resources.displayMetrics.heightPixels / 3 else savedY
        val view = ImageView(this)
        view.setImageResource(R.drawable.ic_keyboard)
        view.contentDescription = "Show or hide the keyboard"
        val slop = ViewConfiguration.get(this).scaledTouchSlop
        // Gesture state shared across the listener's calls: where the finger and the window were
        // at ACTION_DOWN.
        var downX = 0f
        var downY = 0f
        var startX = 0
        var startY = 0
        var dragged = false
        view.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX; downY = event.rawY
                    startX = params.x; startY = params.y
                    dragged = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downX
                    val dy = event.rawY - downY
                    // Once either axis passes the slop, dragged stays true until the next
                    // ACTION_DOWN, so coming back near the start still moves the icon.
                    if (abs(dx) > slop || abs(dy) > slop) dragged = true
                    if (dragged) {
                        // The window follows the raw delta from the down point: from x 933, a
                        // finger moved 100 pixels left puts it at 833.
                        params.x = startX + dx.toInt()
                        params.y = startY + dy.toInt()
                        windows.updateViewLayout(v, params)
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // Only a drag saves the position; a tap leaves the stored values untouched, so
                    // an unplaced icon keeps its default.
                    if (dragged) Prefs.setBubblePosition(this, params.x, params.y)
                    else WhisperInputMethodService.toggleFromButton()
                }
            }
            // Every event is consumed, so the view does no click handling of its own.
            true
        }
        windows.addView(view, params)
        icon = view
    }

    companion object {
        private const val CHANNEL = "keyboard_button"
        private const val NOTIFICATION_ID = 7

        fun start(context: Context) {
            context.startForegroundService(Intent(context, KeyboardButton::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, KeyboardButton::class.java))
        }

        /** Starts the button when it is on and the overlay permission is held. */
        fun restore(context: Context) {
            if (Prefs.keyboardButton(context) && Settings.canDrawOverlays(context)) start(context)
        }

        /** After the permission screen: a pending request turns the button on once the permission is held. */
        fun finishPermission(context: Context) {
            // The pending flag is cleared whether or not the permission was granted; this sets
            // only the preference and does not start the service.
            if (!Prefs.keyboardButtonPending(context)) return
            Prefs.setKeyboardButtonPending(context, false)
            if (Settings.canDrawOverlays(context)) Prefs.setKeyboardButton(context, true)
        }
    }
}
