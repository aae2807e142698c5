/*
 * Holds one shared Google sign-in session for the Unity game and gates the Play Games leaderboard
 * and achievement calls on it. connectGoogle builds a GoogleSignInClient on first use and launches
 * the sign-in activity. The activity's result must be passed to handleSignInResult, which caches
 * the account and reports its ID through the registered GoogleLoginCallback. checkGooglePlusGames
 * then makes sure the games scope is granted and sets gamesOk. Every Games call runs only when
 * canInvokeAPI holds and gamesOk is true. Play services availability is read from the static
 * errorcode as a ConnectionResult status.
 */
package com.brarotra.googleplatform;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.brarotra.CommonDefine;
import com.brarotra.GooglePlusBridge;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleConnector {
    /**
     * Eagerly created singleton, so every caller shares the session fields below.
     */
    public static final GoogleConnector instance = new GoogleConnector();
    //check if Google Play Service Available
    public static int errorcode = 0;
    //login callback
    private GoogleLoginCallback loginCallback;

    //google client
    private GoogleSignInAccount mGoogleSignInAccount;
    /**
     * Built once in connectGoogle and then reused. disconnectGoogle signs out through it but does
     * not clear it.
     */
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Games API calls run only while this is true. It is set by checkGooglePlusGames or by any
     * result with request code PERMISSION_REQUEST_GAMES.
     */
    private Boolean gamesOk = false;

    private GoogleConnector() {

    }

    /**
     * Only one callback is kept: a later call replaces the earlier one, and null turns reporting
     * off.
     */
    public void setLoginCallback(GoogleLoginCallback callback) {
        loginCallback = callback;
    }

    /**
     * Does nothing unless errorcode is SUCCESS. With a cached account whose ID is non-empty, the
     * callback fires at once with no UI; otherwise the sign-in activity starts. The options ask
     * for the default sign-in plus email.
     */
    public void connectGoogle() {
        if (isGooglePlayAvailableInternal()) {
            //no client yet
            if (mGoogleSignInClient == null) {
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();
                mGoogleSignInClient = GoogleSignIn.getClient(UnityPlayer.currentActivity, gso);
                signIn();
            } else {
                if (mGoogleSignInAccount != null) {
                    String gid = mGoogleSignInAccount.getId();
                    if (gid != null
                            && gid.length() > 0) {
                        if (loginCallback != null) {
                            loginCallback.onLoginFinished(gid);
                        }
                    } else {
                        signIn();
                    }
                } else {
                    signIn();
                }
            }
        }
    }

    private void signIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The activity has to pass the result for request code GooglePlusSignin2 on to
        // handleSignInResult.
        UnityPlayer.currentActivity.startActivityForResult(signInIntent, CommonDefine.GooglePlusSignin2);
    }

    /**
     * PERMISSION_REQUEST_GAMES sets gamesOk whatever the response code is. Every other code is
     * parsed as a sign-in result, so only PERMISSION_REQUEST_GAMES and GooglePlusSignin2 should be
     * forwarded here.
     */
    public void handleSignInResult(int requestCode, int responseCode, Intent intent) {
        // games permission request result
        if (requestCode == CommonDefine.PERMISSION_REQUEST_GAMES) {
            gamesOk = true;
            return;
        }

        // The Task returned from this call is always completed, no need to attach
        // a listener.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
        // getResult throws ApiException when sign-in failed or was cancelled. That exception is
        // swallowed, so the previously cached account stays and no callback fires.
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            mGoogleSignInAccount = account;
            String gid = account.getId();
            if (gid != null && gid.length() > 0 && loginCallback != null) {
                loginCallback.onLoginFinished(gid);
            }
        } catch (ApiException apiException) {
        }
    }

    /**
     * Returns true only for SUCCESS. For SERVICE_VERSION_UPDATE_REQUIRED it returns false and
     * posts a dialog linking to the Play Store page, so each call in that state, including every
     * canInvokeAPI check, shows another dialog.
     */
    private boolean isGooglePlayAvailableInternal() {
        boolean ret = false;
        try {
            if (errorcode == ConnectionResult.SUCCESS) {
                ret = true;
            } else {
                ret = false;
            }

            if (errorcode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED && UnityPlayer.currentActivity != null) {
                //means gp version not suitable, need upgrade
                //upgrade from market
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog alertDialog = new AlertDialog.Builder(UnityPlayer.currentActivity).setTitle("Upgrade")
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setMessage("Need Upgrade Google Play Service from https://play.google.com/store/apps/details?id=com.google.android.gms")
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms"));
                                        UnityPlayer.currentActivity.startActivity(intent);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null).create();

                        alertDialog.show();
                    }
                });
            }
        } catch (Exception e) {
            Log.e("G+", e.getMessage());
        }
        return ret;
    }

    /**
     * Unlike the internal check, this counts update-required as available, so a caller may see
     * true here while connectGoogle only shows the upgrade dialog.
     */
    public boolean isGooglePlayAvailable() {
        if (errorcode == ConnectionResult.SUCCESS
                || errorcode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            return true;
        }

        return false;
    }

    /**
     * If the games scope is missing, it is requested under PERMISSION_REQUEST_GAMES and handled in
     * handleSignInResult. Otherwise Unity is sent {"act":103,"err":1} at once.
     */
    public void checkGooglePlusGames() {
        // Cleared first so Games calls pause until the permission result or the immediate success
        // branch sets it again.
        gamesOk = false;
        if (!GoogleSignIn.hasPermissions(mGoogleSignInAccount, Games.SCOPE_GAMES_LITE)) {
            // The request passes the library's last signed-in account, not the cached
            // mGoogleSignInAccount.
            GoogleSignIn.requestPermissions(
                    UnityPlayer.currentActivity,
                    CommonDefine.PERMISSION_REQUEST_GAMES,
                    GoogleSignIn.getLastSignedInAccount(UnityPlayer.currentActivity),
                    Games.SCOPE_GAMES_LITE);
        } else {
            JSONObject jo = new JSONObject();
            try {
                gamesOk = true;
                jo.put(CommonDefine.action, CommonDefine.Action_Permission);
                jo.put(CommonDefine.error, CommonDefine.ERROR_SUCCESS);
                GooglePlusBridge.unity3dSendMessage(jo.toString());
            } catch (JSONException e) {
            }
        }
    }

    public void showGoogleLeaderBoard()
    {
        // Falls back to connectGoogle, which builds the client and signs in, only when there is no
        // account or client. With an account but gamesOk false, nothing happens.
        if (canInvokeAPI())
        {
            if (gamesOk) {
                Games.getLeaderboardsClient(UnityPlayer.currentActivity, mGoogleSignInAccount)
                        .getAllLeaderboardsIntent()
                        .addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent intent) {
                                // GooglePlusBridge.handleActivityResult handles the result, as it
                                // does for GOOGLE_REQUEST_ACHIEVEMENTS below.
                                UnityPlayer.currentActivity.startActivityForResult(intent, CommonDefine.GOOGLE_REQUEST_LEADERBOARDS);
                            }
                        });
            }
        }
        else
            connectGoogle();
    }

    /**
     * Skipped without notice when not signed in or when gamesOk is false; the submission result is
     * not observed.
     */
    public void sendGoogleLeaderBoardScore(String leaderBoardId, int val)
    {
        if (canInvokeAPI() && gamesOk)
        {
            Games.getLeaderboardsClient(UnityPlayer.currentActivity, mGoogleSignInAccount)
                    .submitScore(leaderBoardId, val);
        }
    }

    public void showGoogleAchievementUI()
    {
        if (canInvokeAPI())
        {
            if (gamesOk) {
                Games.getAchievementsClient(UnityPlayer.currentActivity, mGoogleSignInAccount)
                        .getAchievementsIntent()
                        .addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent intent) {
                                UnityPlayer.currentActivity.startActivityForResult(intent, CommonDefine.GOOGLE_REQUEST_ACHIEVEMENTS);
                            }
                        });
            }
        }
        else
            connectGoogle();
    }

    /**
     * Null when no account is cached, no client exists, or errorcode is not SUCCESS.
     */
    public String getDisplayName() {
        if (canInvokeAPI())
            return mGoogleSignInAccount.getDisplayName();
        else
            return null;
    }

    /**
     * Signs out but leaves mGoogleSignInAccount and gamesOk as they are, so canInvokeAPI can still
     * pass and connectGoogle can report the cached ID afterwards.
     */
    public void disconnectGoogle() {
        if (mGoogleSignInClient != null){
            signOut();
        }
    }

    /**
     * The cached account is cleared at once without waiting for the revoke to finish, so the next
     * connectGoogle starts a fresh sign-in.
     */
    public void cleanDefaultAccount() {
        if (canInvokeAPI())
        {
            revokeAccess();
            mGoogleSignInAccount = null;
        }
    }

    private void revokeAccess()
    {
        // The completion listener is empty, so revoke failures go unreported.
        mGoogleSignInClient.revokeAccess().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
            }
        });
    }

    private void signOut()
    {
            mGoogleSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                }
            });
    }

    /**
     * Checks both client and account because both are null until connectGoogle runs and a sign-in
     * succeeds; it also carries the upgrade-dialog side effect of isGooglePlayAvailableInternal.
     */
    private boolean canInvokeAPI() {
        return isGooglePlayAvailableInternal() && mGoogleSignInAccount != null && mGoogleSignInClient != null;
    }

    /**
     * Uses the same gating as score submission: nothing happens unless signed in with gamesOk set.
     */
    public void unlockGoogleAchievement(String achieveId) {
        if (canInvokeAPI() && gamesOk) {
            Games.getAchievementsClient(UnityPlayer.currentActivity, mGoogleSignInAccount)
                    .unlock(achieveId);
        }
    }


    /**
     * Called with the Google account ID, and only when that ID is non-empty.
     */
    public interface GoogleLoginCallback {
        void onLoginFinished(String loginId);
    }
}
