// Stand-in for the Leonids particle system library (com.plattysoft.leonids.ParticleSystem): only the
// members the app calls. Particles of one drawable are emitted from a view, move, scale, rotate and
// fade on an overlay above the activity's content, and the overlay is removed when they are done.
package com.plattysoft.leonids;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ParticleSystem {

    private static final long FRAME_MILLIS = 16;

    private static class Particle {
        long start;
        float x, y, vx, vy, scale, rotationSpeed;
    }

    private final ViewGroup parent;
    private final Drawable drawable;
    private final int maxParticles;
    private final long timeToLive;
    private final float density;
    private final Random random = new Random();
    private final List<Particle> particles = new ArrayList<>();

    private float minScale = 1f, maxScale = 1f;
    private float minSpeed, maxSpeed;
    private int minAngle = 0, maxAngle = 360;
    private float acceleration;
    private int accelerationAngle;
    private float minRotationSpeed, maxRotationSpeed;
    private long fadeOutMillis;
    private Interpolator fadeOutInterpolator = new LinearInterpolator();

    private View emitter;
    private float particlesPerMillisecond;
    private long emittingTime;
    private int emitted;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            step(SystemClock.uptimeMillis() - startTime);
        }
    };
    private long startTime;
    private long duration;
    private View field;

    public ParticleSystem(Activity activity, int maxParticles, int drawableRedId, long timeToLive) {
        this.parent = activity.findViewById(android.R.id.content);
        this.drawable = activity.getResources().getDrawable(drawableRedId, activity.getTheme()).mutate();
        this.maxParticles = maxParticles;
        this.timeToLive = timeToLive;
        this.density = activity.getResources().getDisplayMetrics().density;
    }

    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        this.minScale = minScale;
        this.maxScale = maxScale;
        return this;
    }

    /** Speeds are in dp per millisecond, in any direction. */
    public ParticleSystem setSpeedRange(float speedMin, float speedMax) {
        return setSpeedModuleAndAngleRange(speedMin, speedMax, 0, 360);
    }

    /** Angles are in degrees, 0 pointing right and 90 down. */
    public ParticleSystem setSpeedModuleAndAngleRange(float speedMin, float speedMax, int minAngle, int maxAngle) {
        this.minSpeed = speedMin;
        this.maxSpeed = speedMax;
        // Angles are kept as given, so minAngle 270 with maxAngle 90 draws from 90 to 270, the
        // left half; Leonids adds 360 to maxAngle until it passes minAngle, which gives 270 to
        // 450, the right half.
        this.minAngle = minAngle;
        this.maxAngle = maxAngle;
        return this;
    }

    /** Acceleration in dp per square millisecond along the given angle. */
    public ParticleSystem setAcceleration(float acceleration, int angle) {
        this.acceleration = acceleration;
        this.accelerationAngle = angle;
        return this;
    }

    /** Degrees per second. */
    public ParticleSystem setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
        this.minRotationSpeed = minRotationSpeed;
        this.maxRotationSpeed = maxRotationSpeed;
        return this;
    }

    /** Particles fade out over the last milliseconds of their life. */
    public ParticleSystem setFadeOut(long millisecondsBeforeEnd, Interpolator interpolator) {
        this.fadeOutMillis = millisecondsBeforeEnd;
        this.fadeOutInterpolator = interpolator;
        return this;
    }

    /** Emits particlesPerSecond from the view for emittingTime milliseconds, starting now. */
    public void emit(View emitter, int particlesPerSecond, int emittingTime) {
        this.particlesPerMillisecond = particlesPerSecond / 1000f;
        this.emittingTime = emittingTime;
        start(emitter, emittingTime + timeToLive);
    }

    /** Emits numParticles from the view at once. */
    public void oneShot(View emitter, int numParticles) {
        start(emitter, timeToLive);
        for (int i = 0; i < numParticles && particles.size() < maxParticles; i++) {
            spawn(0);
        }
    }

    /** Stops emitting and removes every particle. */
    public void cancel() {
        handler.removeCallbacks(frame);
        particles.clear();
        if (field != null && field.getParent() != null) {
            ((ViewGroup) field.getParent()).removeView(field);
        }
        field = null;
    }

    private void start(View emitter, long duration) {
        cancel();
        this.emitter = emitter;
        this.emitted = 0;
        field = new ParticleField(parent.getContext());
        parent.addView(field, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.startTime = SystemClock.uptimeMillis();
        this.duration = duration;
        handler.postDelayed(frame, FRAME_MILLIS);
    }

    private void step(long now) {
        if (now >= duration) {
            cancel();
            return;
        }
        if (particlesPerMillisecond > 0) {
            long emitUntil = Math.min(now, emittingTime);
            while (emitted < emitUntil * particlesPerMillisecond && particles.size() < maxParticles) {
                spawn(now);
            }
        }
        Iterator<Particle> it = particles.iterator();
        while (it.hasNext()) {
            if (now - it.next().start >= timeToLive) {
                it.remove();
            }
        }
        if (field != null) {
            field.invalidate();
        }
        handler.postDelayed(frame, FRAME_MILLIS);
    }

    private void spawn(long now) {
        Particle p = new Particle();
        p.start = now;
        int[] from = new int[2];
        int[] origin = new int[2];
        emitter.getLocationInWindow(from);
        parent.getLocationInWindow(origin);
        p.x = from[0] - origin[0] + random.nextFloat() * emitter.getWidth();
        p.y = from[1] - origin[1] + random.nextFloat() * emitter.getHeight();
        float speed = between(minSpeed, maxSpeed) * density;
        double angle = Math.toRadians(between(minAngle, maxAngle));
        p.vx = (float) (speed * Math.cos(angle));
        p.vy = (float) (speed * Math.sin(angle));
        p.scale = between(minScale, maxScale);
        p.rotationSpeed = between(minRotationSpeed, maxRotationSpeed);
        particles.add(p);
        emitted++;
    }

    private float between(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }

    private void drawParticles(Canvas canvas, long now) {
        double accelerationRadians = Math.toRadians(accelerationAngle);
        float ax = (float) (acceleration * density * Math.cos(accelerationRadians));
        float ay = (float) (acceleration * density * Math.sin(accelerationRadians));
        int halfWidth = drawable.getIntrinsicWidth() / 2;
        int halfHeight = drawable.getIntrinsicHeight() / 2;
        drawable.setBounds(-halfWidth, -halfHeight, halfWidth, halfHeight);
        for (Particle p : particles) {
            float t = now - p.start;
            float alpha = 1f;
            if (fadeOutMillis > 0 && t > timeToLive - fadeOutMillis) {
                alpha = 1f - fadeOutInterpolator.getInterpolation((t - (timeToLive - fadeOutMillis)) / fadeOutMillis);
            }
            canvas.save();
            canvas.translate(p.x + p.vx * t + ax * t * t / 2, p.y + p.vy * t + ay * t * t / 2);
            canvas.rotate(p.rotationSpeed * t / 1000f);
            canvas.scale(p.scale, p.scale);
            drawable.setAlpha(Math.max(0, Math.min(255, (int) (alpha * 255))));
            drawable.draw(canvas);
            canvas.restore();
        }
    }

    private class ParticleField extends View {
        ParticleField(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            drawParticles(canvas, SystemClock.uptimeMillis() - startTime);
        }
    }
}
