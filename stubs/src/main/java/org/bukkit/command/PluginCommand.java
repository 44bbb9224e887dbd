// Stand-in for the Bukkit API (not the real one).
package org.bukkit.command;

/** A command declared in plugin.yml. */
public class PluginCommand extends Command {
    private CommandExecutor executor;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /**
     * Null until setExecutor is called, whereas Bukkit's PluginCommand falls back to its owning
     * plug-in.
     */
    public CommandExecutor getExecutor() {
        return executor;
    }
}
