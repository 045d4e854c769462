/*
 * Forwards every input-device add, remove and change event to updateControllerMode without looking
 * at the device id, so that method has to work out the current mode from scratch each time.
 */
package app;

import android.hardware.input.InputManager;

import com.solsarex.port.NarutoActivity;

/** Reavalia o modo controle quando um dispositivo de entrada e conectado/desconectado. */
public final class ControllerHotplugListener implements InputManager.InputDeviceListener {
    @Override
    public void onInputDeviceAdded(int deviceId) {
        activity.updateControllerMode();
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        activity.updateControllerMode();
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
        activity.updateControllerMode();
    }
    public final NarutoActivity activity;

    public ControllerHotplugListener(NarutoActivity activity) {
        this.activity = activity;
    }
}
