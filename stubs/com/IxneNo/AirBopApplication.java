package com.IxneNo;

import android.app.Application;

/**
 * Stand-in for the push messaging SDK's application class: a plain Application, no messaging.
 */
public class AirBopApplication extends Application {
}
