// Stand-in for the Play Games API: records achievements and scores on the connected stand-in client;
// the achievement and leaderboard screens are plain Intents. A client not connected throws.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {

    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";

    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();

    public static void signOut(GoogleApiClient client) {
        connected(client).disconnect();
    }

    private static GoogleApiClient connected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected");
        }
        return client;
    }

    public static final class Achievements {

        public void unlock(GoogleApiClient client, String id) {
            connected(client).getUnlockedAchievements().add(id);
        }

        public void increment(GoogleApiClient client, String id, int steps) {
            Integer sofar = connected(client).getAchievementSteps().get(id);
            // Steps add up with no cap here, unlike Play Games, which stops at the achievement's
            // total.
            client.getAchievementSteps().put(id, (sofar == null ? 0 : sofar) + steps);
        }

        public Intent getAchievementsIntent(GoogleApiClient client) {
            connected(client);
            return new Intent(ACTION_SHOW_ACHIEVEMENTS);
        }
    }

    public static final class Leaderboards {

        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            Long best = connected(client).getSubmittedScores().get(leaderboardId);
            // This stub always keeps the higher score as best, while Play Games also has
            // leaderboards where a lower score ranks better.
            if (best == null || score > best) {
                client.getSubmittedScores().put(leaderboardId, score);
            }
        }

        public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            connected(client);
            return new Intent(ACTION_SHOW_LEADERBOARDS);
        }
    }
}
