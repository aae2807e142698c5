/*
 * Robolectric tests of GooglePlusBridge's login and games flow. Each bridge call posts work to the
 * UI thread. screen() drains that work and returns the next screen started for result, and
 * receiveResult plays back what that screen answers. Request code 2224 marks the sign-in screen,
 * 1122 the games permission screen and 12345 the leaderboard. Replies to Unity are read from the
 * "Unity" log and games calls from the "Games" log. start() inits with "GP" and "On", clears the
 * default account, then drains and clears the log, so each test sees only its own messages.
 */
package com.brarotra;

import static com.brarotra.GoogleBridgeInitTest.logs;
import static com.brarotra.GoogleBridgeInitTest.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.brarotra.googleplatform.GoogleConnector;
import com.brarotra.sl.UnityPlayerActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GooglePlusBridgeTest
{
	/**
	 * Shadow of the activity, used to read the screens it started and to hand results back to it.
	 */
	ShadowActivity activity;

	@Before
	public void start()
	{
		activity = shadowOf(Robolectric.buildActivity(UnityPlayerActivity.class).setup().get());
		GooglePlusBridge.initSDK("GP", "On");
		GooglePlusBridge.cleanDefaultAccount();
		// Drains the UI thread so the init messages are logged before ShadowLog.clear drops them.
		unity();
		ShadowLog.clear();
	}

	// Runs the UI thread and gives the screen it opened for result, if any.
	IntentForResult screen()
	{
		shadowOf(Looper.getMainLooper()).idle();
		// Gives null when nothing was started for result.
		return activity.getNextStartedActivityForResult();
	}

	// Logs in; the host's sign-in screen hands back the account.
	void login(String id)
	{
		GooglePlusBridge.login();
		IntentForResult signIn = screen();
		assertEquals(2224, signIn.requestCode);
		// The sign-in result carries the account id in the "id" extra.
		activity.receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("id", id));
	}

	@Test
	public void loginThroughSignInScreen()
	{
		login("g1");
		GooglePlusBridge.login();
		GooglePlusBridge.logout();
		GooglePlusBridge.login();
		// Neither the repeated login nor the login after logout opens a sign-in screen.
		assertNull(screen());
		GooglePlusBridge.cleanDefaultAccount();
		GooglePlusBridge.login();
		IntentForResult signIn = screen();
		// The cancel and then an OK result without an id extra; the expected replies all still
		// name g1.
		activity.receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
		activity.receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
		String ok = "GP.On: {\"act\":2,\"err\":1,\"ext\":\"g1\"}";
		assertEquals(List.of(ok, ok, ok), unity());
	}

	// Before any login there is no sign-in client: the games screens open sign-in.
	@Test
	public void gamesScreensBeforeLoginOpenSignIn() throws Exception
	{
		Field client = GoogleConnector.class.getDeclaredField("mGoogleSignInClient");
		client.setAccessible(true);
		// Clearing the private client through reflection puts GoogleConnector back into the state
		// before any login.
		client.set(GoogleConnector.instance, null);
		GooglePlusBridge.showGoogleLeaderBoard();
		assertEquals(2224, screen().requestCode);
		// Cleared again so the achievement call also starts with no client.
		client.set(GoogleConnector.instance, null);
		GooglePlusBridge.showGoogleAchievement();
		assertEquals(2224, screen().requestCode);
	}

	@Test
	public void gamesNeedPermission()
	{
		login("g2");
		GooglePlusBridge.checkGooglePlusGames();
		IntentForResult permission = screen();
		// While permission is pending, the leaderboard, achievement and unlock calls below open no
		// screen.
		assertEquals(1122, permission.requestCode);
		GooglePlusBridge.showGoogleLeaderBoard();
		GooglePlusBridge.showGoogleAchievement();
		GooglePlusBridge.unlockGoogleAchievement("a1");
		assertNull(screen());
		// The user grants on the permission screen.
		GoogleSignIn.grantPermissions(permission.intent);
		activity.receiveResult(permission.intent, Activity.RESULT_OK, null);
		GooglePlusBridge.showGoogleLeaderBoard();
		IntentForResult board = screen();
		assertEquals(12345, board.requestCode);
		GooglePlusBridge.unlockGoogleAchievement("a1");
		GooglePlusBridge.sendGoogleLeaderBoardScore("b1", 50);
		activity.receiveResult(board.intent, 10001, null);
		// Granted before: answered without a screen.
		GooglePlusBridge.checkGooglePlusGames();
		assertNull(screen());
		// In order: the login, the permission grant, a reply after the leaderboard result, and the
		// second check.
		assertEquals(List.of("GP.On: {\"act\":2,\"err\":1,\"ext\":\"g2\"}", "GP.On: {\"act\":103,\"err\":1}",
			"GP.On: {\"act\":3,\"err\":1}", "GP.On: {\"act\":103,\"err\":1}"), unity());
		// The unlock made before permission was granted is not logged; both calls after it name
		// account g2.
		assertEquals(List.of("unlock a1 by g2", "score b1 50 by g2"), logs("Games"));
	}
}
