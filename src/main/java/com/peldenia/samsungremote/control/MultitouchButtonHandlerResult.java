/*
 * Mutable holder pairing an int event type with an Android View, through public fields.
 */
package com.peldenia.samsungremote.control;

import android.view.View;

public class MultitouchButtonHandlerResult {

    public int event_type;

    public View view;

}
