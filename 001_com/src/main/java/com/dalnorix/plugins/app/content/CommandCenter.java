/*
 * Singleton dispatcher that offers command intents to registered handlers until one reports it
 * handled the command. Registration and removal lock on the handler list. handleCommand copies the
 * list under that lock and then calls the handlers outside it, so a handler may register or
 * unregister handlers during dispatch.
 */
package com.dalnorix.plugins.app.content;

import com.dalnorix.plugins.app.interfaces.CommandHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 全局的command注册分法
 */
public class CommandCenter {
    private static final CommandCenter INSTANCE = new CommandCenter();
    private List<CommandHandler> commandList = new ArrayList<>();

    private CommandCenter() {
    }

    public static CommandCenter get() {
        return INSTANCE;
    }

    public void registerHandler(CommandHandler command) {
        synchronized (commandList) {
            commandList.add(command);
        }
    }

    public void unregisterHandler(CommandHandler command) {
        synchronized (commandList) {
            commandList.remove(command);
        }
    }

    public boolean handleCommand(PluginIntent intent) {
        boolean handled = false;
        Set<CommandHandler> arrays;
        synchronized (commandList) {
            // Copying into a HashSet drops duplicate registrations and leaves the call order
            // unspecified.
            arrays = new HashSet<>(commandList);
        }
        // An intent with an empty command is never dispatched and yields false.
        if (intent.isCommandIntent() && !arrays.isEmpty()) {
            for (CommandHandler handler : arrays) {
                if (handler.handleCommand(intent)) {
                    handled = true;
                    break;
                }
            }
        }
        return handled;
    }
}
