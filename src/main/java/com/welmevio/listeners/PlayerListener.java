/*
 * Connects the server's join and quit events to AuthManager. A joining player either passes
 * tryAutoLogin or is put under restrictions. A leaving player first has the restrictions lifted
 * and then has its per-player state cleared.
 */
package com.welmevio.listeners;

import com.welmevio.managers.AuthManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Listener de entrada y salida de jugadores.
 * Al entrar: auto-login por IP o restricciones. Al salir: devuelve los items y termina la sesión.
 */
public class PlayerListener implements Listener {

    private final AuthManager authManager;

    public PlayerListener(AuthManager authManager) {
        this.authManager = authManager;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Restrictions are applied only when tryAutoLogin returns false, so a player logged in by
        // IP keeps its items and sight on joining.
        if (!authManager.tryAutoLogin(player)) {
            authManager.applyAuthRestrictions(player);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Restaurar el inventario antes de limpiar, para no guardar al jugador sin sus items
        authManager.removeAuthRestrictions(player);
        authManager.cleanupPlayer(player);
    }
}
