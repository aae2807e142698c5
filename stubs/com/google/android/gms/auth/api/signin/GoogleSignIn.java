// Stand-in for Google Play services' sign-in entry point. It keeps what Play services keep for the
// app: the account signed in last and the scopes granted to each account. The sign-in and
// permission screens are the host's:
// - the sign-in screen (the client's getSignInIntent) finishes with a result Intent that carries
//   the chosen account as the extras "id" and "displayName"; with no "id" (a cancel),
//   getSignedInAccountFromIntent fails with ApiException;
// - the permission screen (requestPermissions) is opened with the account's "id" and the scope
//   URIs ("scopes") as extras; when its user presses OK, it calls grantPermissions with that
//   intent before it finishes, and hasPermissions holds from then on.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GoogleSignIn
{
	// Until sign-out or revoke.
	static GoogleSignInAccount lastAccount;
	// Scope URIs, by account id.
	static final Map<String, Set<String>> granted = new HashMap<String, Set<String>>();

	public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options)
	{
		return new GoogleSignInClient(options);
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context)
	{
		return lastAccount;
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data)
	{
		String id = (data != null) ? data.getStringExtra("id") : null;
		if (id == null)
			return new Task<GoogleSignInAccount>(null, new ApiException("sign-in cancelled"));
		lastAccount = new GoogleSignInAccount(id, data.getStringExtra("displayName"));
		return new Task<GoogleSignInAccount>(lastAccount, null);
	}

	public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes)
	{
		if (account == null || !granted.containsKey(account.getId()))
			return false;
		return granted.get(account.getId()).containsAll(Arrays.asList(uris(scopes)));
	}

	public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, Scope... scopes)
	{
		Intent intent = new Intent("com.google.android.gms.auth.PERMISSIONS");
		intent.putExtra("id", (account != null) ? account.getId() : null);
		intent.putExtra("scopes", uris(scopes));
		activity.startActivityForResult(intent, requestCode);
	}

	// Called by the host's permission screen, with the intent that opened it, when its user grants.
	public static void grantPermissions(Intent request)
	{
		String id = request.getStringExtra("id");
		if (id == null)
			return;
		if (!granted.containsKey(id))
			granted.put(id, new HashSet<String>());
		granted.get(id).addAll(Arrays.asList(request.getStringArrayExtra("scopes")));
	}

	private static String[] uris(Scope[] scopes)
	{
		String[] uris = new String[scopes.length];
		for (int i = 0; i < scopes.length; i++)
			uris[i] = scopes[i].getScopeUri();
		return uris;
	}
}
