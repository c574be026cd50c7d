/*
 * Declares just two constants, STREAM first, so STREAM has ordinal 0.
 */
package cloud.lornevia.quranabdullahaljuhani;

/**
 * How the episode screen plays a track that is not cached yet. The names are the values of the
 * DEFAULT_PLAY_MODE list preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD_AND_PLAY
}
