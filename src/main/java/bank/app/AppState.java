/*
 * Holds process-wide state in one lazily created instance plus static fields. The first call to
 * registerActivity fills the application context, the stored credentials and the current User from
 * the default shared preferences, and initialises the image loader. Later calls return at once.
 */
package bank.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import bank.data.model.User;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 应用全局状态：上下文、已登录用户与设置
 */
public class AppState {
    private static AppState instance;

    public static SharedPreferences prefs;
    public static User user;
    public static boolean serviceStartPending = true;

    public Context context;
    public String userName;
    public String password;

    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    /**
     * 首个界面创建时读取设置中的用户并初始化图片加载
     */
    public void registerActivity(Activity activity) {
        // context serves as the done-once flag, so preferences are read and the image loader is
        // initialised once per process.
        if (context != null) {
            return;
        }
        context = activity.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        userName = prefs.getString("userName", "");
        password = prefs.getString("password", "");
        // A missing id gives a User whose id is null, while a missing name or password becomes an
        // empty string.
        user = new User(prefs.getString("id", null));
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
    }
}
