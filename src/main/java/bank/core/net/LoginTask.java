/*
 * Runs the login off the main thread with the name and password held by AppState. Any exception is
 * printed and reported as false.
 */
package bank.core.net;

import android.os.AsyncTask;

import bank.app.AppState;
import bank.app.SessionStarter;

/**
 * 重连后用保存的用户重新登录
 */
public class LoginTask extends AsyncTask<Void, Void, Boolean> {
    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            return SessionStarter.start(AppState.getInstance().userName, AppState.getInstance().password);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
