/*
 * Stand-in for the Facebook SDK's LoginButton. There is no Facebook sign-in here: a click reports
 * onSuccess with the current token when a test's own call has set an unexpired one, and onCancel
 * otherwise.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Facebook");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback == null)
                    return;
                AccessToken token = AccessToken.getCurrentAccessToken();
                if (token != null && !token.isExpired())
                    callback.onSuccess(new LoginResult(token));
                else
                    callback.onCancel();
            }
        });
    }

    public void setReadPermissions(String... permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}
