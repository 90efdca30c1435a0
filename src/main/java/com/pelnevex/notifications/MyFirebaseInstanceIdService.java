/*
 * Receives refreshed Firebase Instance ID tokens and hands each one to a single listener kept in a
 * static field, so only the object that last called setUpdateListener is told about a new token.
 */
package com.pelnevex.notifications;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService
{
    private static final String TAG = "MyFirebaseIIDService";
    private static TokenUpdateListener mListener;

    /**
     * Receives refreshed InstanceID tokens.
     */
    public interface TokenUpdateListener
    {
        void sendRegistrationToServer(String token);
    }

    public static void setUpdateListener(TokenUpdateListener listener)
    {
        mListener = listener;
    }

    @Override
    public void onTokenRefresh()
    {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // With no listener registered, the refreshed token is read and then dropped.
        if (mListener != null)
            mListener.sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token)
    {
    }
}
