/*
 * Handles the login command. After refusing console senders and empty arguments, it passes the
 * first argument to AuthManager.login and reports the result. The wrong-password message gets the
 * number of attempts left, and the player is kicked once the manager reports too many attempts.
 * Any arguments after the first are ignored.
 */
package com.welmevio.commands;

import com.welmevio.AuthPlugin;
import com.welmevio.managers.AuthManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Manejador del comando /login
 *
 * Uso: /login <contraseña>
 */
public class LoginCommand implements CommandExecutor {

    private final AuthPlugin plugin;
    private final AuthManager authManager;

    public LoginCommand(AuthPlugin plugin, AuthManager authManager) {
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

        if (args.length < 1) {
            player.sendMessage(msg("usage-login"));
            return true;
        }

        String password = args[0];

        AuthManager.LoginResult result = authManager.login(player, password);

        switch (result) {
            case SUCCESS:
                player.sendMessage(msg("login-success"));
                break;
            case ALREADY_AUTHENTICATED:
                player.sendMessage(msg("login-already"));
                break;
            case NOT_REGISTERED:
                player.sendMessage(msg("login-not-registered"));
                break;
            case WRONG_PASSWORD: {
                String msgTemplate = plugin.getConfig().getString("messages.login-wrong-password",
                        "&cContraseña incorrecta. Intentos restantes: &e{attempts}");
                // This is read after login has already stored the failed attempt, so with the
                // default limit of 5 the first wrong password shows 4 remaining.
                int remaining = authManager.getRemainingAttempts(player);
                player.sendMessage(colorize(prefix() + msgTemplate.replace("{attempts}", String.valueOf(remaining))));
                break;
            }
            case TOO_MANY_ATTEMPTS:
                // The chat message is sent before the kick, and the same text is used as the kick
                // reason.
                player.sendMessage(msg("too-many-attempts"));
                player.kickPlayer(msg("too-many-attempts"));
                break;
        }

        return true;
    }

    // Helpers
    private String msg(String key) {
        // A missing message key falls back to the key name itself, and colorize converts the &
        // codes in both the prefix and the message.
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
