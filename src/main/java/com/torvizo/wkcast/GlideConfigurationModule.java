/*
 * Tunes Glide's global defaults when the module is applied. Bitmaps decode as ARGB_8888 and the
 * internal disk cache is capped at 1024 * 1024 * 100 = 104,857,600 bytes. The memory cache and
 * bitmap pool are sized at 1.2 times what MemorySizeCalculator derives for the device.
 */
package com.torvizo.wkcast;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.module.GlideModule;

public class GlideConfigurationModule implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, 1024 * 1024 * 100));
        MemorySizeCalculator calculator = new MemorySizeCalculator(context);
        int defaultMemoryCacheSize = calculator.getMemoryCacheSize();
        int defaultBitmapPoolSize = calculator.getBitmapPoolSize();
        // The scaled size is truncated by the int cast; for example, a 20,000,000-byte default
        // becomes a 24,000,000-byte cache.
        builder.setMemoryCache(new LruResourceCache((int)(1.2 * defaultMemoryCacheSize)));
        builder.setBitmapPool(new LruBitmapPool((int)(1.2 * defaultBitmapPoolSize)));
    }

    @Override
    public void registerComponents(Context context, Glide registry) {
    }
}
