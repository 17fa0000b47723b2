// Stand-in for Play services' GoogleApiClient: holds the connected stand-in player (null when not
// connected) and what Games recorded for it: unlocked achievements, achievement steps, best scores.
package com.google.android.gms.common.api;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class GoogleApiClient {

    private String playerName;
    private final Set<String> unlocked = new LinkedHashSet<String>();
    private final Map<String, Integer> steps = new LinkedHashMap<String, Integer>();
    private final Map<String, Long> scores = new LinkedHashMap<String, Long>();

    /**
     * Connects at once here; the library connects asynchronously with callbacks.
     */
    public void connect(String playerName) {
        this.playerName = playerName;
    }

    public void disconnect() {
        playerName = null;
    }

    public boolean isConnected() {
        return playerName != null;
    }

    /** Live set of unlocked achievement ids. */
    public Set<String> getUnlockedAchievements() {
        return unlocked;
    }

    /** Live map: achievement id to the steps added so far. */
    public Map<String, Integer> getAchievementSteps() {
        return steps;
    }

    /** Live map: leaderboard id to the best score submitted. */
    public Map<String, Long> getSubmittedScores() {
        return scores;
    }
}
