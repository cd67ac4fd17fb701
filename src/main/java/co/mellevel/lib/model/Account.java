package co.mellevel.lib.model;

import co.mellevel.lib.config.ServerListApi;

/**
 * The account that the activate API issues; UserSession saves it to user.dat as JSON.
 */
public class Account {
    public String token;
    public String activatedAt;
    public int userId;
    /** -1 illegal user, 0 invalid, 1 active. */
    public int status;
    private VipInfo vipInfo;
    /** Bytes in and out of the current VPN session. */
    private long traffic;

    public VipInfo getVipInfo() {
        return vipInfo;
    }

    public void setVipInfo(VipInfo vipInfo) {
        this.vipInfo = vipInfo;
    }

    public boolean isVip() {
        return vipInfo != null && ServerListApi.isVipActive(vipInfo);
    }

    public void updateTraffic(long bytes) {
        traffic = bytes;
    }
}
