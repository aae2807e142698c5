// Stand-in for Google Play Games' achievement client: unlocks are logged under the tag "Games"
// with the player's id, and the achievements intent leads to the host's achievements screen.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class AchievementsClient
{
	private final GoogleSignInAccount account;

	AchievementsClient(GoogleSignInAccount account)
	{
		this.account = account;
	}

	public Task<Intent> getAchievementsIntent()
	{
		return new Task<Intent>(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"), null);
	}

	public void unlock(String achievementId)
	{
		Log.i("Games", "unlock " + achievementId + " by " + account.getId());
	}
}
