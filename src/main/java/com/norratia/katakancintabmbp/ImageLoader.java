/*
 * Sets an ImageView's image straight from a drawable resource id, loading it through the given
 * Resources on the calling thread.
 */
package com.norratia.katakancintabmbp;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Shows a drawable resource, such as a screen's background image, in an ImageView.
 */
final class ImageLoader {

	private ImageLoader() {
	}

	static void load(ImageView view, Resources resources, int drawableId) {
		view.setImageDrawable(resources.getDrawable(drawableId));
	}
}
