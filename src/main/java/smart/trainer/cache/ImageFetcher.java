package smart.trainer.cache;

/**
 * Fetches images for the screens; they declare it and load their images themselves.
 */
public class ImageFetcher {
}
