/*
 * Sends the login line through NetService.sessionManager; true only means the line was written,
 * not that the server accepted it.
 */
package bank.app;

import bank.service.NetService;

/**
 * 用保存的用户名和密码登录
 */
public final class SessionStarter {
    public static Boolean start(String userName, String password) {
        return NetService.sessionManager.login(userName, password);
    }
}
