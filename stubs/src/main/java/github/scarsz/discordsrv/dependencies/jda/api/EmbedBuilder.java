/*
 * Stand-in for DiscordSRV's relocated copy of JDA's EmbedBuilder: JDA's real one, so Discord's limits
 * are enforced.
 */
package github.scarsz.discordsrv.dependencies.jda.api;

public class EmbedBuilder extends net.dv8tion.jda.api.EmbedBuilder {
}
