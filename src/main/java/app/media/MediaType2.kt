/*
 * Lists six media kinds as a plain enum with no properties or behavior.
 */
package app.media

enum class MediaType2 {
    FAREWELL,
    LOST_WARNING,
    AUDIO,
    MUSIC,
    IMAGE,
    OBJECT
}
