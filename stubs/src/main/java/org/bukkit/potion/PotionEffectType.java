// Stand-in for the Bukkit API (not the real one).
package org.bukkit.potion;

public final class PotionEffectType {
    /**
     * Only BLINDNESS is defined in this stub, unlike Bukkit's full set of effect types.
     */
    public static final PotionEffectType BLINDNESS = new PotionEffectType("BLINDNESS");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
