// Stand-in for the Facebook SDK's LoginButton: a plain button whose tap starts the sign-in
// activity for a result with request code 64206; the host answers it.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.List;

public class LoginButton extends Button {
    /** The action of the sign-in activity this button starts. */
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";

    private List<String> readPermissions;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Facebook");
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts an activity by an action the host must answer, unlike the SDK's button,
                // which runs LoginManager's own login flow.
                Intent intent = new Intent(ACTION_LOGIN);
                if (readPermissions != null) {
                    intent.putExtra("permissions", readPermissions.toArray(new String[0]));
                }
                findActivity().startActivityForResult(intent, LoginManager.REQUEST_CODE);
            }
        });
    }

    public void setReadPermissions(String... permissions) {
        readPermissions = Arrays.asList(permissions);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).register(LoginManager.REQUEST_CODE, callback);
    }

    private Activity findActivity() {
        Context context = getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }
}
