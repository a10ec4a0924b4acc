/*
 * Stand-in for Bukkit's Player: a name, an offline-mode UUID, the world "world", the permissions the
 * stand-in Server grants, and spigot().sendMessage for chat components.
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Predicate;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

    private final String name;
    private final Predicate<String> permissions;
    /**
     * Fixed at a world named "world", where Bukkit returns the world the player is in.
     */
    private final World world = new World("world");

    public Player(String name, Predicate<String> permissions) {
        this.name = name;
        this.permissions = permissions;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        // Always the offline-mode UUID from the name; Bukkit gives the server's UUID, which
        // differs in online mode.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public World getWorld() {
        return world;
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.test(permission);
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print(name, message);
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {

        /** Prints the components as one line: their text, each click command after it in braces. */
        public void sendMessage(BaseComponent... components) {
            StringBuilder line = new StringBuilder();
            for (BaseComponent component : components) {
                append(line, component);
            }
            Player.this.sendMessage(line.toString());
        }

        private void append(StringBuilder line, BaseComponent component) {
            if (component instanceof TextComponent text) line.append(text.getText());
            if (component.getClickEvent() != null) line.append(" {").append(component.getClickEvent().getValue()).append('}');
            if (component.getExtra() != null) component.getExtra().forEach(extra -> append(line, extra));
        }
    }
}
