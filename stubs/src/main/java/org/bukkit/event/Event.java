// Stand-in for Bukkit's Event (not the real API). The cancel state lives here so each Cancellable
// event only has to declare the interface.
package org.bukkit.event;

public abstract class Event {

    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    /** Whether a part of an event goes ahead. */
    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
