package com.squareup.picasso;

import android.content.Context;

/**
 * Drops the image at path from the cache of the Picasso that the tweet composer shows images with,
 * so that a file shared again under the same name is read anew.
 */
public class TwitterComposerImageClearer {
    public static void clearCache(Context context, String path) {
        Picasso.with(context).invalidate(path);
    }
}
