/* Stand-in for Bukkit's Command: FlagIt only passes it on. */
package org.bukkit.command;

public abstract class Command {
}
