package android.app.wallpaper;

/**
 * Stand-in for Android 16's WallpaperDescription (API 36), which android-all 15 lacks.
 * Robolectric 4.18.1's WallpaperManager shadow refers to it, so WallpaperManager does not
 * load under sdk 35 without an empty class of this name on the class path.
 */
public class WallpaperDescription {
}
