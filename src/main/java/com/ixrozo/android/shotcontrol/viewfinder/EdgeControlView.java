/*
 * An abstract edge control for the viewfinder that draws a marker label and animates its paints
 * and position on a background thread, while a second thread forwards exposure-step requests to a
 * camera controller. The constructor builds the paints, starts the controller thread, then starts
 * the animation thread. The animation loop eases paint alphas and moves markerLabelRect toward
 * interActionY when the finger is up, or toward column2Rect when it is down. It posts a redraw
 * every 8 ms while anything changes and otherwise waits until notified. Subclasses supply the
 * micro-mode flag, the label text and the step-to-Y mapping that drawMarker uses, and
 * onDetachedFromWindow stops both loops.
 */
package com.ixrozo.android.shotcontrol.viewfinder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.ixrozo.android.shotcontrol.CameraSettingsListener;
import com.ixrozo.android.shotcontrol.R;

public abstract class EdgeControlView extends View implements CameraSettingsListener {
    public EdgeControlView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Clears the will-not-draw flag so the framework runs the drawing pass for this view.
        setWillNotDraw(false);

        orangeLine = new Paint();
        orangeLine.setColor(getResources().getColor(R.color.icsOrange));
        orangeLine.setStyle(Paint.Style.FILL_AND_STROKE);
        // 64 is the resting alpha: the finger-up fade only lowers alpha while it is above 64, so
        // from 255 it takes 24 steps of 8 and stops at 63.
        orangeLine.setAlpha(64);
        orangeLine.setStrokeWidth(1.0f);

        whiteFill = new Paint();
        whiteFill.setColor(Color.WHITE);
        whiteFill.setStyle(Paint.Style.FILL_AND_STROKE);
        whiteFill.setStrokeWidth(1.0f);

        microWhiteFill = new Paint();
        microWhiteFill.setColor(Color.WHITE);
        microWhiteFill.setStyle(Paint.Style.FILL_AND_STROKE);
        microWhiteFill.setStrokeWidth(1.0f);

        blackFill = new Paint();
        blackFill.setColor(Color.BLACK);
        blackFill.setStyle(Paint.Style.FILL_AND_STROKE);
        // Starts at 128 and fades in steps of 8 down to 32 while the finger is up, which takes 12
        // passes.
        blackFill.setAlpha(128);
        blackFill.setStrokeWidth(2.0f);

        markerPaint = new Paint();
        markerPaint.setColor(getResources().getColor(R.color.icsBlue));
        markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        markerPaint.setAlpha(196);
        markerPaint.setStrokeWidth(2.0f);

        microMarkerPaint = new Paint();
        microMarkerPaint.setColor(getResources().getColor(R.color.icsBlue));
        // Outline only; microMarkerFillPaint is the filled counterpart.
        microMarkerPaint.setStyle(Paint.Style.STROKE);
        microMarkerPaint.setStrokeWidth(2.0f);

        microMarkerFillPaint = new Paint();
        microMarkerFillPaint.setColor(getResources().getColor(R.color.icsBlue));
        microMarkerFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        microMarkerFillPaint.setAlpha(196);
        microMarkerFillPaint.setStrokeWidth(2.0f);

        microOrangeLine = new Paint();
        microOrangeLine.setColor(getResources().getColor(R.color.icsOrange));
        microOrangeLine.setStyle(Paint.Style.FILL_AND_STROKE);
        microOrangeLine.setStrokeWidth(1.0f);

        // The running flag must be set before loadAnimationThread, because the animation loop runs
        // only while controller.running is true and would otherwise exit at once.
        controller.setRunning(true);
        controller.start();


        loadAnimationThread();
    }

    Paint  orangeLine         = null;
    Paint  microOrangeLine    = null;
    Paint  whiteFill          = null;
    Paint  markerPaint        = null;
    Paint  microMarkerPaint   = null;
    Paint  microMarkerFillPaint = null;
    Paint  microWhiteFill     = null;
    Paint  blackFill          = null;
    Rect   column1Rect        = new Rect(0, 0, 0, 0);
    Rect   column2Rect        = new Rect(0, 0, 0, 0);
    Rect   evNotchRect        = new Rect(0, 0, 0, 0);
    Rect   evSubNotchRect     = new Rect(0, 0, 0, 0);
    /**
     * Marker label box; the animation thread moves it, and drawMarker reads it on the UI thread.
     */
    RectF  markerLabelRect    = new RectF(0, 0, 0, 0);
    Thread animationThread    = null;

    float percent          = 0.0f;
    /**
     * Y the label follows while the finger is up, and the start height of the wedge lines while it
     * is down.
     */
    float interActionY     = 0.0f;

    static final int ZERO = 0;
    public void loadAnimationThread() {
        animationThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // The loop ends with the controller thread, when the view leaves its window.
                while (controller.running) {
                    long time = System.currentTimeMillis();
                    boolean didWork = false;
                    if (!isFingerDown) {
                        if (orangeLine.getAlpha() > 64) {
                            orangeLine.setAlpha(orangeLine.getAlpha() - 8);
                            didWork = true;
                        }

                        if (blackFill.getAlpha() > 32) {
                            blackFill.setAlpha(blackFill.getAlpha() - 8);
                            didWork = true;
                        }

                        // Decays by 0.985 per pass, so from 255 the value falls below 10 after
                        // about 215 passes and takes all four micro paints with it.
                        if (microOrangeLine.getAlpha() > microAlphaTarget) {
                            microAlphaValue *= 0.985f;
                            // Snapping to zero when the target is below 10 saves about 198 more
                            // passes of decay before rounding alone would reach 0.
                            if (microAlphaTarget < 10) if (microAlphaValue < 10) microAlphaValue = ZERO;
                            int value = Math.round(microAlphaValue);
                            microOrangeLine.setAlpha(value);
                            microWhiteFill.setAlpha(value);
                            microMarkerPaint.setAlpha(value);
                            microMarkerFillPaint.setAlpha(value);
                            didWork = true;
                        }


                        // Closes 10% of the gap to the right edge each pass, e.g. a gap of 100
                        // becomes 90, then 81.
                        if (markerLabelRect.right < getWidth()) {
                            markerLabelRect.offset((getWidth() - markerLabelRect.right) * 0.1f, 0);
                            didWork = true;
                        }

                        // Moves 20% of the vertical gap each pass, e.g. a gap of 50 moves 10, then
                        // 8, then 6.4. Once the gap is under 10 the step would be under 2 px, so
                        // the label snaps onto the target, which ends the chase of ever-smaller
                        // steps and lets the loop go idle.
                        if (markerLabelRect.centerY() < interActionY) {
                            float diff = (interActionY - markerLabelRect.centerY()) * 0.20f;
                            if (Math.abs(diff) < 2.0f)
                                markerLabelRect.offsetTo(markerLabelRect.left, interActionY - markerLabelRect.height() / 2.0f);
                            else
                                markerLabelRect.offset(0, diff);
                            didWork = true;
                        }

                        // Mirror of the case above for a label below the target.
                        if (markerLabelRect.centerY() > interActionY) {
                            float diff = (markerLabelRect.centerY() - interActionY) * 0.20f;
                            if (Math.abs(diff) < 2.0f)
                                markerLabelRect.offsetTo(markerLabelRect.left, interActionY - markerLabelRect.height() / 2.0f);
                            else
                                markerLabelRect.offset(0, -diff);
                            didWork = true;
                        }
                    } else {
                        // With the finger down, the label docks at column2Rect's left edge and
                        // vertical centre, using the same 20% step and 2 px snap.
                        if (markerLabelRect.left > column2Rect.left) {
                            float diff = (markerLabelRect.left - column2Rect.left) * 0.20f;
                            if (Math.abs(diff) < 2.0f)
                                markerLabelRect.offsetTo(column2Rect.left, markerLabelRect.top);
                            else
                                markerLabelRect.offset(-diff, 0);
                            didWork = true;
                        }

                        if (markerLabelRect.left < column2Rect.left) {
                            float diff = (column2Rect.left - markerLabelRect.left) * 0.20f;

                            if (Math.abs(diff) < 2.0f)
                                markerLabelRect.offsetTo(column2Rect.left, markerLabelRect.top);
                            else
                                markerLabelRect.offset(diff, 0);
                            didWork = true;
                        }


                        if (markerLabelRect.centerY() < column2Rect.centerY()) {
                            float diff = (column2Rect.centerY() - markerLabelRect.centerY()) * 0.20f;
                            if (Math.abs(diff) < 2.0f)
                                markerLabelRect.offsetTo(markerLabelRect.left, column2Rect.centerY() - markerLabelRect.height() / 2.0f);
                            else
                                markerLabelRect.offset(0, diff);
                            didWork = true;
                        }

                        if (markerLabelRect.centerY() > column2Rect.centerY()) {
                            float diff = (markerLabelRect.centerY() - column2Rect.centerY()) * 0.20f;
                            if (Math.abs(diff) < 2.0f)
                                markerLabelRect.offsetTo(markerLabelRect.left, column2Rect.centerY() - markerLabelRect.height() / 2.0f);
                            else
                                markerLabelRect.offset(0, -diff);
                            didWork = true;
                        }

                        // Holds the micro paints fully opaque while the finger is down and resets
                        // the float to 255, so the next finger-up fade starts from full.
                        microAlphaValue = 255;
                        microOrangeLine.setAlpha(255);
                        microWhiteFill.setAlpha(255);
                        microMarkerPaint.setAlpha(255);
                        microMarkerFillPaint.setAlpha(255);
                    }

                    if (didWork) {
                        try {
                            long timeD = System.currentTimeMillis() - time;
                            // postInvalidate schedules the redraw on the UI thread from this
                            // background thread. The 8 ms sleep limits the loop to about 125
                            // passes a second.
                            postInvalidate();
                            Thread.sleep(8);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Idle until another thread notifies the animation thread
                        synchronized (animationThread) {
                            try {
                                // Checking the flag while holding the lock means a stop signal
                                // sent before this point skips the wait instead of blocking
                                // forever.
                                if (controller.running)
                                    animationThread.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        );
        animationThread.start();
    }

    /**
     * With the finger down, two lines run from column1Rect's left and right edges at interActionY
     * to the column centre at the current step's Y. The label is then drawn at its animated box in
     * micro mode. Otherwise the box spans to the right edge, centred on interActionY: a height of
     * 40 at Y 300 gives 280..320, with text inset 10 and its baseline at 320.
     */
    public void drawMarker(Canvas canvas) {
        if (isFingerDown) {
            canvas.drawLine(column1Rect.left, interActionY, column1Rect.exactCenterX(), getYforStep(evStep), markerPaint);
            canvas.drawLine(column1Rect.right, interActionY, column1Rect.exactCenterX(), getYforStep(evStep), markerPaint);
        }

        if (isMicroMode()) {
            canvas.drawRect(markerLabelRect.left, markerLabelRect.top, markerLabelRect.right, markerLabelRect.bottom, markerPaint);
            canvas.drawText(getMarkerText(),
                    markerLabelRect.left,
                    markerLabelRect.bottom,
                    whiteFill);
        } else {
            canvas.drawRect(markerLabelRect.left, interActionY - markerLabelRect.height() / 2.0f, getWidth(), interActionY + markerLabelRect.height() / 2.0f, markerPaint);
            canvas.drawText(getMarkerText(),
                    markerLabelRect.left + markerLabelRect.height() * 0.25f,
                    interActionY + markerLabelRect.height() / 2.0f,
                    whiteFill);

        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends the controller and animation threads, which would otherwise hold this view.
        controller.setRunning(false);
        // notify needs the monitor held, so each wake-up is sent inside a block on the same object
        // the thread waits on.
        synchronized (controller) {
            controller.notify();
        }
        synchronized (animationThread) {
            animationThread.notify();
        }
    }

    public abstract boolean isMicroMode();

    public abstract String getMarkerText();

    /**
     * A float copy of the micro alpha, so the 0.985 decay can build up below one unit per pass.
     * Rounding each pass would stall, since round(10 × 0.985) is still 10.
     */
    float microAlphaValue = -1.0f;

    /**
     * Alpha at which the micro fade stops; values below 10 enable the snap to zero.
     */
    int microAlphaTarget = ZERO;

    @Override
    public void onCameraParametersUpdated(CameraController camera) {

    }

    /**
     * Sends the latest requested exposure step to the camera on its own thread. Requests that
     * arrive while a step is being sent are merged, so only the newest target goes out.
     */
    public class CameraControllerThread extends Thread {
        /**
         * Volatile so both thread loops see the flag cleared by onDetachedFromWindow.
         */
        volatile boolean running = false;

        void setRunning(boolean enabled) {
            this.running = enabled;
        }

        int exposureStepTarget = 0;
        int exposureStep = 0;
        int sleepTime = 20;

        /**
         * Overwrites any target not yet sent and wakes the thread. Calls made in quick succession
         * leave only the last step to be applied.
         */
        public void setExposureStep(int exposureStep) {
            synchronized (this) {
                this.exposureStepTarget = exposureStep;
                notify();
            }
        }

        @Override
        public void run() {
            Log.d("ManualCamera", "Drawing thread started for viewfinder");
            while (running) {
                if (exposureStep != exposureStepTarget) {
                    // The target is read once so the step sent and the step recorded match even if
                    // the target changes during the camera call. The call runs outside the lock,
                    // so setExposureStep callers are not blocked by it.
                    int step = exposureStepTarget;
                    camera.setExposureStep(step);
                    synchronized (this) {
                        exposureStep = step;
                        try {
                            // A step requested while this one was sent is sent on the next pass.
                            if (exposureStep == exposureStepTarget && running)
                                wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Rechecking under the lock catches a target set between the unsynchronized
                    // compare and taking the lock.
                    synchronized (this) {
                        try {
                            if (exposureStep == exposureStepTarget && running)
                                wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }


    }

    @Override
    public void onCameraSettingsApplied(CameraController camera) {

    }


    int secondaryNotchMarginX = 0;
    int primaryNotchMarginX = 0;


    /**
     * Field initializers run before the constructor body, so the controller exists when the
     * constructor starts it.
     */
    CameraControllerThread controller = new CameraControllerThread();
    CameraController camera = null;
    /**
     * Chooses the animation branch: follow interActionY, or dock at column2Rect and draw the wedge
     * lines.
     */
    boolean isFingerDown = false;
    int evStep = 0;
    float evHeight = 0;

    /**
     * Maps an exposure step to a Y coordinate in this view; drawMarker uses it as the apex of the
     * wedge lines.
     */
    public abstract float getYforStep(int step);

    int notchesPerEV            = 0;
    float rangeHeight           = 0;
    float notchHeight           = 0;
    float notchHeightTouchTargetPercent = 0;
    float touchTargetDip = 48; //Density independent pixels
    int   touchTargetPX    = 0;
    static final float POINT_25f = 0.25f;

}
