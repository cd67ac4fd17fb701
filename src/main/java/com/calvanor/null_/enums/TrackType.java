package com.calvanor.null_.enums;

/**
 * Tracking events; each names the list of tracking links it has in the ad answer.
 */
public enum TrackType {
    PRE_IMP_TRACK("pre_imp_tks"),
    IMP_TRACK("imp_tks"),
    BAK_CLK_TRACK("clk_tks"),
    DEEPLINK_SUCC_TRACK("dl_succ_tks"),
    DEEPLINK_FAIL_TRACK("dl_fail_tks");

    public final String key;

    TrackType(String key) {
        this.key = key;
    }
}
