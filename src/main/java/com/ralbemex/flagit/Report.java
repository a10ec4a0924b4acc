/*
 * Holds one player_reports row, as DatabaseManager.mapReport reads it.
 */
package com.ralbemex.flagit;

public record Report(
        int id,
        String reporter,
        String reported,
        String reason,
        String category,
        String status,
        String timestamp
) {}
