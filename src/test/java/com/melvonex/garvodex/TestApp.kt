package com.melvonex.garvodex

import org.robolectric.Robolectric

/**
 * Starts the app as Android does (GarvoDexApplication, then MainActivity created, started and
 * resumed) and leaves it running: finishing MainActivity ends the whole process (its onDestroy),
 * which here would end the test JVM.
 */
fun launchApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
