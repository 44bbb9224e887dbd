/*
 * Keeps every account record in memory, keyed by the lower-cased player name so that lookups
 * ignore case, and mirrors the whole map to players.db in the plugin's data folder. The
 * constructor loads the file once. Each change (a registration, a login update or a password
 * change) edits the map and then schedules a full rewrite of the file on an async task. The
 * concurrent map lets that background write iterate while the main thread keeps changing entries.
 */
package com.welmevio.managers;

import com.welmevio.AuthPlugin;
import com.welmevio.models.PlayerData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Gestor de persistencia de datos de jugadores.
 * Almacena la información en un archivo plain-text (players.db).
 */
public class DataManager {

    private final AuthPlugin plugin;
    private final File dataFile;
    private final Map<String, PlayerData> playerDataMap = new ConcurrentHashMap<>();

    public DataManager(AuthPlugin plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "players.db");
        loadData();
    }

    /**
     * Carga todos los datos de jugadores desde el archivo.
     */
    public void loadData() {
        // The map is cleared first so that a reload replaces what is in memory instead of merging
        // with it; if there is no file, the map stays empty.
        playerDataMap.clear();

        if (!dataFile.exists()) {
            return;
        }

        try (BufferedReader reader = new BufferedReader(new FileReader(dataFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Blank lines and lines starting with # are skipped, which is how the two header
                // lines written by saveData are ignored on load.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                PlayerData data = PlayerData.deserialize(line);
                if (data != null) {
                    // Lines that deserialize to null are dropped without a message, and if two
                    // lines share a name in any letter case, the later one wins.
                    playerDataMap.put(data.getPlayerName().toLowerCase(), data);
                }
            }
            plugin.getLogger().info("Cargados " + playerDataMap.size() + " jugadores registrados.");
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Error al cargar la base de datos de jugadores", e);
        }
    }

    /**
     * Guarda todos los datos de jugadores al archivo.
     * Sincronizado: los guardados en segundo plano no escriben el archivo a la vez.
     */
    public synchronized void saveData() {
        // The whole file is rewritten from the map every time, and FileWriter truncates the old
        // contents before writing.
        try {
            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdirs();
            }

            try (BufferedWriter writer = new BufferedWriter(new FileWriter(dataFile))) {
                writer.write("# AuthPlugin - Base de datos de jugadores");
                writer.newLine();
                writer.write("# Formato: nombre:hash:ip:lastLogin:registeredAt");
                writer.newLine();
                for (PlayerData data : playerDataMap.values()) {
                    writer.write(data.serialize());
                    writer.newLine();
                }
            }
        } catch (IOException e) {
            // Errors are only logged and the data in memory is kept, so the next save tries the
            // full write again.
            plugin.getLogger().log(Level.SEVERE, "Error al guardar la base de datos de jugadores", e);
        }
    }

    /**
     * Guarda los datos de forma asíncrona para no bloquear el hilo principal.
     */
    public void saveDataAsync() {
        // Each call schedules its own task; overlapping tasks wait on the synchronized saveData,
        // and each one writes the map as it stands when that task runs.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, this::saveData);
    }

    /**
     * Verifica si un jugador está registrado.
     */
    public boolean isRegistered(String playerName) {
        return playerDataMap.containsKey(playerName.toLowerCase());
    }

    /**
     * Obtiene los datos de un jugador.
     */
    public PlayerData getPlayerData(String playerName) {
        return playerDataMap.get(playerName.toLowerCase());
    }

    /**
     * Registra un nuevo jugador.
     */
    public void registerPlayer(String playerName, String hashedPassword, String ip) {
        PlayerData data = new PlayerData(playerName, hashedPassword, ip);
        // This overwrites any existing entry under the same lower-cased name, so callers check
        // isRegistered first.
        playerDataMap.put(playerName.toLowerCase(), data);
        saveDataAsync();
    }

    /**
     * Actualiza el último login y la IP de un jugador.
     */
    public void updatePlayerLogin(String playerName, String ip) {
        PlayerData data = playerDataMap.get(playerName.toLowerCase());
        // Unknown names are ignored and nothing is saved.
        if (data != null) {
            data.setLastIp(ip);
            data.setLastLogin(System.currentTimeMillis());
            saveDataAsync();
        }
    }

    /**
     * Cambia la contraseña de un jugador.
     */
    public void changePassword(String playerName, String newHashedPassword) {
        PlayerData data = playerDataMap.get(playerName.toLowerCase());
        if (data != null) {
            data.setHashedPassword(newHashedPassword);
            saveDataAsync();
        }
    }

    /**
     * Obtiene todos los datos de jugadores.
     */
    public Map<String, PlayerData> getAllPlayerData() {
        // Returns a copy of the map, so adding or removing entries in it leaves this manager's map
        // unchanged, but the PlayerData objects inside are the same ones held here.
        return new HashMap<>(playerDataMap);
    }
}
