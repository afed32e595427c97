// Stand-in for an SDK 36 class that Robolectric's WallpaperManager shadow names in its method
// signatures; android-all for SDK 35 lacks it, and without it WallpaperManager cannot load.
package android.app.wallpaper

/**
 * No members, unlike the SDK class.
 */
class WallpaperDescription
