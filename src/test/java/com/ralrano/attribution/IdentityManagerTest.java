/*
 * Checks that IdentityManager keeps one install id per app data: repeated reads and a fresh
 * instance over the same Context agree, and reset swaps in a new id that fresh instances then read
 * too.
 */
package com.ralrano.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IdentityManagerTest {

    @Test
    public void oneInstallIdPerAppDataUntilReset() {
        Context context = RuntimeEnvironment.getApplication();
        IdentityManager first = new IdentityManager(context);
        String id = first.getInstallId();
        assertEquals(id, first.getInstallId());
        // A second instance returns the same id, so the id is kept in state reached through the
        // Context, not in the object.
        assertEquals(id, new IdentityManager(context).getInstallId());

        first.reset();
        String renewed = first.getInstallId();
        assertNotEquals(id, renewed);
        assertEquals(renewed, new IdentityManager(context).getInstallId());
    }
}
