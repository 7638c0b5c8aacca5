package app.tools.overlay.core.event;

/**
 * Posted when the floating button is tapped during a recording; ProjectionActivity stops on it.
 */
public final class StopEvent {}
