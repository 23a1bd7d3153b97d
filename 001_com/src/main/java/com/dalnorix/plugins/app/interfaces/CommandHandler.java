/*
 * Handles a command carried by a PluginIntent and answers with a boolean.
 */
package com.dalnorix.plugins.app.interfaces;

import com.dalnorix.plugins.app.content.PluginIntent;

public interface CommandHandler {
    boolean handleCommand(PluginIntent intent);
}
