/*
 * SDK start-up that does nothing.
 */
package com.IxneNo;

/**
 * Stand-in for the SDK start-up: initializes nothing.
 */
public final class SdkInitializer {

    private SdkInitializer() {
    }

    /** Would start the SDKs; does nothing. */
    public static void initialize() {
    }
}
