package android.app.wallpaper;

/**
 * Test-only stand-in for an Android 16 host class: Robolectric's wallpaper shadow names it, and
 * the SDK 35 jar lacks it. Never part of the app.
 */
public final class WallpaperDescription {
}
