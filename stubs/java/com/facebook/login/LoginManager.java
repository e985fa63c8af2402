package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's login (a sign-in service that can't be reached here). A login
 * answers at once as if the person accepted: the phone's current Facebook token, or a token for the
 * phone's one Facebook person, the same after each sign-out.
 */
public class LoginManager {

	private static final LoginManager instance = new LoginManager();

	private static final String personToken = "fb-" + UUID.randomUUID();

	private FacebookCallback<LoginResult> callback;

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		if (AccessToken.getCurrentAccessToken() == null)
			AccessToken.setCurrentAccessToken(new AccessToken(personToken));
		if (callback != null)
			callback.onSuccess(new LoginResult(AccessToken.getCurrentAccessToken()));
	}
}
