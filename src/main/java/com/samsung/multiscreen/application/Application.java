package com.samsung.multiscreen.application;

/**
 * An application that a device holds, found by its run title with Device.getApplication.
 */
public class Application {
}
