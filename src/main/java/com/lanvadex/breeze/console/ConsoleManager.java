package com.lanvadex.breeze.console;

import com.lanvadex.airspeed.ActionDispatcher;

/**
 * The dispatcher the configuration console dispatches its actions through (the server waits in
 * the console while it has no database). It holds no handlers of its own here: license-update is
 * not implemented, so a licence cannot be changed through it.
 */
public class ConsoleManager extends ActionDispatcher {
}
