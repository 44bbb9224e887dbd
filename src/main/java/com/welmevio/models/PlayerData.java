/*
 * Holds one player's account record (name, password hash, last IP and two millisecond timestamps)
 * and converts it to and from a single colon-separated line. The first constructor stamps both
 * times with the current clock for a new account; the second restores stored values, as
 * deserialize does.
 */
package com.welmevio.models;

import java.util.Arrays;

public class PlayerData {

    /**
     * The name is final and has no setter, like registeredAt, so both stay fixed after
     * construction.
     */
    private final String playerName;
    private String hashedPassword;
    private String lastIp;
    private long lastLogin;
    private long registeredAt;

    public PlayerData(String playerName, String hashedPassword, String lastIp) {
        this.playerName = playerName;
        this.hashedPassword = hashedPassword;
        this.lastIp = lastIp;
        this.lastLogin = System.currentTimeMillis();
        this.registeredAt = System.currentTimeMillis();
    }

    public PlayerData(String playerName, String hashedPassword, String lastIp, long lastLogin, long registeredAt) {
        this.playerName = playerName;
        this.hashedPassword = hashedPassword;
        this.lastIp = lastIp;
        this.lastLogin = lastLogin;
        this.registeredAt = registeredAt;
    }

    public String getPlayerName() { return playerName; }

    public String getHashedPassword() { return hashedPassword; }

    public String getLastIp() { return lastIp; }

    public long getLastLogin() { return lastLogin; }

    public long getRegisteredAt() { return registeredAt; }

    public void setHashedPassword(String hashedPassword) { this.hashedPassword = hashedPassword; }

    public void setLastIp(String lastIp) { this.lastIp = lastIp; }

    public void setLastLogin(long lastLogin) { this.lastLogin = lastLogin; }

    /**
     * Joins the fields with ':' in the order deserialize reads them back. Only the IP may contain ':'
     * (IPv6): deserialize takes it as everything between the hash and the two timestamps.
     */
    public String serialize() {
        return playerName + ":" + hashedPassword + ":" + lastIp + ":" + lastLogin + ":" + registeredAt;
    }

    public static PlayerData deserialize(String line) {
        String[] parts = line.split(":");
        // Short lines give null, but a non-numeric timestamp makes Long.parseLong throw instead.
        if (parts.length < 5) return null;
        int last = parts.length - 1;
        // For "bob:h:::1:100:200", split gives seven parts, last is 6, and parts 2 to 4 ("", "",
        // "1") rejoin as "::1".
        String ip = String.join(":", Arrays.copyOfRange(parts, 2, last - 1));
        return new PlayerData(parts[0], parts[1], ip,
                Long.parseLong(parts[last - 1]), Long.parseLong(parts[last]));
    }
}
