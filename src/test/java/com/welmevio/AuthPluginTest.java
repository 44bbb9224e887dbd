/*
 * Runs the plug-in end to end on a Server built over a fresh temporary folder. Each test types
 * console lines such as "join NAME IP", "NAME /command args" or "inv NAME" and checks the printed
 * text. restart() stops the server, which runs onDisable and so saves the accounts, then loads a
 * new server on the same folder. That is how the tests check what persists and how an edited
 * config.yml takes effect.
 */
package com.welmevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import com.welmevio.managers.DataManager;
import com.welmevio.models.PlayerData;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * El plugin tal como lo carga el servidor (stand-in de stubs/) desde su plugin.yml, con líneas de consola.
 */
class AuthPluginTest {

    @TempDir
    File root;
    /**
     * Shared by both servers of a restarted test. type() resets it before each line, while tests
     * that read it directly see everything printed since the last reset, including delayed kicks.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Server server;
    AuthPlugin plugin;

    @BeforeEach
    void start() throws Exception {
        server = new Server(root, new PrintStream(output, true, StandardCharsets.UTF_8));
        plugin = (AuthPlugin) server.loadPlugin(getClass().getClassLoader());
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
    }

    void restart() throws Exception {
        stop();
        start();
    }

    /** Escribe una línea en la consola y devuelve lo que el servidor mostró. */
    String type(String line) {
        // dispatch waits for the line to run on the main thread, so the buffer holds all of the
        // line's immediate output when this returns.
        output.reset();
        server.dispatch(line);
        return output.toString(StandardCharsets.UTF_8);
    }

    void assertShows(String expected, String line) {
        String shown = type(line);
        assertTrue(shown.contains(expected), line + " -> " + shown);
    }

    @Test
    void registerAuthenticatesAndRejectsMismatch() {
        type("join alice 127.0.0.2");
        assertShows("no coinciden", "alice /register secreto1 secreto2");
        // Success here also shows that the mismatched attempt created no account, since a repeated
        // register would answer that the player is already registered.
        assertShows("Te has registrado", "alice /register secreto1 secreto1");
        assertShows("Ya estás autenticado", "alice /login secreto1");
    }

    @Test
    void loginCountsAttemptsLeftThenSucceeds() throws Exception {
        type("join alice 127.0.0.2");
        type("alice /register secreto1 secreto1");
        restart();
        // Joining from a different IP after the restart keeps auto-login from applying, so /login
        // is needed.
        type("join alice 127.0.0.3");
        // One failure leaves 4, so five wrong tries are allowed in all; loginErrors shows that the
        // fifth one kicks.
        assertShows("Intentos restantes: §e4", "alice /login otra");
        assertShows("Te has autenticado", "alice /login secreto1");
    }

    @Test
    void changedPasswordReplacesTheOld() throws Exception {
        type("join alice 127.0.0.2");
        type("alice /register secreto1 secreto1");
        assertShows("Contraseña cambiada", "alice /changepassword secreto1 nuevo123");
        restart();
        type("join alice 127.0.0.3");
        // The old password failing after a restart shows that the new hash was saved, not only
        // kept in memory.
        assertShows("incorrecta", "alice /login secreto1");
        assertShows("Te has autenticado", "alice /login nuevo123");
    }

    @Test
    void registerErrors() {
        type("join alice 127.0.0.2");
        assertShows("Uso: /register", "alice /register secreto1");
        assertShows("al menos §e6", "alice /register corta corta");
        // 33 characters is one past the maximum of 32, while "corta" above has 5, one below the
        // minimum of 6.
        assertShows("más de §e32", "alice /register " + "x".repeat(33) + " " + "x".repeat(33));
        type("alice /register secreto1 secreto1");
        assertShows("Ya estás registrado", "alice /register secreto1 secreto1");
        // A line that starts with / is typed by the console, and each command refuses any sender
        // that is not a player.
        assertShows("[console] §cEste comando solo puede ser ejecutado por jugadores.", "/register a a");
    }

    @Test
    void loginErrors() throws Exception {
        type("join bob 127.0.0.2");
        assertShows("No estás registrado", "bob /login secreto1");
        assertShows("Uso: /login", "bob /login");
        assertShows("[console] §cEste comando solo", "/login a");
        type("bob /register secreto1 secreto1");
        restart();
        type("join bob 127.0.0.3");
        // Four failures leave one try; the fifth failure kicks, and a kicked player quits, so
        // getPlayer then gives null.
        for (int i = 0; i < 4; i++) {
            type("bob /login otra");
        }
        assertShows("[bob kicked] §8[§6Auth§8] §r§cDemasiados intentos fallidos.", "bob /login otra");
        assertNull(server.getPlayer("bob"));
    }

    @Test
    void changePasswordErrors() {
        type("join carol 127.0.0.2");
        assertShows("Debes autenticarte primero", "carol /changepassword secreto1 nuevo123");
        type("carol /register secreto1 secreto1");
        assertShows("Uso: /changepassword", "carol /changepassword secreto1");
        assertShows("La contraseña actual es incorrecta", "carol /changepassword otra nuevo123");
        assertShows("al menos §e6", "carol /changepassword secreto1 corta");
        assertShows("más de §e32", "carol /changepassword secreto1 " + "x".repeat(33));
        assertShows("[console] §cEste comando solo", "/changepassword a b");
    }

    @Test
    void joinHidesAndBlindsUntilRegister() {
        type("join dave 127.0.0.2 espada");
        // While restricted, the player holds nothing visible and is blinded; registering brings
        // the item back and lifts the blindness.
        assertShows("items [], armour [], blinded true", "inv dave");
        type("dave /register clave123 clave123");
        assertShows("items [espada], armour [], blinded false", "inv dave");
    }

    @Test
    void unauthenticatedPlayerIsKickedAfterTimeout() throws Exception {
        // Only auth-timeout is written, set to 1. The loop below waits at most 50 × 100 ms = 5 s
        // for the kick to remove the player.
        Files.writeString(new File(root, "plugins/AuthPlugin/config.yml").toPath(), "auth-timeout: 1\n");
        restart();
        type("join dave 127.0.0.2");
        for (int i = 0; i < 50 && server.getPlayer("dave") != null; i++) {
            Thread.sleep(100);
        }
        // The kick is printed by a delayed task rather than by a typed line, so the whole buffer
        // is searched.
        assertTrue(output.toString(StandardCharsets.UTF_8).contains("[dave kicked] §8[§6Auth§8] §r§cSe agotó"));
    }

    @Test
    void autoLoginOnlyFromTheLastIpWithinTheDuration() throws Exception {
        type("join erin 127.0.0.2");
        type("erin /register clave123 clave123");
        type("quit erin");
        // Rejoining from the IP of the last session logs the player in automatically.
        type("join erin 127.0.0.2");
        assertShows("Ya estás autenticado", "erin /login clave123");
        type("quit erin");
        type("join erin 127.0.0.3");
        // From a new IP there is no auto-login, so /changepassword is refused.
        assertShows("Debes autenticarte", "erin /changepassword clave123 clave456");
        type("quit erin");
        // A duration of 0 turns auto-login off even for the same IP.
        Files.writeString(new File(root, "plugins/AuthPlugin/config.yml").toPath(), "auto-login-duration: 0\n");
        restart();
        type("join erin 127.0.0.2");
        assertShows("Debes autenticarte", "erin /changepassword clave123 clave456");
    }

    @Test
    void quitGivesItemsBackAndEndsTheSession() throws Exception {
        type("join finn 127.0.0.2");
        type("finn /register clave123 clave123");
        type("quit finn");
        type("join finn 127.0.0.3 espada");
        Player finn = server.getPlayer("finn");
        assertShows("Debes autenticarte", "finn /changepassword clave123 clave456");
        type("quit finn");
        // The Player object outlives its session. After quit it holds its item in slot 0 again and
        // is no longer blinded.
        assertEquals("espada", String.valueOf(finn.getInventory().getContents()[0]));
        assertFalse(finn.hasPotionEffect(PotionEffectType.BLINDNESS));
        type("join finn 127.0.0.4 pala");
        Player waiting = server.getPlayer("finn");
        // finn is still online and restricted when restart runs onDisable, which must give pala
        // back.
        restart();
        assertEquals("pala", String.valueOf(waiting.getInventory().getContents()[0]));
    }

    @Test
    void logoutRestrictsAgainUntilLogin() {
        type("join gus 127.0.0.2 espada");
        type("gus /register clave123 clave123");
        Player gus = server.getPlayer("gus");
        // Armour is put on after registering, so logout has to take it away and login has to
        // return it.
        gus.getInventory().setArmorContents(new ItemStack[] {new ItemStack("casco")});
        assertTrue(plugin.getAuthManager().logout(gus));
        // logout gives true the first time and false once the player is already logged out.
        assertFalse(plugin.getAuthManager().logout(gus));
        assertShows("items [], armour [], blinded true", "inv gus");
        assertShows("Te has autenticado", "gus /login clave123");
        assertShows("items [espada], armour [casco], blinded false", "inv gus");
    }

    @Test
    void accountsFromIpv4AndIpv6SurviveARestart() throws Exception {
        type("join alice 127.0.0.2");
        type("alice /register secreto1 secreto1");
        type("join carol ::1");
        type("carol /register clave123 clave123");
        stop();
        Path db = new File(root, "plugins/AuthPlugin/players.db").toPath();
        assertFalse(Files.readString(db).contains("secreto1"));
        // Appends a malformed line that loading must skip; the loaded count stays at 2.
        Files.writeString(db, "roto:linea\n", StandardOpenOption.APPEND);
        output.reset();
        start();
        assertTrue(output.toString(StandardCharsets.UTF_8).contains("Cargados 2 jugadores registrados."));
        Map<String, PlayerData> accounts = new DataManager(plugin).getAllPlayerData();
        assertEquals("127.0.0.2", accounts.get("alice").getLastIp());
        // InetAddress writes the IPv6 loopback in full form, and that text is what gets stored.
        assertEquals("0:0:0:0:0:0:0:1", accounts.get("carol").getLastIp());
        type("join carol ::1");
        // carol rejoins from the same IPv6 address and is logged in automatically, while alice,
        // coming from a new IP, must use /login.
        assertShows("Ya estás autenticado", "carol /login clave123");
        type("join alice 127.0.0.3");
        assertShows("Te has autenticado", "alice /login secreto1");
    }
}
