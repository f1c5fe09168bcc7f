/*
 * Declares the application class as a subclass of App, passing false to its constructor.
 */
package com.talvanix.cma

import com.talvanix.android.App

class Application : App(false)
