package app.overlay;

/**
 * Base of the map's overlays: MapOverlay paints on the map canvas, ViewOverlay adds views.
 */
public abstract class Overlay {
}
