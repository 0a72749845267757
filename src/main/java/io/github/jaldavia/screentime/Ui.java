/*
 * Provides the app's shared look: theme colors chosen by whether the configuration's night mode is
 * on, dp-to-pixel conversion, rounded backgrounds, small factories for labels and inputs, and
 * several self-drawn views. Each color getter checks night(c) when it is called, so views that
 * call them inside onDraw use the current mode whenever they redraw. The custom views handle
 * touches in onTouchEvent and run a Runnable set through setOnTap or setOnChange when the finger
 * lifts. Press and toggle states move through ValueAnimator updates that call invalidate on every
 * frame. Timeline draws a 24-hour bar from minute ranges passed to setWindows.
 */
package io.github.jaldavia.screentime;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** 界面公用：配色、尺寸换算与自绘控件 */
final class Ui {

    /**
     * Holds only static helpers and nested views, so it is never instantiated.
     */
    private Ui() {}

    static final int ACCENT_FALLBACK = 0xFF0A6CFF; // 备用强调色

    private static int sAccent = 0;

    // 页背景：深色 #000000 / 浅色 #F0F0F5
    static int bg(Context c) {
        return night(c) ? 0xFF000000 : 0xFFF0F0F5;
    }
    static int card(Context c) {
        return night(c) ? 0xFF1C1C1E : 0xFFFFFFFF;
    }
    static int text(Context c) {
        return night(c) ? 0xFFF5F5F7 : 0xFF101014;
    }

    /**
     * Blends each ARGB channel linearly after clamping t to 0..1, and truncates the result toward
     * zero; for example, mix(0xFF000000, 0xFFFFFFFF, 0.5f) gives 127.5 per color channel, which
     * becomes 0xFF7F7F7F.
     */
    static int mix(int a, int b, float t) {
        t = Math.max(0, Math.min(1, t));
        return Color.argb((int)(Color.alpha(a) * (1 - t) + Color.alpha(b) * t),
                (int)(Color.red(a) * (1 - t) + Color.red(b) * t),
                (int)(Color.green(a) * (1 - t) + Color.green(b) * t),
                (int)(Color.blue(a) * (1 - t) + Color.blue(b) * t));
    }
    static int sub(Context c) {
        return night(c) ? 0xFF8E8E93 : 0xFF8A8A8E;                      // 次要
    }
    static int divider(Context c) {
        // 半透明分隔线：深底用半透白 / 浅底用半透黑
        return night(c) ? 0x1FFFFFFF : 0x0F000000;
    }
    static int track(Context c) {
        return night(c) ? 0xFF3A3A3C : 0xFFE9E9EE;        // 开关未选
    }
    static int softLine(Context c) {
        return night(c) ? 0x1FFFFFFF : 0xFFECECF2;        // 描边色
    }
    static int fillSoft(Context c) {
        return night(c) ? 0xFF2C2C2E : 0xFFF2F2F7;        // 输入/pill 柔填充
    }
    static int accent(Context c) {
        // 强调色，随深浅色切换
        return night(c) ? 0xFF7D8BFF : 0xFF4C5CFF;
    }

    /**
     * Keeps only the night bits of uiMode, so "night no" and "undefined" both return false and get
     * the light palette.
     */
    static boolean night(Context c) {
        return (c.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * The radius is given in dp and converted here; every call builds a new drawable, so callers
     * can change it without affecting other views.
     */
    static GradientDrawable round(Context c, int color, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    /**
     * The stroke width w is also in dp and is rounded through dp().
     */
    static GradientDrawable roundStroke(Context c, int fill, float radiusDp, int stroke, float w) {
        GradientDrawable d = round(c, fill, radiusDp);
        d.setStroke(dp(c, w), stroke);
        return d;
    }

    /**
     * Adding 0.5 before the int cast rounds positive values to the nearest pixel; for example,
     * 1.8dp at density 2.75 is 4.95, plus 0.5 is 5.45, which gives 5 px.
     */
    static int dp(Context c, float v) {
        return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * setTextSize with a single argument treats sp as scaled pixels.
     */
    static TextView label(Context c, String t, float sp, int color) {
        TextView tv = new TextView(c);
        tv.setText(t);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        return tv;
    }

    /**
     * Colors and background are read once here, so the field keeps the palette that was active
     * when it was created.
     */
    static EditText input(Context c, String hint) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setHintTextColor(sub(c));
        e.setTextColor(text(c));
        e.setTextSize(15f);
        e.setSingleLine(true);
        e.setBackground(round(c, fillSoft(c), 14));
        e.setPadding(dp(c, 14), dp(c, 8), dp(c, 14), dp(c, 8));
        e.setInputType(InputType.TYPE_CLASS_TEXT);
        return e;
    }

    static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    /**
     * Works only if the view already has MarginLayoutParams; called before setLayoutParams (for
     * example with lp(...)), or with plain LayoutParams, it does nothing.
     */
    static void setMargins(View v, int l, int t, int r, int b) {
        android.view.ViewGroup.LayoutParams p = v.getLayoutParams();
        if (p instanceof android.view.ViewGroup.MarginLayoutParams)
            ((android.view.ViewGroup.MarginLayoutParams) p).setMargins(l, t, r, b);
    }

    // ---- 控件 ----

    static class CloseButton extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Runnable onClick;

        /**
         * Round caps give the two strokes of the cross soft ends.
         */
        CloseButton(Context c) {
            super(c);
            setClickable(true);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(c, 1.8f));
            p.setStrokeCap(Paint.Cap.ROUND);
        }

        void setOnTap(Runnable r) {
            this.onClick = r;
        }

        @Override
        protected void onMeasure(int w, int h) {
            // Always 34dp square, whatever the parent asks for.
            setMeasuredDimension(dp(getContext(), 34), dp(getContext(), 34));
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Fires on any finger-up, even one outside the view; returning true for every event
            // keeps the rest of the gesture coming here.
            if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                if (onClick != null) onClick.run();
                performClick();
            }
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Context c = getContext();
            p.setColor(sub(c));
            // Draws an X from two diagonals through the center, each reaching s = 5.5dp out along
            // both axes.
            float s = dp(c, 5.5f), cx = getWidth() / 2f, cy = getHeight() / 2f;
            canvas.drawLine(cx - s, cy - s, cx + s, cy + s, p);
            canvas.drawLine(cx - s, cy + s, cx + s, cy - s, p);
        }
    }

    // 三态：实心填充 / 卡片底 + 描边 / 柔填充，点按微缩
    static class PillButton extends View {
        /**
         * p fills the shape and tp draws the centered label.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * When filled is true it wins over outlined in onDraw.
         */
        private final boolean filled;
        private String text;
        private boolean outlined;     // 描边样式：卡片色底 + 浅边
        private Runnable onClick;
        /**
         * 0 means at rest and 1 means fully pressed; onDraw uses it both to shrink the shape and
         * to darken the fill.
         */
        private float press;          // 0→1 点按微缩插值

        PillButton(Context c, String t, boolean filled) {
            super(c);
            text = t;
            this.filled = filled;
            setClickable(true);
            tp.setTextAlign(Paint.Align.CENTER);
            tp.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            tp.setTextSize(dp(c, 16f));
        }

        void setLabel(String t) {
            text = t;
            invalidate();
        }

        void setOnTap(Runnable r) {
            this.onClick = r;
        }

        void setOutlined(boolean o) {
            this.outlined = o;
            invalidate();
        }

        @Override
        protected void onMeasure(int w, int h) {
            // Width is the exact spec size for match_parent or fixed widths and 200dp otherwise;
            // height is always 52dp.
            setMeasuredDimension(MeasureSpec.getMode(w) == MeasureSpec.EXACTLY
                    ? MeasureSpec.getSize(w) : dp(getContext(), 200), dp(getContext(), 52));
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Down animates toward pressed, while up and cancel both animate back; only up runs
            // onClick.
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) animatePress(1f);
            else if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                animatePress(0f);
                if (onClick != null) onClick.run();
                performClick();
            } else if (e.getActionMasked() == MotionEvent.ACTION_CANCEL) animatePress(0f);
            return true;
        }

        private void animatePress(float to) {
            // Starts from the current press value, so a release during the press animation
            // continues from where the shape is; pressing takes 90ms and releasing 180ms.
            ValueAnimator a = ValueAnimator.ofFloat(press, to);
            a.setDuration(to > 0 ? 90 : 180);
            a.setInterpolator(new android.view.animation.DecelerateInterpolator());
            a.addUpdateListener(an -> {
                press = (float) an.getAnimatedValue();
                invalidate();
            });
            a.start();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Context c = getContext();
            float w = getWidth(), h = getHeight();
            // At full press with density 2, dp(1.5) = 3.5 rounds to 3, so the rectangle is inset 3
            // px on each side.
            float sink = dp(c, 1.5f) * press;   // 点按时向内收缩的像素
            RectF r = new RectF(sink, sink, w - sink, h - sink);
            float rad = dp(c, 18f);
            int accent = accent(c);
            if (filled) {
                // Darkens the accent by up to 12% toward black at full press.
                p.setColor(mix(accent, Color.BLACK, press * 0.12f));
                canvas.drawRoundRect(r, rad, rad, p);
                tp.setColor(night(c) ? 0xFF0B0B14 : 0xFFFFFFFF);
            } else if (outlined) {
                p.setColor(mix(card(c), Color.BLACK, press * 0.02f));
                canvas.drawRoundRect(r, rad, rad, p);
                // The outline pass reuses p, so the style is set back to FILL afterwards for the
                // next frame's fills.
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(dp(c, 1f));
                p.setColor(softLine(c));
                canvas.drawRoundRect(r, rad, rad, p);
                p.setStyle(Paint.Style.FILL);
                tp.setColor(accent);
            } else {
                p.setColor(fillSoft(c));
                canvas.drawRoundRect(r, rad, rad, p);
                tp.setColor(accent);
            }
            // Centers the text vertically, since ascent is negative; with ascent -15 and descent 4
            // the baseline is h/2 + 5.5.
            float ty = h / 2f - (tp.descent() + tp.ascent()) / 2f;
            canvas.drawText(text, w / 2f, ty, tp);
        }
    }

    // 时段选择的"时间芯片"：显示时间文本，点按触发回调
    static class TimeChip extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Shown until setTime supplies a value.
         */
        private String text = "00:00";
        private Runnable onClick;

        TimeChip(Context c) {
            super(c);
            setClickable(true);
            tp.setTextAlign(Paint.Align.CENTER);
            tp.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            tp.setTextSize(dp(c, 19f));
        }

        void setTime(String t) {
            this.text = t;
            invalidate();
        }

        void setOnTap(Runnable r) {
            this.onClick = r;
        }

        @Override
        protected void onMeasure(int w, int h) {
            // Fixed 112 by 48dp, whatever the parent asks for.
            setMeasuredDimension(dp(getContext(), 112), dp(getContext(), 48));
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Fires on any finger-up, like CloseButton; the view has no pressed state.
            if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                if (onClick != null) onClick.run();
                performClick();
            }
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Context c = getContext();
            float w = getWidth(), h = getHeight();
            p.setColor(fillSoft(c));
            canvas.drawRoundRect(new RectF(0, 0, w, h), dp(c, 14), dp(c, 14), p);
            tp.setColor(text(c));
            // Uses the same baseline centering as PillButton.
            canvas.drawText(text, w / 2f, h / 2f - (tp.descent() + tp.ascent()) / 2f, tp);
        }
    }

    static class Switch extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean checked;
        /**
         * Knob position and track blend, 0 off and 1 on; the overshoot animation can push it
         * slightly past either end.
         */
        private float anim;
        private Runnable listener;

        Switch(Context c) {
            super(c);
            setClickable(true);
            p.setStyle(Paint.Style.FILL);
        }

        /**
         * Jumps straight to the end state without animating and without calling the listener, so
         * programmatic changes do not trigger onChange.
         */
        void setChecked(boolean v) {
            this.checked = v;
            this.anim = v ? 1f : 0f;
            invalidate();
        }

        boolean isChecked() {
            return checked;
        }

        void setOnChange(Runnable r) {
            this.listener = r;
        }

        @Override
        protected void onMeasure(int w, int h) {
            setMeasuredDimension(dp(getContext(), 54), dp(getContext(), 32));
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                // Flips the state before the listener runs, so isChecked() already returns the new
                // value inside it.
                checked = !checked;
                ValueAnimator va = ValueAnimator.ofFloat(anim, checked ? 1f : 0f);
                va.setDuration(260);
                // With overshoot, anim goes a little beyond its target; mix clamps the track
                // color, but kx is not clamped, so the knob briefly passes its rest position.
                va.setInterpolator(new OvershootInterpolator(1.6f));
                va.addUpdateListener(a -> {
                    anim = (float) a.getAnimatedValue();
                    invalidate();
                });
                va.start();
                if (listener != null) listener.run();
                performClick();
            }
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Context c = getContext();
            float h = getHeight(), w = getWidth();
            // 轨道：未选色与强调色按动画进度混合
            p.setColor(mix(track(c), accent(c), anim));
            canvas.drawRoundRect(new RectF(0, 0, w, h), h / 2, h / 2, p);
            // 旋钮：浅描边 + 白色圆
            float pad = dp(c, 3), knob = h - pad * 2;
            // At density 1 with 54x32dp: pad is 3, knob is 26, and travel is 54-6-26 = 22, so kx
            // runs from 16 when off to 38 when on.
            float kx = pad + knob / 2 + (w - pad * 2 - knob) * anim;
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(c, 1f));
            // A faint dark ring is drawn first, then the white fill 0.5dp smaller inside it, so
            // the knob still shows on a light track.
            p.setColor(0x14000000);
            canvas.drawCircle(kx, h / 2, knob / 2, p);
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.WHITE);
            canvas.drawCircle(kx, h / 2, knob / 2 - dp(c, 0.5f), p);
        }
    }

    // 24h 时间轴：时段分段 + 渐变高光 + 0/6/12/18/24 刻度 + 当前时刻指示线
    static class Timeline extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Each entry holds {start, end} in minutes since midnight, where 1440 is the end of the
         * day.
         */
        private List<int[]> wins = new ArrayList<>();

        Timeline(Context c) {
            super(c);
            tp.setTextAlign(Paint.Align.CENTER);
            tp.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            tp.setTextSize(dp(c, 10f));
        }

        void setWindows(List<int[]> w) {
            // The list is kept by reference and read on each redraw.
            this.wins = w;
            invalidate();
        }

        @Override
        protected void onMeasure(int ws, int hs) {
            // Takes the spec size as width in every measure mode, with a fixed height of 42dp.
            setMeasuredDimension(MeasureSpec.getSize(ws), dp(getContext(), 42));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Context c = getContext();
            float w = getWidth(), barH = dp(c, 12f), top = dp(c, 2f);
            // 底轨 + 时段分段（渐变填充）+ 当前时刻指示线
            float r = (barH / 2f);
            p.setColor(track(c));
            canvas.drawRoundRect(new RectF(0, top, w, top + barH), r, r, p);
            int accent = accent(c);
            // 裁切到底轨圆角内，免得分段打穿轨道外形
            canvas.save();
            android.graphics.Path tlClip = new android.graphics.Path();
            tlClip.addRoundRect(new RectF(0, top, w, top + barH), r, r, android.graphics.Path.Direction.CW);
            canvas.clipPath(tlClip);
            // The shader overrides the color that drawSeg sets, so the gradient runs across the
            // whole bar width by absolute x, not per segment.
            p.setShader(new android.graphics.LinearGradient(0, 0, w, 0,
                    new int[]{ accent,
                            mix(accent, Color.WHITE, 0.22f), accent },
                    new float[]{ 0f, 0.5f, 1f },
                    android.graphics.Shader.TileMode.CLAMP));
            // Equal start and end counts as empty; start after end wraps past midnight, so
            // 22:00-07:00 (1320..420) becomes 1320..1440 plus 0..420.
            for (int[] wn : wins) {
                int s = wn[0], e = wn[1];
                if (s == e) continue;
                if (s < e) drawSeg(canvas, w, top, barH, s, e, accent);
                else { drawSeg(canvas, w, top, barH, s, 1440, accent);
                    drawSeg(canvas, w, top, barH, 0, e, accent); }
            }
            // The shader is cleared so the dividers and later lines use plain colors.
            p.setShader(null);
            // 每 6 小时一条竖分隔线
            for (int i = 1; i < 4; i++) {
                // For i = 1..3 this puts dividers at a quarter, half and three quarters of the
                // width, which is 6, 12 and 18 hours.
                float xd = w * i / 4f;
                p.setColor(0x14000000);
                canvas.drawRect(xd, top, xd + dp(c, 0.8f), top + barH, p);
            }
            canvas.restore();
            // 刻度
            tp.setColor(sub(c));
            String[] ts = {"0", "6", "12", "18", "24"};
            float by = top + barH + dp(c, 14f);
            for (int i = 0; i < ts.length; i++) {
                float tx = w * i / 4f, half = tp.measureText(ts[i]) / 2f;
                // Keeps each label fully inside the view, so "0" and "24" are not cut in half at
                // the edges.
                tx = Math.min(Math.max(tx, half), w - half);
                canvas.drawText(ts[i], tx, by, tp);
            }
            // 当前时刻：白色底线 + accent 细线
            java.util.Calendar now = java.util.Calendar.getInstance();
            // Local time read at each draw; the line moves only when something invalidates the
            // view. For example, 13:30 gives 810 minutes, so nx = w × 0.5625.
            int nm = now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE);
            float nx = w * nm / 1440f;
            float h = dp(c, 3f);
            // The marker reaches 3dp beyond the bar at both ends; top is only 2dp, so y1 sits 1dp
            // above the view's top edge.
            float y1 = top - h, y2 = top + barH + h;
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeWidth(dp(c, 4f));
            // A wider white line is drawn under the thinner accent line, giving the marker a white
            // edge.
            p.setColor(Color.WHITE);
            canvas.drawLine(nx, y1, nx, y2, p);
            p.setStrokeWidth(dp(c, 2.2f));
            p.setColor(accent);
            canvas.drawLine(nx, y1, nx, y2, p);
            // Puts cap and width back to their defaults, because p is reused for fills on the next
            // frame.
            p.setStrokeCap(Paint.Cap.BUTT);
            p.setStrokeWidth(0f);
        }

        private void drawSeg(Canvas c, float w, float top, float barH, int s, int e, int accent) {
            // 画出 s..e 分钟对应的一段
            p.setColor(accent);
            // Minutes map linearly to x: s/1440 of the width.
            c.drawRect(w * s / 1440f, top, w * e / 1440f, top + barH, p);
        }
    }

    /**
     * A vertical container drawn on the rounded card color.
     */
    static class Card extends LinearLayout {
        Card(Context c) {
            super(c);
            setOrientation(VERTICAL);
            setBackground(round(c, card(c), 26f));
            setElevation(dp(c, 1.4f));
            // Clips children to the outline given by the rounded background, so content cannot
            // draw past the 26dp corners.
            setClipToOutline(true);
        }
    }

}
