package elmero.widget;

/**
 * Marks an image view that reference-counts the bitmaps it shows (through BitmapReference), so
 * the image loaders may keep those bitmaps in the shared memory cache.
 */
public interface IRecycledImageView {
}
