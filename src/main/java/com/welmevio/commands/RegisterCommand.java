/*
 * Handles the register command, in which players give the password twice. Both entries go to
 * AuthManager.register, and each result becomes a configured chat message. On success the manager
 * has already saved the account and lifted the join restrictions, so this class only sends the
 * confirmation.
 */
package com.welmevio.commands;

import com.welmevio.AuthPlugin;
import com.welmevio.managers.AuthManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Manejador del comando /register
 *
 * Uso: /register <contraseña> <contraseña>
 */
public class RegisterCommand implements CommandExecutor {

    private final AuthPlugin plugin;
    private final AuthManager authManager;

    public RegisterCommand(AuthPlugin plugin, AuthManager authManager) {
        this.plugin = plugin;
        this.authManager = authManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cEste comando solo puede ser ejecutado por jugadores.");
            return true;
        }

        Player player = (Player) sender;

        // Both arguments are required even though the length checks look only at the first, and
        // any extra arguments are ignored.
        if (args.length < 2) {
            player.sendMessage(msg("usage-register"));
            return true;
        }

        String password = args[0];
        String confirmPassword = args[1];

        AuthManager.RegisterResult result = authManager.register(player, password, confirmPassword);

        switch (result) {
            case SUCCESS:
                player.sendMessage(msg("register-success"));
                break;
            case ALREADY_REGISTERED:
                player.sendMessage(msg("register-already"));
                break;
            // This case is reached only when the length is valid, because the manager checks
            // length before it compares the two entries; /register abc xyz therefore reports too
            // short, not a mismatch.
            case PASSWORD_MISMATCH:
                player.sendMessage(msg("register-password-mismatch"));
                break;
            case PASSWORD_TOO_SHORT: {
                // This uses the same key and default as the manager's check, so the number shown
                // matches the limit that is actually enforced.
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
        // The prefix and the text are read from config on every call, so a changed value is picked
        // up by the next message.
        String prefix = plugin.getConfig().getString("messages.prefix", "&8[&6Auth&8] &r");
        String message = plugin.getConfig().getString("messages." + key, key);
        return colorize(prefix + message);
    }

    private String prefix() {
        return plugin.getConfig().getString("messages.prefix", "&8[&6Auth&8] &r");
    }

    private String colorize(String text) {
        return text.replace("&", "§");
    }
}
