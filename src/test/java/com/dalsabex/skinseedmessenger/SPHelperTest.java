/*
 * Checks the rules of SPHelper's preference storage under Robolectric, using a private preferences
 * file named "test". Nested maps are flattened into colon-joined keys and read back by key suffix,
 * and lists are kept as one comma-joined string that grows without duplicates and loses single
 * entries.
 */
package com.dalsabex.skinseedmessenger;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalsabex.skinseedmessenger.utils.SPHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The preference rules the login data, channel titles, mutes and favourites rest on. */
@RunWith(RobolectricTestRunner.class)
public class SPHelperTest {
    private final SharedPreferences sp = RuntimeEnvironment.getApplication()
            .getSharedPreferences("test", Context.MODE_PRIVATE);

    @Test
    public void mapsAreFlattenedAndFoundByKeySuffix() {
        HashMap<String, Object> avatar = new HashMap<>();
        avatar.put("url", "http://a/face.png");
        HashMap<String, Object> user = new HashMap<>();
        user.put("avatar", avatar);
        user.put("unread_count", 3);
        SPHelper.putValueToPreference(sp, "user", user);

        assertEquals("http://a/face.png", sp.getString("user:avatar:url", null));
        assertEquals("http://a/face.png", SPHelper.getValueFromPreference(sp, "avatar:url"));
        assertEquals(3, SPHelper.getValueFromPreference(sp, "unread_count"));
        assertNull(SPHelper.getValueFromPreference(sp, "missing"));

        // A value put under "device_tokens" leaves no entry at all.
        SPHelper.putValueToPreference(sp, "device_tokens", "x");
        assertFalse(sp.contains("device_tokens"));
    }

    @Test
    public void listsKeepEachEntryOnceAndEntriesAreRemoved() {
        SPHelper.putValueToPreference(sp, "MUTE_CHANNELS", new ArrayList<Object>(Arrays.asList("g1", "g2")));
        // The second list is merged into the stored string: g1,g2 plus g2,g3 gives g1,g2,g3, with
        // g2 kept once.
        SPHelper.putValueToPreference(sp, "MUTE_CHANNELS", new ArrayList<Object>(Arrays.asList("g2", "g3")));
        assertEquals("g1,g2,g3", sp.getString("MUTE_CHANNELS", ""));
        assertTrue(SPHelper.getValueExistFromPreferenceArray(sp, "MUTE_CHANNELS", "g3"));
        // Entries are whole: a part of one is neither in the list nor kept out of it.
        assertFalse(SPHelper.getValueExistFromPreferenceArray(sp, "MUTE_CHANNELS", "g"));
        SPHelper.putValueToPreference(sp, "MUTE_CHANNELS", new ArrayList<Object>(Arrays.asList("g")));
        assertEquals("g1,g2,g3,g", sp.getString("MUTE_CHANNELS", ""));

        SPHelper.removeValueFromPreferenceArray(sp, "MUTE_CHANNELS", "g2");
        assertTrue(SPHelper.getValueExistFromPreferenceArray(sp, "MUTE_CHANNELS", "g1"));
        assertFalse(SPHelper.getValueExistFromPreferenceArray(sp, "MUTE_CHANNELS", "g2"));
        // Removing "g" takes out only the whole entry g, and removing the absent x changes
        // nothing, so g1,g2,g3,g less g2, g and x leaves g1,g3.
        SPHelper.removeValueFromPreferenceArray(sp, "MUTE_CHANNELS", "g");
        SPHelper.removeValueFromPreferenceArray(sp, "MUTE_CHANNELS", "x");
        assertEquals("g1,g3", sp.getString("MUTE_CHANNELS", ""));

        SPHelper.resetPreference(sp);
        assertTrue(sp.getAll().isEmpty());
    }
}
