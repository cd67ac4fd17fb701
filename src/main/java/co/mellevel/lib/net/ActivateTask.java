package co.mellevel.lib.net;

import android.content.Context;

import co.mellevel.lib.model.Account;
import co.mellevel.lib.storage.DeviceInfo;
import co.mellevel.lib.storage.ServerUrls;
import co.mellevel.lib.storage.UserSession;

/**
 * Makes an account the session's user and saves it. Given the saved user itself, it first renews
 * the account at the activate API, keeping the user's VIP info.
 */
public class ActivateTask implements Runnable {
    /** An account is renewed once a day. */
    private static final long RENEW_MILLIS = 24 * 3600 * 1000L;
    private static volatile long activatedMillis = 0;

    private final Context context;
    private final Account account;

    public ActivateTask(Context context, Account account) {
        this.context = context.getApplicationContext();
        this.account = account;
    }

    /** True when the session's user was not activated in this process within a day. */
    public static boolean isStale() {
        return System.currentTimeMillis() - activatedMillis > RENEW_MILLIS;
    }

    @Override
    public void run() {
        Account result = account;
        if (account == UserSession.currentUser) {
            result = DeviceInfo.requestAccount(context, ServerUrls.getUrl(ServerUrls.ApiType.ACTIVATE));
            if (result == null || result.status == -1) {
                return;
            }
            result.setVipInfo(account.getVipInfo());
        }
        activatedMillis = System.currentTimeMillis();
        UserSession.currentUser = result;
        UserSession.saveUser(context, result);
    }
}
