// Stand-in for the Bukkit/Paper server API (not the real one): only what the plug-in calls.
package org.bukkit.entity;

/** Only the entity types that the plug-in's YAML files name. */
public enum EntityType {
    ZOMBIE
}
