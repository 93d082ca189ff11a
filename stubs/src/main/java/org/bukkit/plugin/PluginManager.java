// Stand-in for the Bukkit API: finds, disables and wires up plug-ins.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    Plugin getPlugin(String name);

    void disablePlugin(Plugin plugin);
}
