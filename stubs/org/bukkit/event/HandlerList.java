// Paper/Bukkit API stand-in.
package org.bukkit.event;

import org.bukkit.Bukkit;

/**
 * Unlike Bukkit's, stores no handlers.
 */
public final class HandlerList {

    public static void unregisterAll(Listener listener) {
        Bukkit.getServer().getPluginManager().unregisterAll(listener);
    }
}
