/*
 * Builds a plain Activity under Robolectric, fills a Ui.Card with one of each Ui control, taps the
 * tappable ones and saves the rendered screen as a PNG. Each tap callback changes what its control
 * shows, such as a new label or time, and prints a line, so both the console and the image show
 * that the tap arrived. The order of steps matters: the qualifier is set before the Activity
 * exists, layout params are set before margins, and the looper is idled before any tap so the
 * views have sizes.
 */
package io.github.jaldavia.screentime;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The one short example: a plain Activity showing every control of Ui on a Card, each tapped once,
 * and the screen written to target/ui-example.png. Run: mvn -B -q test -Dtest=UiExample [-Dnight=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class UiExample {

    @Test
    public void run() throws Exception {
        // Set before the Activity is built so that its configuration, and with it every Ui color
        // read from it, already carries night mode.
        if (Boolean.getBoolean("night")) RuntimeEnvironment.setQualifiers("+night");
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();

        Ui.Card card = new Ui.Card(a);
        Ui.Switch sw = new Ui.Switch(a);
        Ui.TimeChip chip = new Ui.TimeChip(a);
        Ui.PillButton filled = new Ui.PillButton(a, "Save", true);
        Ui.PillButton outlined = new Ui.PillButton(a, "Cancel", false);
        outlined.setOutlined(true);
        Ui.PillButton soft = new Ui.PillButton(a, "Later", false);
        Ui.CloseButton close = new Ui.CloseButton(a);
        Ui.Timeline timeline = new Ui.Timeline(a);
        // Each window is {start, end} in minutes of the day; 22:00 to 07:00 (1320 to 420) crosses
        // midnight, while 12:30 to 13:15 (750 to 795) does not.
        timeline.setWindows(Arrays.asList(new int[]{22 * 60, 7 * 60}, new int[]{12 * 60 + 30, 13 * 60 + 15}));

        sw.setOnChange(() -> System.out.println("Switch tapped: checked = " + sw.isChecked()));
        chip.setOnTap(() -> {
            chip.setTime("07:30");
            System.out.println("TimeChip tapped: time set to 07:30");
        });
        filled.setOnTap(() -> {
            filled.setLabel("Saved");
            System.out.println("Filled PillButton tapped: label now Saved");
        });
        outlined.setOnTap(() -> {
            outlined.setLabel("Cancelled");
            System.out.println("Outlined PillButton tapped: label now Cancelled");
        });
        soft.setOnTap(() -> {
            soft.setLabel("Snoozed");
            System.out.println("Soft PillButton tapped: label now Snoozed");
        });
        close.setOnTap(() -> System.out.println("CloseButton tapped"));

        // The array order is the top-to-bottom order inside the Card.
        View[] views = {close, Ui.label(a, "Bedtime", 22f, Ui.text(a)), Ui.input(a, "Name this limit"),
                sw, chip, filled, outlined, soft, timeline};
        int m = Ui.dp(a, 16);
        for (View v : views) {
            // Buttons, the timeline and the text field stretch to the Card's width; every other
            // view keeps its own size.
            v.setLayoutParams(Ui.lp(v instanceof Ui.PillButton || v instanceof Ui.Timeline
                    || v instanceof android.widget.EditText ? MATCH_PARENT : WRAP_CONTENT, WRAP_CONTENT));
            // Must follow setLayoutParams, because setMargins leaves a view without
            // MarginLayoutParams untouched; m is 16dp at the sides and 8dp above and below.
            Ui.setMargins(v, m, m / 2, m, m / 2);
            card.addView(v);
        }
        a.getWindow().getDecorView().setBackgroundColor(Ui.bg(a));
        a.setContentView(card);
        // Runs the pending layout pass, so getWidth and getHeight are non-zero when tap computes
        // each view's center.
        shadowOf(Looper.getMainLooper()).idle();

        for (View v : new View[]{sw, chip, filled, outlined, soft, close}) {
            tap(v);
            // 400ms of looper time lets the Switch's track animation reach its end color before
            // the next tap and the final capture.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }

        View screen = a.getWindow().getDecorView();
        // The decor view is drawn rather than the Card, so the window background set above is part
        // of the image.
        Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bmp));
        // The path is relative to the working directory, which is the project root under Maven.
        try (FileOutputStream out = new FileOutputStream("target/ui-example.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/ui-example.png (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
    }

    /** A finger put down at the view's center and lifted again. */
    private static void tap(View v) {
        // Both events share one down time, and the up follows 50ms later, at the same point in
        // view-local coordinates.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
