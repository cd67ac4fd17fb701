/*
 * Parses the server's JSON template response into one config object: template bodies keyed by id,
 * ad slots that reference them, reward video settings, guard-service switches and the order in
 * which ad sources are tried. parseFromString builds everything in one pass and returns null when
 * the status is "2" or any exception is thrown, so callers get either a complete config or
 * nothing. Besides building the object, parsing has one global side effect: a decrypted tbk value
 * is passed to Utils.applyTbk.
 */
package com.calvanor.null_.core;

import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.calvanor.null_.config.Const;
import com.calvanor.null_.config.Switches;
import com.calvanor.null_.utils.Utils;
import com.calvanor.null_.utils.YeLog;
import com.calvanor.null_.utils.crypto.Decryptor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdTemplateConfig {

    /**
     * Taken from "update"; -1 when the key is absent.
     */
    public long updateTimeTag;

    /**
     * Stays true when there is no "video" object or when its is_preload key is absent.
     */
    public boolean is_Preload = true;

    public boolean ngp_switch = false;

    public boolean subs_switch = false;

    public AdGuardConfig adGuardConfig = new AdGuardConfig();

    public String status;

    public String error;

    /**
     * Slot id to its resolved template; filled from the "slot" array after tplMap, so each slot
     * can look up its template body.
     */
    public Map<String, OneTemplate> template = new HashMap<>();
    /**
     * Template id to decoded template text, from the "template" array.
     */
    public Map<String, String> tplMap = new HashMap<>();

    public String admob_imp;

    public String fb_imp;

    public String videoIntegrationConfig;

    @Keep
    public Map<String, CloudmobiReward> rewardMap = new HashMap<>();

    /**
     * Both flags start true; only the "ag" object can turn them off.
     */
    public static class AdGuardConfig {
        public boolean enableScheduleJob = true;
        public boolean enableMultiProcess = true;
    }

    /**
     * One ad slot: its ids, the template text it resolved to and the two flags derived from
     * "active".
     */
    public static class OneTemplate {
        public String tl;
        public boolean isActive;
        public String id;
        public String fbId;
        public String admobId;
        public boolean isNoSenseActive;

        public OneTemplate(String tl, boolean isActive, String id, String fbId, String admobId, boolean isNoSenseActive) {
            this.tl = tl;
            this.isActive = isActive;
            this.id = id;
            this.fbId = fbId;
            this.admobId = admobId;
            this.isNoSenseActive = isNoSenseActive;
        }
    }


    /**
     * Declaration order sets the ordinals used by the default source order.
     */
    public enum AdSourceType {
        fb,
        ad_c,
        ct,
        ad_d;
    }

    /**
     * Order number to ad source, either from "conf" or a copy of the default order, minus any
     * source that "active_conf" disables.
     */
    public Map<Integer, AdSourceType> adSourceOrder = new HashMap<>();

    /**
     * Maps each enum ordinal to its constant: 0 fb, 1 ad_c, 2 ct, 3 ad_d.
     */
    private static Map<Integer, AdSourceType> defaultSourceOrder = new HashMap<>();

    static {
        for (AdSourceType sourceType : AdSourceType.values()) {
            defaultSourceOrder.put(sourceType.ordinal(), sourceType);
        }
    }

    public static AdTemplateConfig parseFromString(String jsonData) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            AdTemplateConfig adTemplateConfig = new AdTemplateConfig();
            adTemplateConfig.updateTimeTag = jsonObject.optLong("update", -1);
            adTemplateConfig.status = optStringHelper(jsonObject, "status");

            // Status "2" ends parsing before anything else is read and yields null, the same
            // result as a failed parse.
            if ("2".equals(adTemplateConfig.status)) {
                return null;
            }
            adTemplateConfig.error = optStringHelper(jsonObject, "error");
            adTemplateConfig.admob_imp = optStringHelper(jsonObject, "monitor","admob_imp");
            adTemplateConfig.fb_imp= optStringHelper(jsonObject, "monitor","fb_imp");
            // The JSON key is ng_switch; only the value 1 turns it on, and a missing key reads as
            // -1, meaning off.
            adTemplateConfig.ngp_switch = 1 == jsonObject.optInt("ng_switch", -1);
            adTemplateConfig.subs_switch = 1 == jsonObject.optInt("subs", -1);
            JSONObject tempVideoObj = jsonObject.optJSONObject("video");
            if (tempVideoObj != null) {
                adTemplateConfig.is_Preload = 1 == tempVideoObj.optInt("is_preload", 1);
            }

            JSONArray tplArray = jsonObject.optJSONArray("template");
            if (tplArray != null) {
                for (int i = 0; i < tplArray.length(); i++) {
                    JSONObject tmpObj = tplArray.optJSONObject(i);
                    if (tmpObj != null) {
                        String id = optStringHelper(tmpObj, "id");
                        String tpl = optStringHelper(tmpObj, "tpl");
                        if (Switches.base64Enabled) {
                            // Base64.decode throws IllegalArgumentException on malformed input,
                            // which the outer catch turns into a null result for the whole config.
                            tpl = new String(Base64.decode(tpl, Base64.DEFAULT));
                        }
                        // Entries without a valid id are dropped; a repeated id keeps the later
                        // template.
                        if (Utils.isValid(id)) {
                            adTemplateConfig.tplMap.put(id, tpl);
                        }
                    }
                }
            }

            JSONArray templates = jsonObject.optJSONArray("slot");
            if (templates != null) {
                for (int i = 0; i < templates.length(); i++) {
                    JSONObject tmpObj = templates.optJSONObject(i);
                    if (tmpObj != null) {
                        String id = optStringHelper(tmpObj, "id");
                        String fbId = optStringHelper(tmpObj, "fb_id");
                        String admobId = optStringHelper(tmpObj, "admob_id");
                        String tplId = optStringHelper(tmpObj, "tpl_id");
                        // A tpl_id with no matching template leaves tl null while the slot is
                        // still stored.
                        String tpl = adTemplateConfig.tplMap.get(tplId);

                        String active = optStringHelper(tmpObj, "active");
                        // Worked cases: "1" gives isActive and isNoSenseActive both true, "3"
                        // gives only isActive, and any other value, including a missing one, gives
                        // both false.
                        boolean isActive = "1".equals(active) || "3".equals(active);
                        boolean isNoSenseActive = "1".equals(active);

                        if (Utils.isValid(id)) {
                            adTemplateConfig.template.put(id, new OneTemplate(tpl, isActive, id, fbId, admobId, isNoSenseActive));
                        }
                    }
                }
            }
            JSONObject agConfig = jsonObject.optJSONObject("ag");
            if (agConfig != null) {
                // Each flag stays on unless its key is present with a value other than 1; without
                // an "ag" object both keep their true defaults.
                adTemplateConfig.adGuardConfig.enableMultiProcess = agConfig.optInt("dyn_tr", 1) == 1;

                adTemplateConfig.adGuardConfig.enableScheduleJob = agConfig.optInt("stc_tr", 1) == 1;
            }

            JSONArray videoArray = jsonObject.optJSONArray("rewarded_video");
            if (videoArray != null) {
                for (int i = 0; i < videoArray.length(); i++) {
                    JSONObject tmpObj = videoArray.optJSONObject(i);
                    if (tmpObj != null) {
                        String id = optStringHelper(tmpObj, "slot");
                        String rewardName = optStringHelper(tmpObj, "name");
                        String rewardAmount = optStringHelper(tmpObj, "value");
                        int vOrient = tmpObj.optInt("v_orient");
                        // Defaults when keys are missing: click time 20, not muted, the stock
                        // button colour; is_mute is true only for the value 2, so the default 1
                        // means sound on.
                        int clickTime = tmpObj.optInt("click_time", 20);
                        boolean is_mute = tmpObj.optInt("is_mute", 1) == 2;
                        String buttonColor = tmpObj.optString("button_color", "#1adfa3");
                        String ppUrl = tmpObj.optString("pp_url");
                        if (Utils.isValid(id)) {
                            adTemplateConfig.rewardMap.put(id, new CloudmobiReward(id, rewardName, rewardAmount,vOrient,clickTime, is_mute,buttonColor,ppUrl));
                        }
                    }
                }
            }

            JSONObject video_integration = jsonObject.optJSONObject("video_integration");
            String third_imp_monitor = jsonObject.optString("third_imp_monitor");

            // Bundles the raw video sections into one JSON string; org.json's put drops a key
            // whose value is null, so absent sections are simply missing from it.
            JSONObject item = new JSONObject();
            item.put("rewarded_video", videoArray);
            item.put("video_integration", video_integration);
            item.put("third_imp_monitor", third_imp_monitor);
            adTemplateConfig.videoIntegrationConfig = item.toString();

            JSONObject confObjec = jsonObject.optJSONObject("conf");
            if (confObjec == null) {
                // copy, so that removals below leave the default order intact
                adTemplateConfig.adSourceOrder = new HashMap<>(defaultSourceOrder);
            } else {
                Iterator<String> iterator = confObjec.keys();
                while (iterator.hasNext()) {
                    String sn = iterator.next();
                    // A source name without a number gets order -1; two names with the same number
                    // leave only the one iterated last.
                    int order = confObjec.optInt(sn, -1);
                    // valueOf needs the exact constant name, such as "ct"; an unknown name throws
                    // and is logged and skipped rather than failing the whole parse.
                    try {
                        //return a AdSourceType not null
                        adTemplateConfig.adSourceOrder.put(order, AdSourceType.valueOf(sn));
                    } catch (IllegalArgumentException e) {
                        YeLog.i("IllegalArgumentException for key = " + sn);
                    }
                }
            }

            JSONObject activeConfObjec = jsonObject.optJSONObject("active_conf");
            if (activeConfObjec != null) {
                Iterator<String> iterator = activeConfObjec.keys();
                while (iterator.hasNext()) {
                    String sn = iterator.next();
                    int order = activeConfObjec.optInt(sn, -1);
                    // Value 2 disables a source; for example conf {"fb":0,"ct":1} with active_conf
                    // {"ct":2} leaves only order 0 mapped to fb.
                    if (order == 2) {
                        removeSourceByName(adTemplateConfig.adSourceOrder, sn);
                    }
                }
            }

            String encodeTbk = optStringHelper(jsonObject, "tbk");
            // Runs last, so tbk is applied only when everything above parsed; the key is the
            // shared Const.commonPwd, and only a non-empty result is applied.
            String tbk = Decryptor.decrypt(encodeTbk, Const.commonPwd);
            if (!TextUtils.isEmpty(tbk)) {
                Utils.applyTbk(tbk);
            }

            return adTemplateConfig;
        } catch (JSONException e) {
            // All three catches only log; each falls through to the shared null return.
            YeLog.d("AdTemplateConfig::parseFromString failed with JSONException==" + Log.getStackTraceString(e));
        } catch (IllegalArgumentException e) {
            YeLog.d("AdTemplateConfig::parseFromString IllegalArgumentException==" + Log.getStackTraceString(e));
        } catch (Exception e) {
            YeLog.d("AdTemplateConfig::parseFromString Exception==" + Log.getStackTraceString(e));
        }
        return null;
    }

    /**
     * Removes the first entry whose source name matches; returning right after the removal keeps
     * the loop from advancing over the changed key set.
     */
    private static void removeSourceByName(Map<Integer, AdSourceType> adSourceOrder, String name) {
        if (adSourceOrder == null) {
            return;
        }
        for (Integer key : adSourceOrder.keySet()) {
            AdSourceType sourceType = adSourceOrder.get(key);
            if (sourceType != null && sourceType.toString().equals(name)) {
                adSourceOrder.remove(key);
                return;
            }
        }
    }

    /**
     * Called with one key or, as for the monitor fields, with a key path; the lookup itself is
     * left to Utils.optStringHelper.
     */
    public static String optStringHelper(JSONObject jsonObject, String... name) {
        return Utils.optStringHelper(jsonObject, name);
    }


    /**
     * Reward video settings for one slot, built from a "rewarded_video" entry.
     */
    @Keep
    public static class CloudmobiReward {

        public String slotId;
        public String rewardName;
        public String rewardAmount;
        public int vOrient;
        /**
         * The only constructor overwrites every field, so these initial values never survive
         * construction; the parser's defaults, such as click time 20, are the ones that apply.
         */
        public int clickTime = 5;
        public boolean is_mute = false;
        public String buttonColor = "#1adfa3";
        public String ppUrl ;

        public CloudmobiReward(String slotId, String rewardName, String rewardAmount, int vOrient, int clickTime, boolean is_mute, String buttonColor, String ppUrl) {
            this.slotId = slotId;
            this.rewardName = rewardName;
            this.rewardAmount = rewardAmount;
            this.vOrient = vOrient;
            this.clickTime = clickTime;
            this.is_mute = is_mute;
            this.buttonColor = buttonColor;
            this.ppUrl = ppUrl;
        }
        public String getSlotId() {
            return slotId;
        }

        public String getRewardName() {
            return rewardName;
        }

        public String getRewardAmount() {
            return rewardAmount;
        }

        @Override
        public String toString() {
            return "CloudmobiReward{" +
                    "slotId='" + slotId + '\'' +
                    ", rewardName='" + rewardName + '\'' +
                    ", rewardAmount='" + rewardAmount + '\'' +
                    ", vOrient=" + vOrient +
                    ", clickTime=" + clickTime +
                    ", is_mute=" + is_mute +
                    ", buttonColor='" + buttonColor + '\'' +
                    ", ppUrl='" + ppUrl + '\'' +
                    '}';
        }
    }
}
