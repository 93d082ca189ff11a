// Stand-in for the Bukkit API: a plug-in that the server loads.
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    void onEnable();

    void onDisable();
}
