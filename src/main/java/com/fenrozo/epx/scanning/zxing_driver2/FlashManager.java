/*
 * Drives the torch of a BarcodeScannerView in one of three modes: OFF, AUTO or ON. In AUTO,
 * readings from the light sensor switch the flash on below 100 lux and off above 200 lux, and keep
 * the last decision in between. The sensor listener is registered only while AUTO is active.
 * setFlash skips sending a state the view already has unless it is forced.
 */
package com.fenrozo.epx.scanning.zxing_driver2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.fenrozo.epx.scanning.internal.Debug;
import com.fenrozo.epx.scanning.internal.Utilities;

import me.dm7.barcodescanner.core.BarcodeScannerView;

public class FlashManager implements SensorEventListener {

    private final BarcodeScannerView scannerView;
    private SensorManager sensorManager;

    private FlashState flashState = FlashState.OFF;
    /**
     * Holds the last state sent to the view and stays null until the first setFlash call.
     */
    private Boolean prevFlashState = null;
    /**
     * The sensor's last decision, which persists while the light level stays inside the 100 to 200
     * lux band.
     */
    private FlashState autoFlashState = FlashState.OFF;
    private Sensor lightSensor;
    private static final String TAG = FlashManager.class.getSimpleName();
    private static final float lowLightTrigger = 100;
    private static final float highLightTrigger = 200;
    private boolean mSensorEnabled;

    public FlashManager(Context context, BarcodeScannerView scannerView) {
        sensorManager =
                (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        this.scannerView = scannerView;
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        Debug.debug(TAG, "Default light sensor = " + lightSensor);
    }

    public void setFlashMode(int mode) {
        try {
            // The mode is a position in OFF, AUTO, ON, so 1 selects AUTO. An out-of-range value
            // such as 3 throws before the assignment, is logged, and leaves the mode unchanged.
            flashState = FlashState.values()[mode];
            update(true);
        } catch (Exception ex) {
            Log.e(TAG, "Illegal flash mode " + mode);
        }
    }

    /**
     * Passes the state to the view only when it differs from the last one sent or force is set,
     * and records it either way.
     */
    private void setFlash(boolean flashOn, boolean force) {
        if (!Utilities.eq(prevFlashState, flashOn) || force) {
            scannerView.setFlash(flashOn);
        }
        prevFlashState = flashOn;
    }

    /**
     * In AUTO the flash first follows the previous sensor decision, and new readings arrive only
     * after the listener is registered. Other modes stop the sensor before setting a fixed state.
     */
    public void update(boolean force) {
        if (flashState == FlashState.AUTO) {
            setFlash(autoFlashState.isOn(), force);
            enableLightSensor();
        } else {
            disableLightSensor();
            setFlash(flashState.isOn(), force);
        }
    }

    public int getFlashTitle() {
        return flashState.titleRes;
    }

    private enum FlashState {
        OFF(R.string.flash_off),
        AUTO(R.string.flash_auto),
        ON(R.string.flash_on);
        private final int titleRes;
        FlashState(int titleRes) {
            this.titleRes = titleRes;
        }
        private boolean isOn() {
            return (this.equals(ON));
        }
    }

    private void enableLightSensor() {
        // The flag prevents registering the same listener twice when update runs repeatedly in
        // AUTO.
        if (!mSensorEnabled) {
            sensorManager.registerListener(this, lightSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        mSensorEnabled = true;
    }

    public void disableLightSensor() {
        if (mSensorEnabled)
            sensorManager.unregisterListener(this);
        mSensorEnabled = false;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Ignores readings that arrive after the mode has left AUTO.
        if (flashState != FlashState.AUTO) {
            return;
        }
        // For example, 80 lux turns the flash on, 250 lux turns it off, and 150 lux keeps the
        // previous state.
        float lightLevel = sensorEvent.values[0];
        Debug.verbose(TAG, lightLevel + " lux [cf hysteresis range (" + lowLightTrigger + ", " + highLightTrigger + ") lux] autoFlashState=" + autoFlashState);
        if (lightLevel < lowLightTrigger)
            autoFlashState = FlashState.ON;
        else if (lightLevel > highLightTrigger)
            autoFlashState = FlashState.OFF;
        // Not forced, so a run of readings on the same side of the band does not resend the same
        // flash state.
        update(false);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

}
