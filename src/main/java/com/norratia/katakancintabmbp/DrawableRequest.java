/*
 * Pairs an array index with the callback that receives the drawable loaded for it; both are fixed
 * at construction.
 */
package com.norratia.katakancintabmbp;

import android.graphics.drawable.Drawable;

/**
 * A request for the drawable at index id of a DrawableManager's array.
 */
final class DrawableRequest {

	interface Callback {
		void onDrawableLoaded(Drawable drawable);
	}

	final int id;
	final Callback callback;

	DrawableRequest(int id, Callback callback) {
		this.id = id;
		this.callback = callback;
	}
}
