package co.mellevel.lib.ad;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.placement.AdPlacement;
import co.mellevel.lib.stat.config.ConfigLoader;

import com.calvanor.null_.CtTestBase;
import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.MobileAds;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;

/**
 * The ad library keeps its state in statics: each test starts with none, ads on and the ad
 * networks' stand-ins filling. The CT ad server stand-in also serves the images.
 */
public abstract class AdTestBase extends CtTestBase {

    @Before
    public void resetAds() throws Exception {
        field(AdManager.class, "instance").set(null, null);
        AdManager.setInitialized(false);
        AdManager.cachedAds.clear();
        AdManager.adsEnabled = true;
        AdConfigStore.placements.clear();
        ((Map<?, ?>) field(AdConfigStore.class, "holds").get(null)).clear();
        app.getSharedPreferences("app.prefs", Context.MODE_PRIVATE).edit().clear().commit();
        MobileAds.setLoadError(-1);
        AdSettings.setLoadError(-1);
    }

    /** JSON written with single quotes. */
    protected static String json(String text) {
        return text.replace('\'', '"');
    }

    /** The online config's defaults as the app stores them (name, JSON, ...), then AdManager.init. */
    protected void start(String... namesAndJson) {
        Map<String, Object> defaults = new HashMap<>();
        for (int i = 0; i < namesAndJson.length; i += 2) {
            defaults.put(namesAndJson[i], json(namesAndJson[i + 1]));
        }
        ConfigLoader.load(app, defaults);
        AdManager.init(app);
    }

    protected static void bucket(int value) throws Exception {
        field(AdManager.class, "randomBucket").set(null, value);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void load(String placement) {
        new AdConfigStore.Builder(app).setPlacement(placement).build().load();
    }

    /** Class and unit id of each ad of the placement. */
    protected static List<String> ads(AdPlacement placement) {
        List<String> ads = new ArrayList<>();
        for (AdBase ad : placement.getAds()) {
            ads.add(ad.getClass().getSimpleName() + " " + ad.getAdUnitId());
        }
        return ads;
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
