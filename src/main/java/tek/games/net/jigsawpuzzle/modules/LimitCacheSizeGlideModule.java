/*
 * Glide module that replaces the default disk cache with one in the app's internal cache
 * directory. The cache is capped at 1024 × 1024 × 50 = 52,428,800 bytes, and the module registers
 * no extra components.
 */
package tek.games.net.jigsawpuzzle.modules;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;

public class LimitCacheSizeGlideModule implements com.bumptech.glide.module.GlideModule {

	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		int fiftyMegabytes = (1024 * 1024) * 50;
		builder.setDiskCache(new InternalCacheDiskCacheFactory(context, fiftyMegabytes));
	}

	@Override
	public void registerComponents(Context context, Glide glide, Registry registry) {
	}
}
