/*
 * Handles the change-password command for players. It rejects console senders, requires a
 * logged-in session and two arguments, then hands the current and new password to
 * AuthManager.changePassword and turns each result into a chat message from the plugin config. The
 * length errors reuse the registration message keys and fill their {min} or {max} placeholder from
 * the same config limits that the manager checks.
 */
package com.welmevio.commands;

import com.welmevio.AuthPlugin;
import com.welmevio.managers.AuthManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Manejador del comando /changepassword
 *
 * Uso: /changepassword <contraseñaActual> <contraseñaNueva>
 */
public class ChangePasswordCommand implements CommandExecutor {

    private final AuthPlugin plugin;
    private final AuthManager authManager;

    public ChangePasswordCommand(AuthPlugin plugin, AuthManager authManager) {
        this.plugin = plugin;
        this.authManager = authManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cEste comando solo puede ser ejecutado por jugadores.");
            return true;
        }

        // The session check runs before the argument count, so a player who is not logged in and
        // types no arguments sees the not-authenticated message, not the usage text.
        Player player = (Player) sender;

        // Verificar que el jugador esté autenticado
        if (!authManager.isAuthenticated(player)) {
            player.sendMessage(msg("not-authenticated"));
            return true;
        }

        if (args.length < 2) {
            player.sendMessage(msg("usage-changepassword"));
            return true;
        }

        String currentPassword = args[0];
        String newPassword = args[1];

        AuthManager.ChangePasswordResult result = authManager.changePassword(player, currentPassword, newPassword);

        switch (result) {
            case SUCCESS:
                player.sendMessage(msg("change-password-success"));
                break;
            case WRONG_PASSWORD:
                player.sendMessage(msg("change-password-wrong"));
                break;
            // This case can still be reached after the check above, because the manager also
            // returns it when no stored record exists under the player's name.
            case NOT_AUTHENTICATED:
                player.sendMessage(msg("not-authenticated"));
                break;
            case PASSWORD_TOO_SHORT: {
                // This reads the same key and default as AuthManager, so with no config entry a
                // five-character password is refused and the message shows 6.
                int min = plugin.getConfig().getInt("password-min-length", 6);
                String template = plugin.getConfig().getString("messages.register-password-short",
                        "&cLa contraseña debe tener al menos &e{min} &ccaracteres.");
                player.sendMessage(colorize(prefix() + template.replace("{min}", String.valueOf(min))));
                break;
            }
            case PASSWORD_TOO_LONG: {
                int max = plugin.getConfig().getInt("password-max-length", 32);
                String template = plugin.getConfig().getString("messages.register-password-long",
                        "&cLa contraseña no puede tener más de &e{max} &ccaracteres.");
                player.sendMessage(colorize(prefix() + template.replace("{max}", String.valueOf(max))));
                break;
            }
        }

        return true;
    }

    // Helpers
    private String msg(String key) {
        // This looks up messages.<key>, and if that entry is absent the key itself is used as the
        // text, so a missing entry shows the raw key name after the prefix.
        String prefix = plugin.getConfig().getString("messages.prefix", "&8[&6Auth&8] &r");
        String message = plugin.getConfig().getString("messages." + key, key);
        return colorize(prefix + message);
    }

    private String prefix() {
        return plugin.getConfig().getString("messages.prefix", "&8[&6Auth&8] &r");
    }

    private String colorize(String text) {
        // Every ampersand becomes a section sign, so &c turns into §c, and any literal ampersand
        // in a configured message is converted too.
        return text.replace("&", "§");
    }
}
