/*
 * Wires four buttons: Facebook sign-in, the email sign-in screen, the email sign-up screen, and
 * going on directly. Facebook answers through callbackManager, which onActivityResult must feed,
 * and a successful login passes its token to getLoginFacebookAPI. The email screens come back
 * through onActivityResult with EMAIL_LOGIN. A RESULT_OK there and the skip button both end in
 * goOn.
 */
package com.minovan.inc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

/**
 * Sign-in choices: Facebook, email sign in, email sign up, or going on without an account. The
 * "from" extra ("init", "Splashscreen" or "settings") decides where a sign-in leads.
 */
public class LoginActivity extends RequestMethods {

	/**
	 * Sign-in and sign-up both use this code, so onActivityResult treats an OK from either screen
	 * the same way.
	 */
	private static final int EMAIL_LOGIN = 2;

	CallbackManager callbackManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_page);
		loadFonts();
		scaleAllTextAndViews(this, (ViewGroup) getWindow().getDecorView());
		setTypefaceAllText(this, (ViewGroup) getWindow().getDecorView(), GothamRoundedMedium);

		// Reaching this screen ends the first-run setup
		if ("init".equals(getIntent().getStringExtra("from"))) {
			// commit writes synchronously, so the flag is on disk before the rest of onCreate
			// runs.
			SharedPreferences.Editor editor = getSharedPreferences("SetupFile", Context.MODE_PRIVATE).edit();
			editor.putBoolean("SetupComplete", true);
			editor.commit();
		}

		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult result) {
				// Only the Facebook access token string is passed on, and this callback starts no
				// screen itself.
				getLoginFacebookAPI(LoginActivity.this, result.getAccessToken().getToken());
			}

			// A cancelled Facebook login leaves the user on this screen with no message.
			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException error) {
				Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		});

		findViewById(R.id.button_facebook).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList(permissions));
			}
		});

		findViewById(R.id.button_email).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(LoginActivity.this, LoginEmail.class), EMAIL_LOGIN);
				overridePendingTransition(R.anim.slideleft, R.anim.slideright);
			}
		});

		findViewById(R.id.button_signup).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(LoginActivity.this, SignUpEmail.class), EMAIL_LOGIN);
				overridePendingTransition(R.anim.slideleft, R.anim.slideright);
			}
		});

		findViewById(R.id.button_skip).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goOn();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This runs for every result, before the EMAIL_LOGIN check, so the Facebook SDK can finish
		// a login that the Facebook button started.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		// LoginEmail and SignUpEmail have stored the token when they answer RESULT_OK
		if (requestCode == EMAIL_LOGIN && resultCode == RESULT_OK) {
			goOn();
		}
	}

	/**
	 * Leads on as getLoginFacebookAPI does: back to Settings when it came from there, else MainMenu.
	 */
	void goOn() {
		// Any "from" other than "settings", including a missing extra, goes to MainMenu.
		if (!"settings".equals(getIntent().getStringExtra("from"))) {
			startActivity(new Intent(this, MainMenu.class));
			overridePendingTransition(R.anim.slideleft, R.anim.slideright);
			finish();
		} else {
			// On this path, finish comes before Settings starts, and the exit uses the slide_down
			// animation instead of the sideways slide.
			finish();
			startActivity(new Intent(this, Settings.class));
			overridePendingTransition(R.anim.do_nothing, R.anim.slide_down);
		}
	}
}
