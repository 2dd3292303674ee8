/*
 * Stores values in SharedPreferences by their runtime type and keeps comma-separated string lists
 * under a key. Other helpers test list membership, remove list entries, read a value by exact key
 * or key suffix, and clear all keys. putValueToPreference is the only writer of list strings.
 * getValueExistFromPreferenceArray and removeValueFromPreferenceArray split those same strings on
 * arraySeparator, so all three must share it. Maps are flattened into one key per entry, made of
 * the parent key, a colon and the entry key, which is what lets getValueFromPreference find an
 * entry by the trailing part of its key. Every write commits at once, one edit per value.
 */
package com.dalsabex.skinseedmessenger.utils;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import utils.Logger;

public class SPHelper {

    /**
     * Splits and joins every list string, so an entry that itself contains this separator is read
     * back as several entries.
     */
    private static String arraySeparator = ",";
    private static String arrayStart = "";
    private static String arrayEnd = "";

    /**
     * The stored type follows the runtime class of data. A null value, a key starting with
     * "device_tokens", or a class not listed below returns without writing anything.
     */
    public static void putValueToPreference(@NonNull SharedPreferences sp, @NonNull String key, Object data) {
        if (data == null) return;
        if (key.startsWith("device_tokens")) {
            return;
        }

        Logger.W(Logger.getTag(),"KEY " + key + " : " + data + " : " +data.getClass());

        if (data instanceof String) { //getString
            sp.edit().putString(key, (String) data).commit();
        } else if (data instanceof Double) { //getFloat
            // Doubles are narrowed to float, the only floating type SharedPreferences holds, so
            // the value read back is a float with fewer digits.
            sp.edit().putFloat(key, (float) ((double) data)).commit();
            Logger.W(Logger.getTag(),"KEY " + key + " : " + data + " : " +data.getClass() + " :: "+ (float) ((double) data));

        } else if (data instanceof Long) { //getLong
            sp.edit().putLong(key, (Long) data).commit();
        } else if (data instanceof Float) { //getFloat
            sp.edit().putFloat(key, (Float) data).commit();
        } else if (data instanceof Integer) { //getInt
            sp.edit().putInt(key, (Integer) data).commit();
        } else if (data instanceof Boolean) { //getBoolean
            sp.edit().putBoolean(key, (Boolean) data).commit();
        } else if (data instanceof HashMap) {
            // Each entry is stored recursively under "key:entryKey", so a nested map yields keys
            // such as "key:a:b". An entry whose value is null is dropped by the null check at the
            // top.
            HashMap<String, Object> map = (HashMap) data;
            for(String k : map.keySet()) {
                putValueToPreference(sp, key + ":" + k, map.get(k));
            }
        } else if (data instanceof ArrayList) { //getString
            // With no stored string a new list is built; otherwise the new entries are merged into
            // the stored one.
            String array = sp.getString(key, null);
            if (array == null) {
                array = arrayStart;
                ArrayList<Object> t = (ArrayList<Object>) data;
                Iterator iter = t.iterator();
                while (iter.hasNext()) {
                    Object o = iter.next();
                    if (o instanceof String) {
                        String st = (String) o;
                        // Only String elements are kept and others are dropped. This path has no
                        // duplicate check, so ["a","a"] is stored with both entries.
                        array += arraySeparator + st;
                    }
                }
            }
            else {
                array = array.replace(arrayEnd,"");
                // Merge example: with "a,b" stored and the list ["b","c"], "b" is already an
                // entry, so only ",c" is appended, giving "a,b,c". Because array grows inside the
                // loop, a value repeated in the list is added once.
                ArrayList<Object> t = (ArrayList<Object>) data;
                Iterator iter = t.iterator();
                while (iter.hasNext()) {
                    Object o = iter.next();
                    if (o instanceof String) {
                        String st = (String) o;
                        // The duplicate check compares whole entries.
                        if (!Arrays.asList(array.split(arraySeparator)).contains(st)) {
                            array += arraySeparator + st;
                        }
                    }
                }
            }

            // Nothing is written unless the built string holds an entry, so an empty list leaves
            // any stored value unchanged.
            if (array.length() > arrayStart.length()) {
                // The first append of the new-list path puts a separator directly after
                // arrayStart. This strips it so the string doesn't begin with an empty entry.
                array = array.replaceFirst("^" + Pattern.quote(arrayStart + arraySeparator), arrayStart);
                array = array + arrayEnd;
                sp.edit().putString(key, array).commit();
            }


        }

    }

    /**
     * Reading the raw map first means getString is only called on a String value, because it
     * throws ClassCastException for other types. Membership compares whole entries.
     */
    public static boolean getValueExistFromPreferenceArray(@NonNull SharedPreferences sp, @NonNull String key, @NonNull String value) {
        boolean exist = false;

        Map<String, ?> map = sp.getAll();

        if (!map.containsKey(key)) return exist;

        if (map.get(key) instanceof String) {
            String array = sp.getString(key, null);
            if (array != null) {
                exist = Arrays.asList(array.split(arraySeparator)).contains(value);
            }
        }

        return exist;
    }

    /**
     * Every entry equal to the value is removed with its separator. For example, "a,b,c" minus "b"
     * gives "a,c", and minus "c" gives "a,b". The string is rewritten even when nothing matched.
     */
    public static void removeValueFromPreferenceArray(@NonNull SharedPreferences sp, @NonNull String key, @NonNull String value) {
        Map<String, ?> map = sp.getAll();

        if (!map.containsKey(key)) return;

        if (map.get(key) instanceof String) {
            String array = sp.getString(key, null);
            if (array != null) {
                ArrayList<String> entries = new ArrayList<>(Arrays.asList(array.split(arraySeparator)));
                entries.removeAll(Collections.singleton(value));
                array = TextUtils.join(arraySeparator, entries);
                sp.edit().putString(key, array).commit();
                Logger.W(Logger.getTag(),"REMOVED KEY " + key + " : " + array);
            }
        }
    }

    /**
     * Returns the value under key. If that key is absent, it returns the value of the first stored
     * key that ends with key, in the map's iteration order, which finds flattened "parent:key"
     * entries; it returns null if nothing matches. An unrelated longer key with the same ending
     * can also match.
     */
    public static Object getValueFromPreference(@NonNull SharedPreferences sp, @NonNull String key) {
        Map map = sp.getAll();

        if (!map.containsKey(key)) {

            // Fall back to a stored key that ends with the requested key
            Iterator iter = map.keySet().iterator();
            while (iter.hasNext()) {
                Object o = iter.next();
                if (o instanceof String) {
                    String st = (String) o;

                    if (st.endsWith(key)) {
                        Logger.W(Logger.getTag(),"Return KEY "+key+" : " + map.get(st));
                        return map.get(st);
                    }
                }
            }


            return null;
        }
        else {
            return map.get(key);
        }
    }

    /**
     * Removes every String key, committing once per key, so the cost grows with the number of
     * stored keys.
     */
    public static void resetPreference(@NonNull SharedPreferences sp) {
        Map<String, ?> map = sp.getAll();

        Iterator iter = map.keySet().iterator();
        while (iter.hasNext()) {
            Object o = iter.next();
            if (o instanceof String) {
                String st = (String) o;
                sp.edit().remove(st).commit();
            }
        }
    }

}
