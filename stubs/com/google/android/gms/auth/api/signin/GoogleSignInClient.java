// Stand-in for Google Play services' sign-in client: it opens the host's sign-in screen (see
// GoogleSignIn), and signs the app's account out, or revokes it with the scopes granted to it.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient
{
	private final GoogleSignInOptions options;

	GoogleSignInClient(GoogleSignInOptions options)
	{
		this.options = options;
	}

	public Intent getSignInIntent()
	{
		return new Intent("com.google.android.gms.auth.SIGN_IN").putExtra("requestEmail", options.requestEmail);
	}

	public Task<Void> signOut()
	{
		GoogleSignIn.lastAccount = null;
		return new Task<Void>(null, null);
	}

	public Task<Void> revokeAccess()
	{
		if (GoogleSignIn.lastAccount != null)
			GoogleSignIn.granted.remove(GoogleSignIn.lastAccount.getId());
		return signOut();
	}
}
