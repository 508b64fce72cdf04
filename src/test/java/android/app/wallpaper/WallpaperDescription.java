package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

/**
 * For the host only: Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class, which SDK 35 lacks, so
 * WallpaperManager could not even initialize under Robolectric without it. Nothing in the app uses it.
 */
public final class WallpaperDescription {
    public SparseArray<Rect> getCropHints() { return new SparseArray<>(); }
}
