package app.torch;

import android.hardware.Camera;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The legacy camera that drives the flash below API 23; flashSupported stays null until probed.
 */
@SuppressWarnings("deprecation")
public final class TorchState {
    public Camera camera;
    public boolean torchOn;
    public AtomicBoolean flashSupported;
}
