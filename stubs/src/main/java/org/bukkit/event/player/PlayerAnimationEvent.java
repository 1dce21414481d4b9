// Stand-in for Bukkit's PlayerAnimationEvent (not the real API).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerAnimationEvent extends PlayerEvent {

    public PlayerAnimationEvent(Player player) {
        super(player);
    }
}
