/*
 * Checks that the R.drawable.close_btn_selector id compiled into the test equals the id the
 * running application's resources return for that name.
 */
package com.velvovia.vpn;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
    @Test
    public void generatedIdsMatchTheResourceApk() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(R.drawable.close_btn_selector, app.getResources().getIdentifier("close_btn_selector", "drawable", app.getPackageName()));
    }
}
