// Stand-in for the Bukkit/Paper server API (not the real one): only what the plug-in calls.
package org.bukkit;

public class Location {
    private final double x;
    private final double y;
    private final double z;

    /**
     * No world argument, unlike Bukkit's Location.
     */
    public Location(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }
}
