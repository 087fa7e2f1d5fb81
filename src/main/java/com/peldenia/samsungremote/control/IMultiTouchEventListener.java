/*
 * Callback contract that delivers a multi-touch event as an int button value plus its View.
 */
package com.peldenia.samsungremote.control;

import android.view.View;

public interface IMultiTouchEventListener {

    void onMultiTouchEvent(int button, View view);

}
