// Stand-in for the Bukkit API (not the real one).
package org.bukkit.inventory;

/** An item, known by its type's name (as typed after "join NAME IP"). */
public class ItemStack {
    private final String type;

    public ItemStack(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
