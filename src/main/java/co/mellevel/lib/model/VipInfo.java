package co.mellevel.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * The user's VIP state as the remains API answers it; times in milliseconds.
 */
public class VipInfo {
    @SerializedName("expire_time")
    private long expireTime;
    @SerializedName("remain_time")
    private long remainTime;
    @SerializedName("auto_renewing")
    private boolean autoRenewing;
    /** The server's time when it answered, which the expiry is compared against. */
    @SerializedName("request_time")
    private long requestTime;

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public long getRemainTime() {
        return remainTime;
    }

    public void setRemainTime(long remainTime) {
        this.remainTime = remainTime;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public long getRequestTime() {
        return requestTime;
    }
}
