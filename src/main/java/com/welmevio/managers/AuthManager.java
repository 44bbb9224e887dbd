/*
 * Keeps the login state for the current session and applies or lifts the restrictions placed on
 * players who have not logged in. Register, login and IP-based auto-login all end in
 * authenticatePlayer, which marks the UUID as logged in and undoes the restrictions; logout
 * reverses this and applies the restrictions again. Accounts are looked up by player name through
 * DataManager. Session state, failed attempts, stashed inventories and timeout tasks are kept in
 * memory only, keyed by UUID, and cleanupPlayer drops all of them.
 */
package com.welmevio.managers;

import com.welmevio.AuthPlugin;
import com.welmevio.models.PlayerData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Gestor central de autenticación de jugadores.
 * Controla el flujo de login, registro, y restricciones de acciones.
 */
public class AuthManager {

    private final AuthPlugin plugin;
    private final DataManager dataManager;

    // Jugadores actualmente autenticados (esta sesión)
    private final Set<UUID> authenticatedPlayers = new HashSet<>();

    // Número de intentos fallidos por jugador
    private final Map<UUID, Integer> loginAttempts = new HashMap<>();

    // Items originales del jugador guardados al aplicar restricciones (para restaurar al autenticar)
    private final Map<UUID, ItemStack[]> hiddenInventories = new HashMap<>();
    /**
     * This map is filled and emptied together with hiddenInventories; removeAuthRestrictions
     * checks only the inventory map and then takes the armor entry as well.
     */
    private final Map<UUID, ItemStack[]> hiddenArmor = new HashMap<>();

    // Tareas de tiempo límite de autenticación
    private final Map<UUID, BukkitTask> timeoutTasks = new HashMap<>();

    public AuthManager(AuthPlugin plugin, DataManager dataManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
    }

    // -------------------------------------------------------------------------
    // Autenticación
    // -------------------------------------------------------------------------

    /**
     * Verifica si un jugador está autenticado en esta sesión.
     */
    public boolean isAuthenticated(UUID uuid) {
        return authenticatedPlayers.contains(uuid);
    }

    /**
     * Verifica si un jugador está autenticado en esta sesión.
     */
    public boolean isAuthenticated(Player player) {
        return authenticatedPlayers.contains(player.getUniqueId());
    }

    /**
     * Intenta registrar a un jugador.
     * @param player Jugador
     * @param password Contraseña elegida
     * @param confirmPassword Confirmación
     * @return Resultado del registro
     */
    public RegisterResult register(Player player, String password, String confirmPassword) {
        // The order of checks decides which error the player sees: an existing account first, then
        // too short, then too long, and only then a mismatch between the two entries.
        String name = player.getName();

        // Verificar si ya está registrado
        if (dataManager.isRegistered(name)) {
            return RegisterResult.ALREADY_REGISTERED;
        }

        // Verificar longitud mínima y máxima
        int minLen = plugin.getConfig().getInt("password-min-length", 6);
        // Both bounds are inclusive, because only a length below min or above max fails, so with
        // the defaults a password of 6 to 32 characters is accepted.
        int maxLen = plugin.getConfig().getInt("password-max-length", 32);

        if (password.length() < minLen) {
            return RegisterResult.PASSWORD_TOO_SHORT;
        }
        if (password.length() > maxLen) {
            return RegisterResult.PASSWORD_TOO_LONG;
        }

        // Verificar que las contraseñas coincidan
        if (!password.equals(confirmPassword)) {
            return RegisterResult.PASSWORD_MISMATCH;
        }

        // Hashear y guardar
        String hashed = PasswordManager.hashPassword(password);
        String ip = getPlayerIp(player);
        dataManager.registerPlayer(name, hashed, ip);

        // Autenticar tras el registro
        authenticatePlayer(player);

        return RegisterResult.SUCCESS;
    }

    /**
     * Intenta autenticar a un jugador con su contraseña.
     * @param player Jugador
     * @param password Contraseña
     * @return Resultado del login
     */
    public LoginResult login(Player player, String password) {
        String name = player.getName();
        UUID uuid = player.getUniqueId();

        // Ya autenticado
        if (isAuthenticated(player)) {
            return LoginResult.ALREADY_AUTHENTICATED;
        }

        // No registrado
        if (!dataManager.isRegistered(name)) {
            return LoginResult.NOT_REGISTERED;
        }

        // Verificar contraseña
        PlayerData data = dataManager.getPlayerData(name);
        if (!PasswordManager.verifyPassword(password, data.getHashedPassword())) {
            // Incrementar intentos fallidos
            int attempts = loginAttempts.getOrDefault(uuid, 0) + 1;
            // With the default limit of 5, failures one to four store the counts 1 to 4 and return
            // WRONG_PASSWORD. The fifth failure reaches 5, clears the counter and returns
            // TOO_MANY_ATTEMPTS, so the next attempt counts from zero again.
            int maxAttempts = plugin.getConfig().getInt("max-login-attempts", 5);
            loginAttempts.put(uuid, attempts);

            if (attempts >= maxAttempts) {
                loginAttempts.remove(uuid);
                return LoginResult.TOO_MANY_ATTEMPTS;
            }

            return LoginResult.WRONG_PASSWORD;
        }

        // Contraseña correcta
        loginAttempts.remove(uuid);
        // The success path clears the counter and records the current IP and time, which
        // tryAutoLogin later compares against.
        dataManager.updatePlayerLogin(name, getPlayerIp(player));
        authenticatePlayer(player);
        return LoginResult.SUCCESS;
    }

    /**
     * Intenta autenticación automática por IP.
     * Retorna true si el jugador fue autenticado automáticamente.
     */
    public boolean tryAutoLogin(Player player) {
        // Auto-login needs all of these: the feature enabled (on by default), an account under
        // this name, the same IP as the last recorded login, and a last login no older than the
        // configured number of hours.
        if (!plugin.getConfig().getBoolean("auto-login-ip", true)) {
            return false;
        }

        if (!dataManager.isRegistered(player.getName())) {
            return false;
        }

        PlayerData data = dataManager.getPlayerData(player.getName());
        String currentIp = getPlayerIp(player);

        if (!currentIp.equals(data.getLastIp())) {
            return false;
        }

        // Verificar si la sesión no ha caducado (duración en horas)
        long hoursDuration = plugin.getConfig().getLong("auto-login-duration", 24);
        // The hours are converted to milliseconds; the default of 24 gives 24 * 3600 * 1000 =
        // 86,400,000 ms, which is added to the stored lastLogin time.
        long expireTime = data.getLastLogin() + (hoursDuration * 3600L * 1000L);

        if (System.currentTimeMillis() > expireTime) {
            return false;
        }

        // Auto-login exitoso
        authenticatePlayer(player);
        return true;
    }

    /**
     * Deslogea a un jugador.
     */
    public boolean logout(Player player) {
        if (!isAuthenticated(player)) {
            return false;
        }

        // State is cleared first and the restrictions applied after, so the inventory is stashed
        // again and a new timeout task starts, as for a player who has just joined.
        deauthenticatePlayer(player);
        applyAuthRestrictions(player);
        return true;
    }

    /**
     * Cambia la contraseña de un jugador.
     */
    public ChangePasswordResult changePassword(Player player, String currentPassword, String newPassword) {
        if (!isAuthenticated(player)) {
            return ChangePasswordResult.NOT_AUTHENTICATED;
        }

        PlayerData data = dataManager.getPlayerData(player.getName());
        if (data == null) {
            return ChangePasswordResult.NOT_AUTHENTICATED;
        }

        // The current password is verified before the new one is measured, so a wrong current
        // password is reported even when the new one is also out of range.
        if (!PasswordManager.verifyPassword(currentPassword, data.getHashedPassword())) {
            return ChangePasswordResult.WRONG_PASSWORD;
        }

        int minLen = plugin.getConfig().getInt("password-min-length", 6);
        int maxLen = plugin.getConfig().getInt("password-max-length", 32);

        if (newPassword.length() < minLen) {
            return ChangePasswordResult.PASSWORD_TOO_SHORT;
        }
        if (newPassword.length() > maxLen) {
            return ChangePasswordResult.PASSWORD_TOO_LONG;
        }

        dataManager.changePassword(player.getName(), PasswordManager.hashPassword(newPassword));
        return ChangePasswordResult.SUCCESS;
    }

    // -------------------------------------------------------------------------
    // Restricciones de autenticación
    // -------------------------------------------------------------------------

    /**
     * Aplica las restricciones de autenticación a un jugador (ceguera, ocultación de inventario).
     */
    public void applyAuthRestrictions(Player player) {
        // Each measure is switched by config: hiding the inventory and blindness are on by
        // default, and the timeout defaults to 60 seconds.
        UUID uuid = player.getUniqueId();

        // Ocultar inventario
        if (plugin.getConfig().getBoolean("hide-inventory", true)) {
            // Copies are kept because the live inventory is cleared right after, and
            // removeAuthRestrictions puts these arrays back.
            hiddenInventories.put(uuid, player.getInventory().getContents().clone());
            hiddenArmor.put(uuid, player.getInventory().getArmorContents().clone());
            player.getInventory().clear();
            player.getInventory().setArmorContents(null);
        }

        // Ceguera
        if (plugin.getConfig().getBoolean("blindness", true)) {
            // A duration of Integer.MAX_VALUE ticks gives an effect that does not run out;
            // amplifier 0 and the two false flags make it non-ambient with hidden particles.
            player.addPotionEffect(new PotionEffect(
                    PotionEffectType.BLINDNESS, Integer.MAX_VALUE, 0, false, false));
        }

        // Timeout de autenticación
        int timeout = plugin.getConfig().getInt("auth-timeout", 60);
        // A timeout of 0 or less turns the kick off. The delay is given in ticks at 20 per second,
        // so the default of 60 becomes 1200 ticks.
        if (timeout > 0) {
            BukkitTask task = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                // The state is checked again when the task fires, because the player may have
                // logged in or left in the meantime; a successful login normally cancels this task
                // before it runs.
                if (!isAuthenticated(player) && player.isOnline()) {
                    timeoutTasks.remove(uuid);
                    player.kickPlayer(msg("timeout-kick"));
                }
            }, timeout * 20L);
            timeoutTasks.put(uuid, task);
        }
    }

    /**
     * Remueve las restricciones de autenticación y restaura el inventario.
     */
    public void removeAuthRestrictions(Player player) {
        UUID uuid = player.getUniqueId();

        // Restaurar inventario
        if (hiddenInventories.containsKey(uuid)) {
            // Removing the entry returns the stored array and drops it in one step, so a second
            // call finds nothing and leaves the inventory alone.
            player.getInventory().setContents(hiddenInventories.remove(uuid));
            player.getInventory().setArmorContents(hiddenArmor.remove(uuid));
        }

        // Remover ceguera
        player.removePotionEffect(PotionEffectType.BLINDNESS);

        // Cancelar tarea de timeout
        BukkitTask task = timeoutTasks.remove(uuid);
        if (task != null) {
            task.cancel();
        }
    }

    // -------------------------------------------------------------------------
    // Helpers internos
    // -------------------------------------------------------------------------

    private void authenticatePlayer(Player player) {
        // This is the shared end point of register, login and auto-login.
        authenticatedPlayers.add(player.getUniqueId());
        removeAuthRestrictions(player);
        player.setWalkSpeed(0.2f); // Velocidad por defecto
    }

    private void deauthenticatePlayer(Player player) {
        // This also clears the failed-attempt counter, so logging out and back in starts a new
        // count.
        authenticatedPlayers.remove(player.getUniqueId());
        loginAttempts.remove(player.getUniqueId());
    }

    /**
     * This forgets the stashed inventory and armor without writing them back to the player, and
     * cancels any pending timeout.
     */
    public void cleanupPlayer(Player player) {
        UUID uuid = player.getUniqueId();
        deauthenticatePlayer(player);
        hiddenInventories.remove(uuid);
        hiddenArmor.remove(uuid);
        BukkitTask task = timeoutTasks.remove(uuid);
        if (task != null) {
            task.cancel();
        }
    }

    public int getRemainingAttempts(Player player) {
        int max = plugin.getConfig().getInt("max-login-attempts", 5);
        int used = loginAttempts.getOrDefault(player.getUniqueId(), 0);
        // For example, with a limit of 5 and two stored failures this returns 3.
        return max - used;
    }

    /**
     * Returns the host address as text, or "unknown" when the player has no socket address.
     */
    private String getPlayerIp(Player player) {
        if (player.getAddress() == null) {
            return "unknown";
        }
        return player.getAddress().getAddress().getHostAddress();
    }

    private String msg(String key) {
        String prefix = plugin.getConfig().getString("messages.prefix", "&8[&6Auth&8] &r");
        String message = plugin.getConfig().getString("messages." + key, key);
        return colorize(prefix + message);
    }

    private String colorize(String text) {
        return text.replace("&", "§");
    }

    // -------------------------------------------------------------------------
    // Enums de resultados
    // -------------------------------------------------------------------------

    public enum RegisterResult {
        SUCCESS,
        ALREADY_REGISTERED,
        PASSWORD_TOO_SHORT,
        PASSWORD_TOO_LONG,
        PASSWORD_MISMATCH
    }

    public enum LoginResult {
        SUCCESS,
        ALREADY_AUTHENTICATED,
        NOT_REGISTERED,
        WRONG_PASSWORD,
        TOO_MANY_ATTEMPTS
    }

    public enum ChangePasswordResult {
        SUCCESS,
        NOT_AUTHENTICATED,
        WRONG_PASSWORD,
        PASSWORD_TOO_SHORT,
        PASSWORD_TOO_LONG
    }
}
