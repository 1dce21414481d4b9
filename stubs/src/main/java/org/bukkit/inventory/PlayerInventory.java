// Stand-in for Bukkit's PlayerInventory (not the real API): 36 storage slots, one of them held in
// the main hand, and an off hand that the console never fills.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory {

    private final ItemStack[] storage = new ItemStack[36];
    private int heldSlot;

    public ItemStack[] getStorageContents() {
        return storage.clone();
    }

    public ItemStack getItemInMainHand() {
        return storage[heldSlot] == null ? new ItemStack(Material.AIR, 0) : storage[heldSlot];
    }

    public ItemStack getItemInOffHand() {
        return new ItemStack(Material.AIR, 0);
    }

    /** Stand-in helper: stacks onto a slot of the same material, else takes the first empty one. */
    public int addItem(Material material, int amount) {
        int free = -1;
        for (int i = 0; i < storage.length; i++) {
            if (storage[i] != null && storage[i].getType() == material) {
                storage[i].setAmount(storage[i].getAmount() + amount);
                return i;
            }
            if (storage[i] == null && free < 0) {
                free = i;
            }
        }
        if (free >= 0) {
            storage[free] = new ItemStack(material, amount);
        }
        return free;
    }

    /** Stand-in helper: selects the slot holding the material, adding one if none does. */
    public void hold(Material material) {
        int slot = addItem(material, 0);
        if (storage[slot].getAmount() == 0) {
            storage[slot].setAmount(1);
        }
        heldSlot = slot;
    }

    /** Stand-in helper: uses up one item of the main hand. */
    public void takeOneFromMainHand() {
        ItemStack held = storage[heldSlot];
        if (held != null && held.getAmount() > 1) {
            held.setAmount(held.getAmount() - 1);
        } else {
            storage[heldSlot] = null;
        }
    }
}
