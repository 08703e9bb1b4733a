// Paper/Bukkit API stand-in.
package org.bukkit.command;

public class Command {

    public final String permission;
    public CommandExecutor executor;

    public Command(String permission) {
        this.permission = permission;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }
}
