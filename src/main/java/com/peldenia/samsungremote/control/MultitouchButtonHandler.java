package com.peldenia.samsungremote.control;

/**
 * Multi-touch handling for the control buttons; ControlActivity keeps one.
 */
public class MultitouchButtonHandler {
}
