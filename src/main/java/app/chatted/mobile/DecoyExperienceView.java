/*
 * Draws a full-screen animated scene in code: a shifting gradient, five glowing blobs, a drifting
 * slanted grid, four rotating ellipses with riding dots, 72 falling particles, expanding rings and
 * a wavy line. All motion is computed from t, the seconds since startExperience, so each frame is
 * rebuilt from scratch rather than stepped forward. startExperience and stopExperience switch a
 * self-rescheduling loop: while running is true, each onDraw requests the next animation frame.
 * The layers share two Paint objects, so each drawing method sets the style, width and color it
 * needs before drawing.
 */
package app.chatted.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Code-drawn animated backdrop: gradient, aurora, grid, orbits, particles and a pulsing portal.
 */
public final class DecoyExperienceView extends View {

    private static final int PARTICLE_COUNT = 72;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Particle state in parallel arrays: px and py are start positions as fractions of width and
     * height, speed is downward drift in view heights per second, size is a radius in pixels, and
     * phase offsets each particle's sway and twinkle.
     */
    private final float[] px = new float[PARTICLE_COUNT];
    private final float[] py = new float[PARTICLE_COUNT];
    private final float[] speed = new float[PARTICLE_COUNT];
    private final float[] size = new float[PARTICLE_COUNT];
    private final float[] phase = new float[PARTICLE_COUNT];
    /**
     * A fixed seed gives every instance the same particle layout.
     */
    private final Random random = new Random(381138L);

    private long startedAt;
    private boolean running;

    public DecoyExperienceView(Context context) {
        this(context, null);
    }

    public DecoyExperienceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Software rendering makes the setShadowLayer glows on circles appear, because
        // hardware-accelerated canvases ignore shadow layers on shapes before Android 9.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            px[i] = random.nextFloat();
            py[i] = random.nextFloat();
            // Ranges: speed 0.018 to 0.073 heights per second, size 1.1 to 4.9 px, phase 0 to 2π
            // radians.
            speed[i] = 0.018f + random.nextFloat() * 0.055f;
            size[i] = 1.1f + random.nextFloat() * 3.8f;
            phase[i] = random.nextFloat() * 6.283185f;
        }
    }

    public void startExperience() {
        startedAt = System.currentTimeMillis();
        running = true;
        invalidate();
    }

    public void stopExperience() {
        // This only clears the flag, so the frame drawn by this invalidate does not schedule
        // another, and the loop ends.
        running = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float w = getWidth();
        final float h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        // Until startExperience runs, startedAt is 0 and t counts from the epoch, so a draw still
        // works but lands at an arbitrary point in the animation.
        final float t = (System.currentTimeMillis() - startedAt) / 1000f;
        // wave maps sin into 0..1 with a period of about 70 s (2π/0.09). At wave 1 the corners are
        // rgb(3,14,37) and rgb(37,3,32); at wave 0 they are rgb(3,6,19) and rgb(15,3,54).
        final float wave = (float) ((Math.sin(t * 0.09) + 1.0f) * 0.5f);
        final int c1 = Color.rgb(3, 6 + (int) (wave * 8f), 19 + (int) (wave * 18f));
        final int c2 = Color.rgb(15 + (int) (wave * 22f), 3, 32 + (int) ((1f - wave) * 22f));
        paint.setShader(new LinearGradient(0, 0, w, h, c1, c2, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        // Clearing the shader keeps the gradient from tinting the later layers that reuse paint.
        paint.setShader(null);

        // Layers are painted in call order, each over the previous one, so the portal ends up on
        // top.
        drawAurora(canvas, w, h, t);
        drawGrid(canvas, w, h, t);
        drawOrbits(canvas, w, h, t);
        drawParticles(canvas, w, h, t);
        drawPulsePortal(canvas, w, h, t);

        if (running) {
            postInvalidateOnAnimation();
        }
    }

    private void drawAurora(Canvas canvas, float w, float h, float t) {
        glow.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 5; i++) {
            // Blob centers sit at 12%, 34%, 56%, 78% and 100% of the width, and each sways by up
            // to 10% of the width and 9% of the height at its own rate.
            float cx = w * (0.12f + i * 0.22f) + (float) Math.sin(t * (0.10f + i * 0.013f) + i) * w * 0.10f;
            float cy = h * (0.16f + (i % 3) * 0.28f) + (float) Math.cos(t * 0.08f + i) * h * 0.09f;
            float radius = Math.max(w, h) * (0.22f + i * 0.018f);
            int color = i % 2 == 0 ? Color.rgb(0, 225, 255) : Color.rgb(255, 58, 205);
            glow.setColor(color);
            glow.setAlpha(18 + i * 3);
            // The drawn disc is only 0.28 of radius while the shadow blurs out to 0.55 of it, so
            // most of each blob is soft glow. Alpha runs from 18 to 30.
            glow.setShadowLayer(radius * 0.55f, 0, 0, color);
            canvas.drawCircle(cx, cy, radius * 0.28f, glow);
        }
        // Removes the shadow so it does not carry into later uses of the shared glow paint.
        glow.clearShadowLayer();
    }

    private void drawGrid(Canvas canvas, float w, float h, float t) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(Color.argb(24, 117, 229, 255));
        final float spacing = 64f;
        // Lines scroll 13 px per second and wrap every 64 px. Starting one spacing before the edge
        // keeps a line entering as another leaves. Each horizontal line drops 28 px across the
        // view and each vertical one leans 38 px, which slants the grid.
        final float offset = (t * 13f) % spacing;
        for (float y = -spacing + offset; y < h + spacing; y += spacing) {
            canvas.drawLine(0, y, w, y + 28f, paint);
        }
        for (float x = -spacing + offset * 0.6f; x < w + spacing; x += spacing) {
            canvas.drawLine(x, 0, x + 38f, h, paint);
        }
    }

    private void drawOrbits(Canvas canvas, float w, float h, float t) {
        final float cx = w * 0.5f;
        final float cy = h * 0.30f;
        paint.setStyle(Paint.Style.STROKE);
        for (int ring = 0; ring < 4; ring++) {
            // Each ring's semi-axes are 1.65·base by base, with base from 13% to 29.5% of the
            // shorter side. Alpha falls 42, 37, 32, 27 across the rings.
            float base = Math.min(w, h) * (0.13f + ring * 0.055f);
            paint.setStrokeWidth(ring == 0 ? 2.4f : 1.2f);
            paint.setColor(Color.argb(42 - ring * 5, ring % 2 == 0 ? 0 : 255, 220, 255));
            RectF oval = new RectF(cx - base * 1.65f, cy - base, cx + base * 1.65f, cy + base);
            // The rotation, 4.5 to 7.5 degrees per second with alternating direction, applies to
            // both the ellipse and its dot, so the dot rides the tilted ring. restore undoes the
            // rotation before the next ring.
            canvas.save();
            canvas.rotate((ring % 2 == 0 ? 1f : -1f) * (t * (4.5f + ring)), cx, cy);
            canvas.drawOval(oval, paint);
            float dotAngle = t * (0.62f + ring * 0.13f) + ring * 1.7f;
            float dx = cx + (float) Math.cos(dotAngle) * base * 1.65f;
            float dy = cy + (float) Math.sin(dotAngle) * base;
            glow.setStyle(Paint.Style.FILL);
            int dotColor = ring % 2 == 0 ? Color.rgb(0, 235, 255) : Color.rgb(255, 76, 205);
            glow.setColor(dotColor);
            glow.setShadowLayer(18f, 0, 0, dotColor);
            canvas.drawCircle(dx, dy, 4.5f + ring, glow);
            glow.clearShadowLayer();
            canvas.restore();
        }
    }

    private void drawParticles(Canvas canvas, float w, float h, float t) {
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            float x = px[i] + (float) Math.sin(t * 0.32f + phase[i]) * 0.035f;
            float y = py[i] + t * speed[i];
            // y wraps into -0.06..1.06, so particles leave below the screen and re-enter above it.
            // For example, py 0.5, speed 0.05 and t 20 give 1.5 % 1.12 = 0.38, minus 0.06 = 0.32.
            y = (y % 1.12f) - 0.06f;
            double twinkle = 0.5 + 0.5 * Math.sin(t * 0.7f + phase[i]);
            // Alpha pulses between 45 and 120, and i % 3 picks one of three tints: pink, cyan or
            // light blue.
            int alpha = 45 + (int) (twinkle * 75.0);
            paint.setColor(Color.argb(alpha, i % 3 == 0 ? 255 : 80, i % 3 == 1 ? 238 : 170, 255));
            // Position scales with the view, but the radius stays in fixed pixels.
            canvas.drawCircle(x * w, y * h, size[i], paint);
        }
    }

    private void drawPulsePortal(Canvas canvas, float w, float h, float t) {
        float cx = w * 0.5f;
        // Same center as drawOrbits, so the rings pulse inside the ellipses.
        float cy = h * 0.30f;
        float radius = Math.min(w, h) * 0.085f;
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < 5; i++) {
            // Offsetting each ring by 0.2 keeps the five rings evenly spaced. Each grows from
            // radius to 3.4·radius over about 4.5 s while its alpha drops from 95 to 0 and its
            // stroke thins from 2.2 to 1.2.
            float expansion = ((t * 0.22f + i * 0.20f) % 1f);
            paint.setStrokeWidth(2.2f - expansion);
            paint.setColor(Color.argb((int) ((1f - expansion) * 95f), 77, 235, 255));
            canvas.drawCircle(cx, cy, radius + expansion * radius * 2.4f, paint);
        }

        // One Path is reused each frame. Its 25 points at 78% of the height form a sine line whose
        // amplitude swells and shrinks between 4 and 14 px.
        path.reset();
        float baseline = h * 0.78f;
        path.moveTo(0, baseline);
        for (int i = 0; i <= 24; i++) {
            float x = w * i / 24f;
            float offset = (float) Math.sin(i * 0.72f + t * 2.1f) * (9f + (float) Math.sin(t * 0.4f) * 5f);
            path.lineTo(x, baseline + offset);
        }
        paint.setStrokeWidth(2.4f);
        paint.setColor(Color.argb(80, 0, 235, 255));
        canvas.drawPath(path, paint);
    }
}
