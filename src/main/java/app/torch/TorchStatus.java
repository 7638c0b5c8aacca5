package app.torch;

/**
 * Whether the torch was last turned on through CameraManager (API 23 and later).
 */
public final class TorchStatus {
    public static boolean enabled;

    private TorchStatus() {
    }
}
