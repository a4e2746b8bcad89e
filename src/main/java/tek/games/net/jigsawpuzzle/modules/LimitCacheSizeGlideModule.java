package tek.games.net.jigsawpuzzle.modules;

import android.content.Context;

import c.b.a.g_2;
import c.b.a.h_2;

import com.bumptech.glide.load.engine.n.f_2;

public class LimitCacheSizeGlideModule implements c.b.a.p.a {

	@Override
	public void a(Context context, h_2 builder) {
		// 1024 * 1024 * 50 = 52,428,800 bytes, or 50 MiB.
		int fiftyMegabytes = (1024 * 1024) * 50;
		builder.b(new f_2(context, fiftyMegabytes));
	}

	@Override
	public void b(Context context, g_2 glide) {
	}
}
