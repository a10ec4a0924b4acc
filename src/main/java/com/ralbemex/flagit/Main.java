package com.ralbemex.flagit;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's entry point.
 * <p>
 * On enable it saves the default config, connects the configured storage and registers every
 * command; on disable it closes the database connection.
 * </p>
 *
 */
public class Main extends JavaPlugin {

    private static Main instance;

    /**
     * Gives the running plug-in, for the classes that read its config, data folder and logger.
     *
     * @return The enabled plug-in instance.
     */
    public static Main getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();
        DatabaseManager.connect();

        register("bug", new BugCommand());
        register("report", new ReportCommand());
        register("reportview", new ReportViewCommand());
        register("reports", new ReportListCommand());
        register("flagit", new ReportSystemCommand());
    }

    @Override
    public void onDisable() {
        DatabaseManager.disconnect();
    }

    /**
     * Sets a plugin.yml command's executor, and its tab completer when the executor is one.
     *
     * @param name     The command's name in plugin.yml.
     * @param executor The handler for the command.
     */
    private void register(String name, CommandExecutor executor) {
        PluginCommand command = getCommand(name);
        command.setExecutor(executor);
        if (executor instanceof TabCompleter completer) {
            command.setTabCompleter(completer);
        }
    }
}
