// Stand-in for Google Play Games' leaderboard client: scores are logged under the tag "Games"
// with the player's id, and the leaderboards intent leads to the host's leaderboards screen.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class LeaderboardsClient
{
	private final GoogleSignInAccount account;

	LeaderboardsClient(GoogleSignInAccount account)
	{
		this.account = account;
	}

	public Task<Intent> getAllLeaderboardsIntent()
	{
		return new Task<Intent>(new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS"), null);
	}

	public void submitScore(String leaderboardId, long score)
	{
		Log.i("Games", "score " + leaderboardId + " " + score + " by " + account.getId());
	}
}
