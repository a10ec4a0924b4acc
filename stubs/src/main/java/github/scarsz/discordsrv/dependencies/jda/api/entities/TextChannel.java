/*
 * Stand-in for a Discord text channel reached through DiscordSRV: queue() prints what is sent as
 * "[Discord #<channel>] ...", an embed as its title, its fields and its footer.
 */
package github.scarsz.discordsrv.dependencies.jda.api.entities;

import net.dv8tion.jda.api.entities.MessageEmbed;

import org.bukkit.Bukkit;

public class TextChannel {

    private final String name;

    public TextChannel(String name) {
        this.name = name;
    }

    public MessageAction sendMessage(String text) {
        return () -> print(text);
    }

    public MessageAction sendMessageEmbeds(MessageEmbed embed) {
        return () -> {
            print(embed.getTitle());
            embed.getFields().forEach(field -> print(field.getName() + ": " + field.getValue()));
            if (embed.getFooter() != null) print("Footer: " + embed.getFooter().getText());
        };
    }

    private void print(String text) {
        Bukkit.getServer().print("Discord #" + name, text);
    }

    /** A message waiting to be sent. */
    public interface MessageAction {
        void queue();
    }
}
