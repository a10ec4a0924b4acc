/*
 * Stand-in for the DiscordSRV plug-in: any named game channel maps to a Discord channel of the same
 * name that prints what it is sent; a missing name has no channel.
 */
package github.scarsz.discordsrv;

import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;

public class DiscordSRV {

    private static final DiscordSRV PLUGIN = new DiscordSRV();

    public static DiscordSRV getPlugin() {
        return PLUGIN;
    }

    public TextChannel getDestinationTextChannelForGameChannelName(String name) {
        return name == null || name.isBlank() ? null : new TextChannel(name);
    }
}
