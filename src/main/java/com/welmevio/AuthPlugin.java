/*
 * Entry point of the Bukkit plug-in. onEnable builds one DataManager and one AuthManager that uses
 * it, then hands that AuthManager to the three command executors and to the join/quit listener.
 * onDisable first lifts restrictions for everyone still online and then saves the accounts. The
 * managers are only assigned inside onEnable, so they are still null if enabling failed before
 * reaching them, which is why onDisable checks each one.
 */
package com.welmevio;

import com.welmevio.commands.ChangePasswordCommand;
import com.welmevio.commands.LoginCommand;
import com.welmevio.commands.RegisterCommand;
import com.welmevio.listeners.PlayerListener;
import com.welmevio.managers.AuthManager;
import com.welmevio.managers.DataManager;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Clase principal del plugin de autenticación.
 * Carga la configuración y los jugadores registrados, y registra los comandos y el listener.
 */
public class AuthPlugin extends JavaPlugin {

    private DataManager dataManager;
    private AuthManager authManager;

    @Override
    public void onEnable() {
        // Copiar config.yml por defecto si no existe
        saveDefaultConfig();

        dataManager = new DataManager(this);
        authManager = new AuthManager(this, dataManager);

        // Registrar comandos
        getCommand("login").setExecutor(new LoginCommand(this, authManager));
        getCommand("register").setExecutor(new RegisterCommand(this, authManager));
        getCommand("changepassword").setExecutor(new ChangePasswordCommand(this, authManager));

        // Registrar eventos de entrada y salida
        getServer().getPluginManager().registerEvents(new PlayerListener(authManager), this);
    }

    @Override
    public void onDisable() {
        // Devolver los items a quien no se autenticó: el servidor guarda a los jugadores tras desactivar los plugins
        if (authManager != null) {
            getServer().getOnlinePlayers().forEach(authManager::removeAuthRestrictions);
        }

        // Guardado síncrono: no se pierde nada por un guardado asíncrono pendiente
        if (dataManager != null) {
            dataManager.saveData();
        }
    }

    public AuthManager getAuthManager() {
        return authManager;
    }
}
