package marker;

/**
 * Empty class.
 */
public final class Marker {
}
