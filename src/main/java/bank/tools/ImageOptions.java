/*
 * Shared display options for the image loader. One default drawable is shown while an image loads,
 * for an empty URI and on failure, and loaded images are kept in the memory cache. The options are
 * built once, when the class loads.
 */
package bank.tools;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import cn.velnonia.workgroupgaochun.R;

public final class ImageOptions {
    public static final DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.gp_default_image)
            .showImageForEmptyUri(R.drawable.gp_default_image)
            .showImageOnFail(R.drawable.gp_default_image)
            .cacheInMemory(true)
            .build();
}
