/*
 * Keeps app settings in one SharedPreferences file opened in multi-process mode. Boolean options
 * are keyed by the OptionType name, and strings by keys the caller chooses. Writes use commit,
 * which writes synchronously before returning.
 */
package com.mirerix;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

public class UserData {

    private static final String PREF_NAME = "com.mirerix";
    private static final int MODE = Context.MODE_MULTI_PROCESS;

    public enum OptionType {
        /**
         * Order matters: settings list rows map to these constants by index, and get accepts only
         * 0 to 6.
         */
        AUTO_SPEAKER, COMPACT_MODE, OUTGOING_CALL, SEND_SMS, END_IGNORE_CALL, REMIND_MISSED,SERVICE_ON;

        public static OptionType get(int index) {
            return OptionType.values()[index];
        }
    }





    public static void setOption(Context context, OptionType optionType, boolean isSet) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, MODE);
        SharedPreferences.Editor editor = sp.edit();
        // The key is the constant's name, so renaming a constant orphans its stored value.
        editor.putBoolean(optionType.toString(), isSet);
        editor.commit();
    }

    public static Boolean getOption(Context context, OptionType optionType) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, MODE);

        return sp.getBoolean(optionType.toString(), false);
    }



    public static void saveText(Context context, String text, String key) {

        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, MODE);
        SharedPreferences.Editor ed = sp.edit();

        ed.putString(key, text);
        ed.commit();

        Toast.makeText(context, "Sms text was saved", Toast.LENGTH_SHORT).show();

    }

    public static String getText(Context context, String key) {

        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE);
        // Returned when nothing is stored under key.
        return prefs.getString(key, "Call you later. Sorry!");
    }





}
