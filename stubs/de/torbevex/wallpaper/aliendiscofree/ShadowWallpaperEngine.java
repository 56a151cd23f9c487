/*
 * Stand-in for the wallpaper system's part of an engine, a Robolectric shadow listed in
 * robolectric.properties. Engine.isPreview() reads state that only the system's attach sets, and
 * that attach can't run under Robolectric; here it answers from a flag that the start or a test
 * sets.
 */
package de.torbevex.wallpaper.aliendiscofree;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine
{
	public static volatile boolean preview;

	@Implementation
	public boolean isPreview()
	{
		return preview;
	}
}
