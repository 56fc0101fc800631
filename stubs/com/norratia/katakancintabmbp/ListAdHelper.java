// A stand-in for the list screens' ad helper: no ad network is used here. The screens ask it only
// for the action-bar subtitle of the list ("list"), and it has none to give.
package com.norratia.katakancintabmbp;

import android.content.Context;

public class ListAdHelper {

	public CharSequence getSubtitle(Context context, String screen) {
		return null;
	}
}
