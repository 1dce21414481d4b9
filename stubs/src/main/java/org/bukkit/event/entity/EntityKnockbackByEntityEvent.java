// Stand-in for Paper's EntityKnockbackByEntityEvent (not the real API).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.util.Vector;

/**
 * Unlike the server's event, this keeps no cause or force, only one knockback vector.
 */
public class EntityKnockbackByEntityEvent extends Event implements Cancellable {

    private final Entity entity;
    private final Entity source;
    private Vector knockback;

    public EntityKnockbackByEntityEvent(Entity entity, Entity source, Vector knockback) {
        this.entity = entity;
        this.source = source;
        this.knockback = knockback;
    }

    public Entity getEntity() {
        return entity;
    }

    public Entity getSourceEntity() {
        return source;
    }

    public Vector getFinalKnockback() {
        return knockback;
    }

    public void setFinalKnockback(Vector knockback) {
        this.knockback = knockback;
    }
}
