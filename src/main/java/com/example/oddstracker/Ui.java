/*
 * Builds every piece of styling for views created in code, so screens need no XML: colour
 * constants and typefaces feed the drawable and text factories, and those factories feed the
 * dialog builder at the end. Sizes are given in dp and converted to pixels through dp() with the
 * current display density. The animation helpers set a starting pose and then animate back to the
 * resting pose. Looping animations stop when their view detaches. card() builds a dialog and
 * stores its message view as a tag on the root layout, and messageOf() later reads that tag back
 * to update the text.
 */
package com.example.oddstracker;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shared design helpers: palette, typefaces, drawables, text factories,
 * layout params, animations and themed dialog cards.
 */
final class Ui {
    /**
     * The private constructor means the class is never instantiated; every member is static.
     */
    private Ui() {}

    // ── palette (0xAARRGGBB) ─────────────────────────────────────────
    static final int BG          = 0xFF0A0E17;
    /**
     * GLASS_TOP, GLASS_BOT and STROKE are the default top stop, bottom stop and border that the
     * short glass() overload passes on.
     */
    static final int GLASS_TOP   = 0xFF141B2B;
    static final int GLASS_BOT   = 0xFF111827;
    static final int STROKE      = 0xFF1F2937;
    static final int GOLD        = 0xFFF2C94C;
    static final int GOLD_DEEP   = 0xFFB8862B;
    static final int TEXT        = 0xFFF8FAFC;
    static final int MUTED       = 0xFF9AA4B8;
    static final int DIM         = 0xFF5B6478;
    static final int GREEN       = 0xFF34D399;
    static final int RED         = 0xFFFB7185;
    static final int AMBER       = 0xFFFBBF24;
    static final int TEAL        = 0xFF2DD4BF;
    static final int VIOLET      = 0xFF8B5CF6;

    // ── typefaces ────────────────────────────────────────────────────
    static final Typeface HEAVY = Typeface.create("sans-serif-black", Typeface.NORMAL);
    static final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    static final Typeface REGULAR = Typeface.create("sans-serif", Typeface.NORMAL);
    static final Typeface NUMBERS = Typeface.create("sans-serif-condensed", Typeface.BOLD);

    // ── geometry / colour helpers ────────────────────────────────────
    static int dp(Context c, float v) {
        // Rounds to the nearest pixel. For example, 1 dp at density 2.625 gives 2.625, which
        // rounds to 3 px.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Keeps the low 24 RGB bits and puts a in the top byte, so a must be 0..255. For example,
     * alpha(GOLD, 56) gives 0x38F2C94C. Any bits of a above 8 are shifted out of the int.
     */
    static int alpha(int color, int a) { return (color & 0xFFFFFF) | (a << 24); }

    /** Glass card: dark vertical gradient + hairline border. */
    static GradientDrawable glass(Context c, float radiusDp) {
        return glass(c, radiusDp, GLASS_TOP, GLASS_BOT, STROKE);
    }

    static GradientDrawable glass(Context c, float radiusDp, int top, int bottom, int stroke) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{top, bottom});
        g.setCornerRadius(dp(c, radiusDp));
        // A stroke colour of 0 means no border. The max(1, …) keeps the hairline at least one
        // pixel wide, even where rounding would give 0.
        if (stroke != 0) g.setStroke(Math.max(1, dp(c, 1)), stroke);
        return g;
    }

    /** Card tinted with an accent colour. */
    static GradientDrawable tinted(Context c, float radiusDp, int accent) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{alpha(accent, 56), 0xCC0D1424, 0xE60A0F1C});
        g.setCornerRadius(dp(c, radiusDp));
        g.setStroke(Math.max(1, dp(c, 1)), alpha(accent, 102));
        return g;
    }

    /** Gold gradient — primary button fill. */
    static GradientDrawable goldButton(Context c, float radiusDp) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFFFE08A, GOLD, GOLD_DEEP});
        g.setCornerRadius(dp(c, radiusDp));
        return g;
    }

    static GradientDrawable pill(Context c, int fill, int stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        // A 50 dp radius is larger than half the height of typical buttons and chips, so both ends
        // become full semicircles.
        g.setCornerRadius(dp(c, 50));
        if (stroke != 0) g.setStroke(Math.max(1, dp(c, 1)), stroke);
        return g;
    }

    static GradientDrawable circle(int color) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(color);
        return g;
    }

    /** Elevation shadow, tinted with the given colour on API 28+. */
    static void glow(View v, float elevationDp, int color) {
        v.setElevation(dp(v.getContext(), elevationDp));
        // The two shadow-colour setters only exist from API 28. Older devices keep the default
        // shadow colour but still get the elevation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            v.setOutlineAmbientShadowColor(color);
            v.setOutlineSpotShadowColor(color);
        }
    }

    // ── text factories ───────────────────────────────────────────────
    static TextView text(Context c, CharSequence s, float sp, int color, Typeface tf) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTypeface(tf);
        // Dropping the font's extra top and bottom padding makes the visible text height match the
        // dp margins and padding set around it.
        t.setIncludeFontPadding(false);
        return t;
    }

    /** Small label: tiny, medium weight, wide-tracked, uppercase. */
    static TextView label(Context c, String s, int color) {
        TextView t = text(c, s, 10.5f, color, MEDIUM);
        // Letter spacing is in ems, so 0.18 adds 18% of the text size between characters.
        t.setLetterSpacing(0.18f);
        t.setAllCaps(true);
        return t;
    }

    /** Bold condensed text with tabular digits. */
    static TextView numbers(Context c, CharSequence s, float sp, int color) {
        TextView t = text(c, s, sp, color, NUMBERS);
        // The OpenType "tnum" feature makes every digit the same width, so a number keeps its
        // width when its digits change.
        t.setFontFeatureSettings("tnum");
        return t;
    }

    /** Paints the text with a light-gold to deep-gold gradient once it can be measured. */
    static void goldText(TextView t) {
        // This is deferred with post() so the measurement uses the text and paint as they stand
        // once the current work finishes. The shader spans the width measured at that moment only.
        t.post(() -> {
            float w = t.getPaint().measureText(t.getText().toString());
            // Empty text measures 0; in that case no shader is set and the plain text colour
            // stays.
            if (w <= 0) return;
            t.getPaint().setShader(new LinearGradient(0, 0, w, 0,
                    new int[]{0xFFFFE9A8, GOLD, GOLD_DEEP}, null, Shader.TileMode.CLAMP));
            t.invalidate();
        });
    }

    // ── layout helpers ───────────────────────────────────────────────
    static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    static LinearLayout.LayoutParams fill(Context c, float l, float t, float r, float b) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
        return lp;
    }

    /**
     * The width is 0 so the weight alone shares out the row's spare horizontal space. This only
     * has an effect inside a horizontal LinearLayout.
     */
    static LinearLayout.LayoutParams weight(float w) {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, w);
    }

    // ── animation vocabulary ─────────────────────────────────────────

    /** 3D flip-down entrance around the top edge. */
    static void flipIn(View v, long delayMs) {
        // The camera distance is scaled by density so the perspective of the flip looks the same
        // on every screen density.
        v.setCameraDistance(9000f * v.getResources().getDisplayMetrics().density);
        // A pivot of Y = 0 puts the rotation axis on the top edge. The view starts tipped back
        // 75°, invisible and 24 dp lower, and all three values ease back to rest together.
        v.setPivotY(0f);
        v.setRotationX(-75f);
        v.setAlpha(0f);
        v.setTranslationY(dp(v.getContext(), 24));
        v.animate().rotationX(0f).alpha(1f).translationY(0f)
                .setStartDelay(delayMs).setDuration(650)
                .setInterpolator(new DecelerateInterpolator(2.2f)).start();
    }

    /** Scale+fade pop with a soft overshoot. */
    static void popIn(View v, long delayMs) {
        // The overshoot interpolator briefly scales the view past 1.0 before it settles, which
        // produces the pop.
        v.setScaleX(0.86f);
        v.setScaleY(0.86f);
        v.setAlpha(0f);
        v.animate().scaleX(1f).scaleY(1f).alpha(1f)
                .setStartDelay(delayMs).setDuration(520)
                .setInterpolator(new OvershootInterpolator(1.6f)).start();
    }

    /** Gentle slide-in from the right. */
    static void slideIn(View v, long delayMs) {
        v.setAlpha(0f);
        v.setTranslationX(dp(v.getContext(), 40));
        v.animate().alpha(1f).translationX(0f)
                .setStartDelay(delayMs).setDuration(420)
                .setInterpolator(new DecelerateInterpolator(2f)).start();
    }

    /**
     * 3D press-tilt on a card. Leaves click behaviour untouched: it only
     * returns false, so the separate OnClick listener still fires on the
     * same touch stream.
     */
    static void pressTilt(View v) {
        // This replaces any touch listener already set on the view.
        v.setCameraDistance(8000f * v.getResources().getDisplayMetrics().density);
        v.setOnTouchListener((vv, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE: {
                    // The clamp to at least 1 avoids dividing by zero when the view has not been
                    // laid out yet.
                    float w = Math.max(1, vv.getWidth()), h = Math.max(1, vv.getHeight());
                    // The tilt follows the finger within ±5°. A touch at the top-left corner gives
                    // rx = (0 − 0.5) × −10 = 5 and ry = (0 − 0.5) × 10 = −5, and a touch at the
                    // centre gives 0 on both axes.
                    float rx = ((e.getY() / h) - 0.5f) * -10f;
                    float ry = ((e.getX() / w) - 0.5f) * 10f;
                    vv.setPivotX(w / 2f);
                    vv.setPivotY(h / 2f);
                    vv.animate().rotationX(rx).rotationY(ry)
                            .scaleX(0.975f).scaleY(0.975f)
                            .setStartDelay(0).setDuration(120).start();
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Release and cancel both spring the card back to flat at full size, so the
                    // tilt never stays stuck if the gesture is interrupted.
                    vv.animate().rotationX(0f).rotationY(0f).scaleX(1f).scaleY(1f)
                            .setStartDelay(0).setDuration(380)
                            .setInterpolator(new OvershootInterpolator(2f)).start();
                    break;
            }
            return false;
        });
    }

    /** Scale and fade pulse, reversing each cycle, until the view is detached. */
    static void pulse(View v, float maxScale, long durationMs) {
        ObjectAnimator sx = ObjectAnimator.ofFloat(v, "scaleX", 1f, maxScale);
        ObjectAnimator sy = ObjectAnimator.ofFloat(v, "scaleY", 1f, maxScale);
        ObjectAnimator a = ObjectAnimator.ofFloat(v, "alpha", 1f, 0.45f);
        for (ObjectAnimator o : new ObjectAnimator[]{sx, sy, a}) {
            // Each child animator loops and reverses on its own. One grow phase and one shrink
            // phase each take durationMs.
            o.setRepeatCount(ValueAnimator.INFINITE);
            o.setRepeatMode(ValueAnimator.REVERSE);
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(sx, sy, a);
        // The set's duration is applied to all three children, so scale and fade stay in step.
        set.setDuration(durationMs);
        v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View x) { }
            // Cancelling the set on detach stops the infinite loop from running once the view has
            // left the window.
            public void onViewDetachedFromWindow(View x) { set.cancel(); }
        });
        set.start();
    }

    /**
     * Continuous 3D spin around the Y axis. The animation is cancelled when
     * the view is detached so it doesn't keep running.
     */
    static void spin3d(View v, long durationMs) {
        v.setCameraDistance(9000f * v.getResources().getDisplayMetrics().density);
        ObjectAnimator r = ObjectAnimator.ofFloat(v, "rotationY", 0f, 360f);
        r.setDuration(durationMs);
        r.setRepeatCount(ValueAnimator.INFINITE);
        // The interpolator applies to each repeat, so every full turn eases in and out rather than
        // spinning at a constant speed.
        r.setInterpolator(new AccelerateDecelerateInterpolator());
        v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View x) { }
            public void onViewDetachedFromWindow(View x) { r.cancel(); }
        });
        r.start();
    }

    // ── thoroughbred motif ───────────────────────────────────────────

    /** Stable silk colour per name, picked from a fixed palette. */
    static int silkColor(String name) {
        final int[] palette = {GOLD, TEAL, VIOLET, RED, 0xFF60A5FA,
                GREEN, 0xFFF97316, 0xFFE879F9, 0xFFA3E635, 0xFF38BDF8};
        // The modulo runs before abs, so the index stays within 0..9 for any hash. For example, a
        // hash of −23 gives −3, then index 3, which is RED. A null name throws.
        return palette[Math.abs(name.hashCode() % palette.length)];
    }

    /** Emoji flag for a country code; a horse for anything unknown. */
    static String flag(String country) {
        // Matching is exact and case-sensitive, so "gb" falls to the horse. A null country throws.
        switch (country) {
            case "GB": return "🇬🇧"; case "IE": return "🇮🇪"; case "AU": return "🇦🇺";
            case "US": return "🇺🇸"; case "IN": return "🇮🇳"; case "FR": return "🇫🇷";
            case "ZA": return "🇿🇦"; case "NZ": return "🇳🇿";
            default: return "🏇";
        }
    }

    /** Themed dialog card — glass panel, colour-accent icon tile, heavy
     *  title, muted body, optional gold button and optional secondary
     *  action that cancels the dialog. */
    static Dialog card(final Activity a, String icon, final int accent,
                       String title, String message, String button,
                       final boolean cancelable) {
        // This overload has no callbacks and no secondary action.
        return card(a, icon, accent, title, message, button, cancelable, null, null, null);
    }

    static Dialog card(final Activity a, String icon, final int accent,
                       String title, String message, String button,
                       final boolean cancelable, final Runnable onButton,
                       String secondary, final Runnable onSecondary) {
        final Dialog d = new Dialog(a);
        // The no-title feature has to be requested before setContentView runs further down.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(cancelable);

        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(a, 26), dp(a, 28), dp(a, 26), dp(a, 24));
        // The panel's border is the accent at alpha 128. The two fill stops are fixed, translucent
        // and dark.
        box.setBackground(glass(a, 26, 0xF21B2440, 0xF50A0F1C, alpha(accent, 128)));

        // icon tile
        TextView ic = text(a, icon, 30, accent, REGULAR);
        ic.setGravity(Gravity.CENTER);
        ic.setBackground(circle(alpha(accent, 46)));
        LinearLayout.LayoutParams icLp = new LinearLayout.LayoutParams(dp(a, 68), dp(a, 68));
        icLp.bottomMargin = dp(a, 16);
        box.addView(ic, icLp);
        // The pulse repeats until the dialog closes and detaches the icon.
        pulse(ic, 1.08f, 1100);

        TextView t = text(a, title, 21, TEXT, HEAVY);
        t.setGravity(Gravity.CENTER);
        box.addView(t, wrap());

        TextView m = text(a, message, 14.5f, MUTED, REGULAR);
        m.setGravity(Gravity.CENTER);
        m.setLineSpacing(0, 1.3f);
        box.addView(m, fill(a, 0, 10, 0, 0));

        if (button != null) {
            TextView b = text(a, button, 15, 0xFF0A0F1A, HEAVY);
            b.setGravity(Gravity.CENTER);
            b.setPadding(0, dp(a, 14), 0, dp(a, 14));
            b.setBackground(goldButton(a, 50));
            // A press runs onButton first. The dialog closes itself only when it is cancelable;
            // otherwise onButton has to close it. dismiss() does not fire the cancel listener, so
            // onSecondary does not run here.
            b.setOnClickListener(v -> {
                if (onButton != null) onButton.run();
                if (cancelable) d.dismiss();
            });
            box.addView(b, fill(a, 0, 22, 0, 0));
            if (secondary != null) {
                TextView s = text(a, secondary, 14, MUTED, MEDIUM);
                s.setGravity(Gravity.CENTER);
                s.setPadding(0, dp(a, 12), 0, dp(a, 4));
                // cancel() fires the cancel listener, so this link runs onSecondary when one is
                // given.
                s.setOnClickListener(v -> d.cancel());
                box.addView(s, fill(a, 0, 6, 0, 0));
            }
            // Because this is a cancel listener, back presses and outside touches on a cancelable
            // dialog also run onSecondary. The listener is only set on dialogs that have a button.
            if (onSecondary != null) d.setOnCancelListener(x -> onSecondary.run());
        } else {
            // Without a button the card only shows a waiting note.
            TextView wait = label(a, "Reconnecting automatically", DIM);
            wait.setGravity(Gravity.CENTER);
            box.addView(wait, fill(a, 0, 18, 0, 0));
        }

        d.setContentView(box);
        Window w = d.getWindow();
        if (w != null) {
            // A transparent window background lets the rounded glass corners show instead of the
            // default rectangular dialog background.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The width is the screen width minus 40 dp, capped at 420 dp. For example, at 1080 px
            // and density 2.625 this gives min(975, 1103) = 975 px.
            int width = Math.min(a.getResources().getDisplayMetrics().widthPixels - dp(a, 40), dp(a, 420));
            w.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            w.setDimAmount(0.72f);
        }
        // The pop runs only when the dialog is shown, not when it is built.
        d.setOnShowListener(x -> popIn(box, 0));
        box.setTag(m);   // stash the message view so messageOf can find it
        return d;
    }

    /** The message view of a dialog built by card(), or null if there is none. */
    static TextView messageOf(Dialog d) {
        // android.R.id.content is the frame that setContentView placed the card's root layout
        // into, so that layout is its first child.
        View root = d.findViewById(android.R.id.content);
        if (root instanceof ViewGroup && ((ViewGroup) root).getChildCount() > 0) {
            Object tag = ((ViewGroup) root).getChildAt(0).getTag();
            // Any dialog not built by card(), or whose first content child carries some other kind
            // of tag, gets null.
            if (tag instanceof TextView) return (TextView) tag;
        }
        return null;
    }
}
