/*
 * Callback through which an activity result is passed on to an interested object.
 */
package com.peldenia.samsungremote;

import android.content.Intent;

public interface IActivityListener {
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
