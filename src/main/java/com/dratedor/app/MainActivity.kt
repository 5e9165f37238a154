/*
 * Drives the launcher's screens by rebuilding one vertical column in place. onResume picks the
 * sign-in, activation or home screen from stored account state. Each screen's button runs its
 * network call on a background thread, then posts the result back with runOnUiThread to draw the
 * next screen. The show methods share only the root column, and each one clears it before adding
 * fresh views, so the latest call decides what is shown. A small set of builders (dp, wide,
 * rounded, title, text, button, field) gives every screen the same dark styling.
 */
package com.dratedor.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.concurrent.thread
import org.json.JSONObject

// Launcher — sign in first, then join the home, then pick a mode.
//
//   Not signed in  → email -> code -> (activation key if needed)
//   Signed in      → pick home -> Start surveillance / Watch
//
// Sign-in is also re-checked with the server on every resume in
// Account.check().
class MainActivity : Activity() {
    /**
     * The single column that every screen draws into. It is set in onCreate, which runs before
     * onResume, so the show methods can rely on it being initialised.
     */
    private lateinit var root: LinearLayout
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Black background with a centred column, inside a ScrollView.
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setGravity(Gravity.CENTER_HORIZONTAL)
            setPadding(dp(24), dp(48), dp(24), dp(24))
            setBackgroundColor(Color.BLACK)
        }
        val sc = ScrollView(this).apply {
            setBackgroundColor(Color.BLACK)
            // isFillViewport stretches the column to at least the screen height, so short screens
            // keep their black background and centring while longer ones scroll.
            isFillViewport = true
            addView(root)
        }
        setContentView(sc)
    }

    override fun onResume() {
        super.onResume()
        // Order matters here. An empty token means there is no session, so the activation test is
        // only reached for a signed-in user, and the server check only for an active one.
        when {
            Account.token(this).isEmpty() -> showSignIn()
            !Account.active(this)         -> showActivate()
            else -> {
                // Re-check the account with the server in the background.
                thread {
                    // The check runs off the UI thread, so its result can arrive after showApp
                    // below has drawn, and then it replaces that screen. Any other result leaves
                    // the current screen as it is.
                    when (Account.check(this)) {
                        "offline_locked" -> runOnUiThread { showSignIn("Surveil couldn't check your account. Connect to the internet.") }
                        "inactive"       -> runOnUiThread { showActivate("This account isn't activated.") }
                        "signed_out"     -> runOnUiThread { showSignIn("You were signed out.") }
                        else             -> {}
                    }
                }
                // This is called without waiting for the check, so the user sees the home screen
                // at once from stored state.
                showApp()
            }
        }
    }

    private fun showApp() {
        // No saved hub means no home has been joined yet, so the join screen comes first.
        if (Home.hub(this).isEmpty()) { showJoin(); return }
        showModes()
        Updater.check(this)
        // Refresh the saved hub in the background; redraw if its name changed.
        thread {
            // tryAddress gives back an (address, name) pair or null, and a null result leaves the
            // saved hub untouched.
            val hub = Home.hub(this)
            val found = Home.tryAddress(hub, Home.code(this))
            if (found != null) {
                val (address, name) = found
                // Saving and redrawing happen only when the reported name differs from the stored
                // one. A matching name skips both, and so does a home or modes screen that the
                // user left meanwhile.
                if (name != Home.hubName(this)) runOnUiThread {
                    if (Home.hub(this) == hub && root.findViewWithTag<View>("modes") != null) {
                        Home.save(this, Home.code(this), address, name)
                        showModes()
                    }
                }
            }
        }
    }

    // ── design ────────────────────────────────────────────────────────────
    private fun field(hint: String, inputType: Int, big: Boolean = false) =
        EditText(this).apply {
            this.hint = hint
            this.inputType = inputType
            // big is used for the one-time code: 26sp centred text with wide letter spacing,
            // against 17sp left-aligned text for ordinary input.
            textSize = if (big) 26f else 17f
            gravity = if (big) Gravity.CENTER else (Gravity.START or Gravity.CENTER_VERTICAL)
            if (big) letterSpacing = 0.2f
            background = rounded("#121214", 16, "#2C2C30")
            setPadding(dp(16), dp(14), dp(16), dp(14))
            setTextColor(Color.WHITE)
            setHintTextColor(Color.GRAY)
        }

    /**
     * msg lets onResume show why the user landed here. It appears in the red error colour.
     */
    private fun showSignIn(msg: String = "") {
        root.removeAllViews()
        root.addView(logo())
        root.addView(title("Sign in to Surveil"))
        root.addView(text("Use the same account as the Surveil website."))
        val email = field("you@example.com", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        email.setText(Account.email(this))
        root.addView(email, wide(dp(20)))
        val tip = text(msg); tip.setTextColor(Color.parseColor("#F85149"))
        val go = button("Send me a code", true)
        go.setOnClickListener {
            val em = email.text.toString().trim()
            // This only checks for an '@'. Anything else is left to the server's reply.
            if (!em.contains("@")) { tip.text = "Enter your email."; return@setOnClickListener }
            // The button stays disabled while the request runs, so a second tap can't send another
            // code.
            go.isEnabled = false; tip.setTextColor(Color.LTGRAY); tip.text = "Sending..."
            thread {
                val r = Account.sendCode(em)
                runOnUiThread {
                    go.isEnabled = true
                    // The whole JSON reply is passed on because showCode reads its first and code
                    // fields.
                    if (r.optBoolean("ok")) showCode(em, r)
                    else { tip.setTextColor(Color.parseColor("#F85149")); tip.text = r.optString("error", "Couldn't send the code") }
                }
            }
        }
        root.addView(go, wide(dp(16)))
        root.addView(tip, wide())
    }

    private fun showCode(email: String, r: JSONObject) {
        root.removeAllViews()
        root.addView(logo())
        root.addView(title("Check your email"))
        // When the reply marks this as the first account, the code is shown on screen instead of a
        // pointer to the email.
        root.addView(text(if (r.optBoolean("first"))
            "You're the first account. Your code is " + r.optString("code")
        else "We sent a 6-digit code to $email. Check spam too."))
        val code = field("123456", InputType.TYPE_CLASS_NUMBER, true)
        root.addView(code, wide(dp(20)))
        val name = field("Your name (new accounts)", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        root.addView(name, wide())
        val tip = text(""); tip.setTextColor(Color.parseColor("#F85149"))
        val go = button("Continue", true)
        go.setOnClickListener {
            go.isEnabled = false
            thread {
                // verify returns null on success, or an error message to show under the button.
                val err = Account.verify(this, email, code.text.toString().trim(), name.text.toString().trim())
                runOnUiThread {
                    go.isEnabled = true
                    if (err != null) tip.text = err
                    // Signed in — but the account may still need to be
                    // activated. Otherwise straight in.
                    else if (Account.active(this)) showApp()
                    else showActivate()
                }
            }
        }
        root.addView(go, wide(dp(16)))
        val back = button("Use a different email", false)
        // Returns to the email screen, which prefills the stored email from Account.email.
        back.setOnClickListener { showSignIn() }
        root.addView(back, wide())
        root.addView(tip, wide())
    }

    // Signed in but not yet activated — asks for the activation key.
    private fun showActivate(msg: String = "") {
        root.removeAllViews()
        root.addView(logo())
        root.addView(title("Activate Surveil"))
        root.addView(text("Your account is ready. Enter your activation key to start using it."))
        val key = field("SVL-XXXXX-XXXXX-...",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
        root.addView(key, wide(dp(20)))
        val tip = text(msg); tip.setTextColor(Color.parseColor("#F85149"))
        val go = button("Activate", true)
        go.setOnClickListener {
            go.isEnabled = false
            thread {
                // activate returns null on success. showApp then continues to the join or modes
                // screen, depending on whether a hub is saved.
                val err = Account.activate(this, key.text.toString())
                runOnUiThread {
                    go.isEnabled = true
                    if (err != null) tip.text = err else showApp()
                }
            }
        }
        root.addView(go, wide(dp(16)))
        // Lets the user change account.
        val out = button("Sign out", false)
        // Signing out redraws the email screen directly rather than waiting for the next onResume.
        out.setOnClickListener { Account.signOut(this); showSignIn() }
        root.addView(out, wide())
        root.addView(tip, wide())
    }

    // The Surveil logo at the top of every page.
    private fun logo(): ImageView = ImageView(this).apply {
        setImageResource(R.drawable.surveil_logo)
        layoutParams = LinearLayout.LayoutParams(dp(132), dp(132)).apply {
            bottomMargin = dp(10); gravity = Gravity.CENTER_HORIZONTAL
        }
        // A gentle fade and scale in.
        alpha = 0f; scaleX = 0.92f; scaleY = 0.92f
        // Every screen rebuild creates a new logo, so this 450 ms animation replays on each screen
        // change.
        animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(450).start()
    }

    private fun showJoin(msg: String = "") {
        root.removeAllViews()
        root.addView(logo())
        root.addView(title("Surveil"))
        root.addView(text("Type the home code shown on the laptop."))
        val code = EditText(this).apply {
            hint = "ABC-123"; textSize = 28f; gravity = Gravity.CENTER; letterSpacing = 0.25f
            setBackground(rounded("#121214", 16, "#2C2C30"))
            setPadding(dp(12), dp(14), dp(12), dp(14))
            setTextColor(Color.WHITE); setHintTextColor(Color.GRAY)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            // Prefills the code last stored by Home.save, so rejoining can take a single tap.
            setText(Home.code(this@MainActivity))
        }
        root.addView(code, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(16) })

        // Fallback only — shown if auto-discovery finds nothing.
        val manual = EditText(this).apply {
            hint = "Laptop address (only if asked)"
            setTextColor(Color.WHITE); setHintTextColor(Color.GRAY); visibility = View.GONE
        }
        val tip = text(msg); tip.setTextColor(Color.parseColor("#F85149"))
        val go = button("Join", true)
        go.setOnClickListener {
            val c = code.text.toString()
            // Length is checked on Home.normalise's output, while the text as typed is what gets
            // passed to discovery and saved.
            if (Home.normalise(c).length < 6) { tip.text = "The code has 6 letters/numbers."; return@setOnClickListener }
            tip.setTextColor(Color.LTGRAY); tip.text = "Looking for the laptop on this Wi-Fi..."
            go.isEnabled = false
            thread {
                // If an address was typed, use it; otherwise ask the LAN.
                val found = if (manual.text.isNotBlank()) Home.tryAddress(manual.text.toString(), c)
                            else Home.discover(this, c)
                runOnUiThread {
                    go.isEnabled = true
                    if (found != null) {
                        // found is the (address, name) pair. It is stored with the code so that
                        // showApp and showModes can read it back.
                        Home.save(this, c, found.first, found.second)
                        showModes()
                    } else {
                        tip.setTextColor(Color.parseColor("#F85149"))
                        tip.text = "No laptop answered. Check: same Wi-Fi, Surveil open on the laptop, code right. Or type the laptop address shown under the code."
                        // Once revealed, the address field is used by the next Join tap whenever
                        // it isn't blank.
                        manual.visibility = View.VISIBLE
                    }
                }
            }
        }
        root.addView(go, wide())
        root.addView(manual, wide())
        root.addView(tip, wide())
    }

    private fun showModes() {
        root.removeAllViews()
        root.addView(logo())
        root.addView(title("Surveil"))
        // Shows the hub name stored by Home.save, which the background refresh in showApp may
        // update.
        root.addView(text("Connected to ${Home.hubName(this)}").apply { tag = "modes" })

        val start = button("Start surveillance", true)
        start.setOnClickListener { startActivity(Intent(this, CameraActivity::class.java)) }
        root.addView(start, wide(dp(32)))
        root.addView(text("This phone becomes a camera. The laptop reads plates, faces and more."))

        val watch = button("Watch", false)
        watch.setOnClickListener { startActivity(Intent(this, WatchActivity::class.java)) }
        root.addView(watch, wide(dp(24)))
        root.addView(text("See the cameras live, alerts and every passing."))

        // Account screen; owners and admins also get the admin panel.
        val acct = button("Account", false)
        acct.setOnClickListener { startActivity(Intent(this, AccountActivity::class.java)) }
        root.addView(acct, wide(dp(24)))
        // The role only changes this caption. The button opens the same AccountActivity for
        // everyone.
        root.addView(text(
            if (Account.role(this) in listOf("owner", "admin"))
                "Admin panel, notices and support."
            else "Notices and support."))

        val other = button("Change home code", false)
        // Clears the saved home and returns straight to the join screen.
        other.setOnClickListener { Home.forget(this); showJoin() }
        root.addView(other, wide(dp(48)))

        val out = button("Sign out of ${Account.email(this)}", false)
        out.setOnClickListener { Account.signOut(this); showSignIn() }
        root.addView(out, wide())
    }

    /**
     * Converts dp to pixels and truncates the result. For example, at density 2.75, dp(14) = 38.5,
     * which becomes 38 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * MATCH_PARENT and WRAP_CONTENT give full width and natural height, with a
     * top gap of 12 dp by default.
     */
    private fun wide(top: Int = dp(12)) =
        LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = top }
    /**
     * Colours are hex strings for Color.parseColor, which throws on a malformed one. The 1 dp
     * outline is drawn only when a stroke is given.
     */
    private fun rounded(fill: String, radiusDp: Int, stroke: String? = null) =
        GradientDrawable().apply {
            setColor(Color.parseColor(fill)); cornerRadius = dp(radiusDp).toFloat()
            if (stroke != null) setStroke(dp(1), Color.parseColor(stroke))
        }
    private fun title(s: String) = TextView(this).apply {
        text = s; textSize = 32f; setTextColor(Color.WHITE)
        setTypeface(Typeface.create("sans-serif", Typeface.BOLD))
        gravity = Gravity.CENTER
    }
    /**
     * A grey secondary caption. It is also used for the tip lines, which callers recolour between
     * red and light grey.
     */
    private fun text(s: String) = TextView(this).apply {
        text = s; textSize = 15f; setTextColor(Color.parseColor("#8E8E93"))
        setPadding(dp(4), dp(8), dp(4), 0); gravity = Gravity.CENTER
    }
    /**
     * Filled buttons are white with black text for the main action, and the others are dark grey
     * with white text. A 28 dp radius rounds them into pills. Clearing stateListAnimator and
     * elevation removes the default raised shadow, and the translucent white ripple plays over the
     * rounded background.
     */
    private fun button(s: String, filled: Boolean) = Button(this).apply {
        text = s; textSize = 17f; isAllCaps = false
        setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
        setTextColor(if (filled) Color.BLACK else Color.WHITE)
        background = RippleDrawable(
            ColorStateList.valueOf(Color.parseColor("#33FFFFFF")),
            rounded(if (filled) "#FFFFFF" else "#1C1C1F", 28), null)
        stateListAnimator = null; elevation = 0f
        setPadding(dp(16), dp(16), dp(16), dp(16))
    }
}
