// Stand-in for the Bukkit/Paper server API (not the real one): only what the plug-in calls.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** An online player; what is shown to them is printed to the server's output. */
public class Player implements CommandSender {
    private final String name;
    private final UUID uniqueId;
    private final PrintStream out;
    private final Set<String> permissions = new HashSet<>();
    private InventoryView openInventory;

    public Player(String name, UUID uniqueId, PrintStream out) {
        this.name = name;
        this.uniqueId = uniqueId;
        this.out = out;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    /** Only nodes granted with {@link #addPermission(String)}. */
    public boolean hasPermission(String node) {
        // Unlike Bukkit, op status and plugin.yml permission defaults grant nothing here.
        return permissions.contains(node);
    }

    public void addPermission(String node) {
        permissions.add(node);
    }

    @Override
    public void sendMessage(String message) {
        out.println("[" + name + "] " + message);
    }

    /** Prints the menu's title and one line a slot that holds an item. */
    public InventoryView openInventory(Inventory inventory) {
        openInventory = new InventoryView(inventory, this);
        out.println("[" + name + "] opens \"" + openInventory.getTitle() + "\"");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                out.println("  " + slot + " " + item.getType() + " " + item.getItemMeta().getDisplayName()
                        + (item.getItemMeta().getLore().isEmpty() ? "" : " | " + String.join(" | ", item.getItemMeta().getLore())));
            }
        }
        return openInventory;
    }

    public InventoryView getOpenInventory() {
        return openInventory;
    }
}
