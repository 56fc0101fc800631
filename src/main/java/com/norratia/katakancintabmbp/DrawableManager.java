/*
 * Holds the shared state for loading the drawables of one array resource by index: waiting
 * requests sit in queue, loaded drawables sit in cache, and callbacks go through a handler on the
 * main looper. The context is held weakly and the TypedArray softly, so either can be cleared and
 * must be checked before use.
 */
package com.norratia.katakancintabmbp;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the drawables of an array resource by index for DrawableLoader: the queued requests, the
 * drawables loaded so far, and the handler on which callbacks run (the main thread).
 */
final class DrawableManager {
	final List<DrawableRequest> queue = new ArrayList<DrawableRequest>();
	/**
	 * Keyed by the array index a request asks for.
	 */
	final SparseArray<Drawable> cache = new SparseArray<Drawable>();
	final Handler handler = new Handler(Looper.getMainLooper());
	final int arrayId;
	Reference<Context> contextRef;
	Reference<TypedArray> arrayRef;

	DrawableManager(Context context, int arrayId) {
		this.contextRef = new WeakReference<Context>(context);
		this.arrayId = arrayId;
	}

	void loadArray(Resources resources) {
		// Each call obtains a fresh TypedArray and replaces the held reference.
		arrayRef = new SoftReference<TypedArray>(resources.obtainTypedArray(arrayId));
	}
}
