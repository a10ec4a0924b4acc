/*
 * Keeps, for each cooldown type and player UUID, the time of last use in milliseconds. It answers
 * whether that use is still within the configured cooldown. Callers check with isOnCooldown and
 * getSecondsLeft and record with setCooldown. The length is reread from config on every call.
 */
package com.ralbemex.flagit;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CooldownManager {

    public enum Type {
        REPORT,
        BUG
    }

    /**
     * Holds one map per Type, filled in the static block. ConcurrentHashMap lets command and async
     * threads read and write entries at the same time.
     */
    private static final Map<Type, ConcurrentHashMap<UUID, Long>> cooldowns = new EnumMap<>(Type.class);

    static {
        for (Type type : Type.values()) {
            cooldowns.put(type, new ConcurrentHashMap<>());
        }
    }

    private static long cooldownMillis() {
        // The config value is in seconds, default 30, so 30 becomes 30000 ms.
        return Main.getInstance().getConfig().getLong("cooldown", 30) * 1000L;
    }

    public static boolean isOnCooldown(Type type, UUID playerId) {
        Long lastUse = cooldowns.get(type).get(playerId);
        if (lastUse == null) return false;
        return System.currentTimeMillis() - lastUse < cooldownMillis();
    }

    public static int getSecondsLeft(Type type, UUID playerId) {
        Long lastUse = cooldowns.get(type).get(playerId);
        if (lastUse == null) return 0;
        long remaining = cooldownMillis() - (System.currentTimeMillis() - lastUse);
        // Rounds up so any leftover time shows as at least one second: 1500 ms left gives (1500 +
        // 999) / 1000 = 2.
        return remaining > 0 ? (int) ((remaining + 999) / 1000) : 0;
    }

    public static void setCooldown(Type type, UUID playerId) {
        ConcurrentHashMap<UUID, Long> map = cooldowns.get(type);
        long now = System.currentTimeMillis();
        long expiry = cooldownMillis();
        // Drop entries that can no longer block anyone before inserting.
        map.values().removeIf(last -> now - last >= expiry);
        map.put(playerId, now);
    }

    public static void clearCooldown(Type type, UUID playerId) {
        cooldowns.get(type).remove(playerId);
    }
}
