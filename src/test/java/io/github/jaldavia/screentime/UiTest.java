/*
 * Checks the Ui toolkit at density 2 by measuring views, drawing them into bitmaps and reading
 * single pixels, and by tapping them with synthetic touch events. The first block has one test per
 * job: the light and night palettes, dp and rounded backgrounds, labels and inputs, each control's
 * size, look and tap. The second block pins down edge cases those jobs rest on, such as clamping,
 * rounding and midnight wrap. Night tests switch qualifiers on the shared application context, and
 * the timeline tests change the default time zone, which the zone field and restoreZone put back
 * after each test.
 */
package io.github.jaldavia.screentime;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Runs under Robolectric at xhdpi (density 2), with native graphics so the views really draw. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class UiTest {

    /** The Timeline bar's middle row at xhdpi: 2dp above the bar plus half its 12dp. */
    private static final int BAR_MIDDLE = 16;

    /**
     * Captured per test instance, before any nowAt call replaces the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Context c;

    @Before
    public void setUp() {
        // The same context is reused after setQualifiers("+night"), and the tests expect the night
        // values from it.
        c = RuntimeEnvironment.getApplication();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    // ---- one test per job ----

    @Test
    public void paletteIsLightByDefaultAndDarkUnderNight() {
        // Order as in palette(): bg, card, text, sub, divider, track, softLine, fillSoft, accent.
        assertArrayEquals(new int[]{0xFFF0F0F5, 0xFFFFFFFF, 0xFF101014, 0xFF8A8A8E, 0x0F000000,
                0xFFE9E9EE, 0xFFECECF2, 0xFFF2F2F7, 0xFF4C5CFF}, palette(c));
        RuntimeEnvironment.setQualifiers("+night");
        assertArrayEquals(new int[]{0xFF000000, 0xFF1C1C1E, 0xFFF5F5F7, 0xFF8E8E93, 0x1FFFFFFF,
                0xFF3A3A3C, 0x1FFFFFFF, 0xFF2C2C2E, 0xFF7D8BFF}, palette(c));
    }

    @Test
    public void mixGivesTheDocumentedMidpoint() {
        // Each channel goes from 0 to 255 at t = 0.5, giving 127.5; the expected 0x7F shows the
        // fraction is dropped, not rounded up.
        assertEquals(0xFF7F7F7F, Ui.mix(0xFF000000, 0xFFFFFFFF, 0.5f));
    }

    @Test
    public void dpAndRoundedBackgroundsUseTheDensity() {
        // 12dp times density 2 is 24 px; the corner radius below is converted the same way.
        assertEquals(24, Ui.dp(c, 12));
        GradientDrawable d = Ui.round(c, 0xFF123456, 12);
        assertEquals(0xFF123456, d.getColor().getDefaultColor());
        assertEquals(24f, d.getCornerRadius(), 0f);
        // Corner radius 0 keeps the corners square, so the top-edge sample is pure stroke.
        Bitmap b = draw(Ui.roundStroke(c, 0xFFFFFFFF, 0, 0xFFFF0000, 1.5f));
        assertEquals(0xFFFF0000, b.getPixel(50, 2)); // 1.5dp is 3 px of stroke at the edge
        assertEquals(0xFFFFFFFF, b.getPixel(50, 50));
    }

    @Test
    public void labelInputAndMarginsCarryTheirSettings() {
        TextView l = Ui.label(c, "Bedtime", 22f, 0xFF112233);
        assertEquals("Bedtime", l.getText().toString());
        // 22 at density 2 becomes 44 px, so the size is given in scaled units, not pixels.
        assertEquals(44f, l.getTextSize(), 0f);
        assertEquals(0xFF112233, l.getCurrentTextColor());

        EditText e = Ui.input(c, "Name");
        assertEquals("Name", e.getHint().toString());
        assertEquals(Ui.sub(c), e.getCurrentHintTextColor());
        assertEquals(Ui.text(c), e.getCurrentTextColor());
        // 30 px is 15 units at density 2.
        assertEquals(30f, e.getTextSize(), 0f);
        assertEquals(1, e.getMaxLines());
        assertEquals(InputType.TYPE_CLASS_TEXT, e.getInputType());
        assertEquals(Ui.fillSoft(c), ((GradientDrawable) e.getBackground()).getColor().getDefaultColor());

        l.setLayoutParams(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 10));
        Ui.setMargins(l, 1, 2, 3, 4);
        // The cast succeeds only because Ui.lp returns LinearLayout.LayoutParams, which is what
        // setMargins needs.
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) l.getLayoutParams();
        assertArrayEquals(new int[]{ViewGroup.LayoutParams.MATCH_PARENT, 10, 1, 2, 3, 4},
                new int[]{p.width, p.height, p.leftMargin, p.topMargin, p.rightMargin, p.bottomMargin});
    }

    @Test
    public void closeButtonIs34dpSquareAndTapsOnce() {
        Ui.CloseButton b = new Ui.CloseButton(c);
        // The exact 500 px width and the 10 px height limit are both ignored: 34dp is 68 px either
        // way.
        b.measure(makeMeasureSpec(500, EXACTLY), makeMeasureSpec(10, AT_MOST));
        assertArrayEquals(new int[]{68, 68}, new int[]{b.getMeasuredWidth(), b.getMeasuredHeight()});
        assertOneTapRunsOnce(b, b::setOnTap);
    }

    @Test
    public void pillButtonStylesDrawDifferentlyAndTap() {
        Ui.PillButton filled = new Ui.PillButton(c, "Save", true);
        Ui.PillButton outlined = new Ui.PillButton(c, "Save", false);
        outlined.setOutlined(true);
        Ui.PillButton soft = new Ui.PillButton(c, "Save", false);
        // {pixel inside the shape, pixel on its top edge}
        assertArrayEquals(new int[]{Ui.accent(c), Ui.accent(c)}, bodyAndEdge(render(filled)));
        // Outlined keeps the card color inside and shows a softLine edge; soft has no edge, so
        // both samples are fillSoft.
        assertArrayEquals(new int[]{Ui.card(c), Ui.softLine(c)}, bodyAndEdge(render(outlined)));
        assertArrayEquals(new int[]{Ui.fillSoft(c), Ui.fillSoft(c)}, bodyAndEdge(render(soft)));

        Bitmap before = render(soft);
        // Same style and size, only the text changes from Save to Later, so any pixel difference
        // comes from the label.
        soft.setLabel("Later");
        assertFalse(before.sameAs(render(soft)));
        assertOneTapRunsOnce(filled, filled::setOnTap);
    }

    @Test
    public void timeChipIs112x48dpTapsAndShowsItsTime() {
        Ui.TimeChip t = new Ui.TimeChip(c);
        Bitmap before = render(t);
        // 112dp by 48dp at density 2 is 224 by 96 px.
        assertArrayEquals(new int[]{224, 96}, new int[]{before.getWidth(), before.getHeight()});
        t.setTime("07:30");
        assertFalse(before.sameAs(render(t)));
        assertOneTapRunsOnce(t, t::setOnTap);
    }

    @Test
    public void switchTapFlipsStateThenAnimatesTrackToAccent() {
        Ui.Switch s = new Ui.Switch(c);
        // One-element arrays let the lambda change the counts.
        int[] calls = {0};
        boolean[] seen = {false};
        s.setOnChange(() -> {
            calls[0]++;
            seen[0] = s.isChecked();
        });
        assertEquals(Ui.track(c), trackPixel(s));
        tap(s);
        assertTrue(s.isChecked());
        assertEquals(1, calls[0]);
        // True means isChecked had already flipped when onChange ran.
        assertTrue(seen[0]);
        // The track is sampled only after the looper clock moves on, so the animation has time to
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(Ui.accent(c), trackPixel(s));
    }

    @Test
    public void timelineLightsItsWindowsOnTheTrack() {
        nowAt(18 * 60); // keeps the now-marker on the 18h divider, away from the sampled columns
        Ui.Timeline t = new Ui.Timeline(c);
        t.setWindows(Collections.singletonList(new int[]{2 * 60, 4 * 60}));
        // With AT_MOST 480 the bar takes the whole width, so 480 px cover 1440 minutes, 3 minutes
        // per pixel.
        Bitmap b = render(t, makeMeasureSpec(480, AT_MOST));
        assertArrayEquals(new int[]{480, 84}, new int[]{b.getWidth(), b.getHeight()});
        // x = 60 is minute 180, inside the 120–240 window; x = 200 is minute 600, outside it.
        assertTrue(lit(b, 60));                                 // 03:00
        assertEquals(Ui.track(c), b.getPixel(200, BAR_MIDDLE)); // 10:00
    }

    @Test
    public void cardIsVerticalOnTheCardColorOfTheMode() {
        RuntimeEnvironment.setQualifiers("+night");
        Ui.Card card = new Ui.Card(c);
        assertEquals(LinearLayout.VERTICAL, card.getOrientation());
        // The night card color, the same as palette()'s second night entry.
        assertEquals(0xFF1C1C1E, ((GradientDrawable) card.getBackground()).getColor().getDefaultColor());
    }

    // ---- rules the jobs rest on ----

    @Test
    public void mixClampsTToTheEndColors() {
        // t below 0 gives the first color and t above 1 the second, not an extrapolated one.
        assertEquals(0xFF000000, Ui.mix(0xFF000000, 0xFFFFFFFF, -1f));
        assertEquals(0xFFFFFFFF, Ui.mix(0xFF000000, 0xFFFFFFFF, 2f));
    }

    @Test
    public void nightReadsOnlyTheNightBits() {
        // NIGHT_UNDEFINED counts as day, and the type bits do not change the answer.
        assertFalse(Ui.night(withUiMode(Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_NO)));
        assertFalse(Ui.night(withUiMode(Configuration.UI_MODE_NIGHT_UNDEFINED)));
        assertTrue(Ui.night(withUiMode(Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES)));
    }

    @Test
    @Config(qualifiers = "440dpi")
    public void dpRoundsToTheNearestPixel() {
        // 440dpi is density 2.75, and 1.8 × 2.75 = 4.95; cutting off the fraction would give 4.
        assertEquals(5, Ui.dp(c, 1.8f)); // 4.95 px
    }

    @Test
    public void setMarginsNeedsMarginLayoutParams() {
        View v = new View(c);
        // Without any layout params the call creates none.
        Ui.setMargins(v, 1, 2, 3, 4);
        assertNull(v.getLayoutParams());
        ViewGroup.LayoutParams plain = new ViewGroup.LayoutParams(10, 10);
        v.setLayoutParams(plain);
        // Plain LayoutParams have no margins, so the view keeps the same object unchanged.
        Ui.setMargins(v, 1, 2, 3, 4);
        assertSame(plain, v.getLayoutParams());
    }

    @Test
    public void pillButtonWidthFollowsOnlyAnExactSpec() {
        Ui.PillButton b = new Ui.PillButton(c, "Save", true);
        int[] sizes = new int[6];
        int i = 0;
        for (int mode : new int[]{EXACTLY, AT_MOST, UNSPECIFIED}) {
            b.measure(makeMeasureSpec(300, mode), makeMeasureSpec(300, mode));
            sizes[i++] = b.getMeasuredWidth();
            sizes[i++] = b.getMeasuredHeight();
        }
        // Only EXACTLY sets the width (300); AT_MOST and UNSPECIFIED both give 400 even though
        // AT_MOST asked for 300 or less, and the height is 104 in every mode.
        assertArrayEquals(new int[]{300, 104, 400, 104, 400, 104}, sizes);
    }

    @Test
    public void switchSetCheckedJumpsWithoutOnChange() {
        Ui.Switch s = new Ui.Switch(c);
        int[] calls = {0};
        s.setOnChange(() -> calls[0]++);
        // setChecked moves the track to accent at once, with no looper time, and does not call
        // onChange.
        s.setChecked(true);
        assertTrue(s.isChecked());
        assertEquals(Ui.accent(c), trackPixel(s));
        assertEquals(0, calls[0]);
    }

    @Test
    public void timelineWrapsPastMidnightAndSkipsEmptyWindows() {
        nowAt(18 * 60);
        Ui.Timeline t = new Ui.Timeline(c);
        // 22:00–02:00 wraps across midnight; 10:00–10:00 has no length and must light nothing, not
        // the whole day.
        t.setWindows(Arrays.asList(new int[]{22 * 60, 2 * 60}, new int[]{10 * 60, 10 * 60}));
        Bitmap b = render(t, makeMeasureSpec(480, EXACTLY));
        // At 3 minutes per pixel, x = 10 is minute 30 and x = 470 is minute 1410.
        assertTrue(lit(b, 10));   // 00:30
        assertTrue(lit(b, 470));  // 23:30
        assertFalse(lit(b, 200)); // 10:00, the empty window
    }

    // ---- helpers ----

    private static int[] palette(Context c) {
        return new int[]{Ui.bg(c), Ui.card(c), Ui.text(c), Ui.sub(c), Ui.divider(c), Ui.track(c),
                Ui.softLine(c), Ui.fillSoft(c), Ui.accent(c)};
    }

    /**
     * A context whose configuration has exactly this uiMode; createConfigurationContext would fill
     * an undefined night mode in from the application's.
     */
    private Context withUiMode(int uiMode) {
        // Starting from defaults means uiMode is the only field the test sets.
        Configuration cfg = new Configuration();
        cfg.setToDefaults();
        cfg.uiMode = uiMode;
        Resources r = new Resources(c.getAssets(), c.getResources().getDisplayMetrics(), cfg);
        // Only getResources is overridden, so Ui.night must read the mode through it to see this
        // uiMode.
        return new ContextWrapper(c) {
            @Override
            public Resources getResources() {
                return r;
            }
        };
    }

    /** Hands a counting Runnable to setOnTap, taps the view once and expects one run. */
    private static void assertOneTapRunsOnce(View v, Consumer<Runnable> setOnTap) {
        int[] taps = {0};
        setOnTap.accept(() -> taps[0]++);
        tap(v);
        assertEquals(1, taps[0]);
    }

    /** A finger put down on the view and lifted again. */
    private static void tap(View v) {
        // The touch lands at (1, 1), near the top-left corner, so a tap there must still reach
        // each view's handler.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static Bitmap render(View v) {
        // Both specs UNSPECIFIED, so the view picks its own size.
        return render(v, makeMeasureSpec(0, UNSPECIFIED));
    }

    private static Bitmap render(View v, int widthSpec) {
        // Height is always left to the view; only the width spec varies.
        v.measure(widthSpec, makeMeasureSpec(0, UNSPECIFIED));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private static Bitmap draw(GradientDrawable d) {
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 100, 100);
        d.draw(new Canvas(b));
        return b;
    }

    private int[] bodyAndEdge(Bitmap b) {
        // The body pixel is 10dp in at mid-height, clear of the rounded ends; the edge pixel is
        // the middle of the top row.
        return new int[]{b.getPixel(Ui.dp(c, 10), b.getHeight() / 2), b.getPixel(b.getWidth() / 2, 0)};
    }

    /** The Switch's track at the top middle, clear of the knob at either end. */
    private static int trackPixel(Ui.Switch s) {
        Bitmap b = render(s);
        // Row 2 at the middle column lies on the track, away from the knob at either end.
        return b.getPixel(b.getWidth() / 2, 2);
    }

    /** Whether the Timeline bar's middle row at x is nearer the accent than the track color. */
    private boolean lit(Bitmap b, int x) {
        int p = b.getPixel(x, BAR_MIDDLE);
        // Comparing distances rather than testing equality still counts a pixel that matches
        // neither color exactly.
        return distance(p, Ui.accent(c)) < distance(p, Ui.track(c));
    }

    private static int distance(int a, int b) {
        // Sum of absolute red, green and blue differences; alpha is ignored.
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b));
    }

    /** Sets the default zone so that the local time is now the given minute of the day. */
    private static void nowAt(int minute) {
        // Milliseconds divided by 60000 give minutes since the epoch, and % 1440 gives the minute
        // of the UTC day.
        long utc = System.currentTimeMillis() / 60000 % 1440;
        // The offset is (minute − utc) mod 1440 minutes, which floorMod keeps at zero or above;
        // for example utc 1200 and minute 1080 give 1320 minutes, and 1200 + 1320 = 2520 wraps to
        // 1080.
        TimeZone.setDefault(new SimpleTimeZone((int) Math.floorMod(minute - utc, 1440L) * 60000, "test"));
    }
}
