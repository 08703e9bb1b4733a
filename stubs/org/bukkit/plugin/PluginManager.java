// Paper/Bukkit API stand-in.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private record Registration(Class<?> type, Listener listener, BiConsumer<Listener, Event> executor) {
    }

    private final List<Registration> registrations = new ArrayList<>();

    /** Nothing here cancels events, so the priority and ignoreCancelled change nothing. */
    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority,
                              BiConsumer<Listener, Event> executor, JavaPlugin plugin, boolean ignoreCancelled) {
        registrations.add(new Registration(type, listener, executor));
    }

    public void callEvent(Event event) {
        // Listeners run in registration order here, while Bukkit orders them by priority.
        for (Registration registration : List.copyOf(registrations)) {
            if (registration.type().isInstance(event)) {
                registration.executor().accept(registration.listener(), event);
            }
        }
    }

    public void unregisterAll(Listener listener) {
        registrations.removeIf(registration -> registration.listener() == listener);
    }
}
