// Stand-in for Bukkit's Command (not the real API).
package org.bukkit.command;

public abstract class Command {
}
