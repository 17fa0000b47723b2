/*
 * Converts between three forms of language code: the short codes sent from Lua, iOS-style codes
 * such as "zh_Hans" that are stored as the game language, and Java language codes or Locale
 * objects. Lua codes become iOS codes through getIOSLanguageCodeFromLua, and iOS codes become Java
 * strings or Locales through the other two converters. Unknown codes fall back to "en" or
 * Locale.US in the Lua and Locale converters, while the two string converters that take Java or
 * iOS codes pass unknown codes through unchanged.
 */
package com.minelor.spartanwar.utils.common;

import com.minelor.engine.R;
import com.minelor.spartanwar.GameActivity;

import java.util.Locale;

public class LocaleUitls {

    private static final String TAG = "LocaleUitls";

    private static final boolean DEBUG = false;

    public static String getIOSLanguageCodeFromJava(final String languageCode)
    {
        String str = languageCode;
        // Only "zh", in any letter case, is replaced, by the app's R.string.language resource.
        // Without an activity, "zh" comes back unchanged.
        if(languageCode.compareToIgnoreCase("zh") == 0)
        {
            if(GameActivity.gameActivity != null)
            {
                str = GameActivity.gameActivity.getString(R.string.language);
            }
        }

        return str;
    }

    public static String getIOSLanguageCodeFromLua(final String languageCode)
    {
        // Matching is exact and case-sensitive, so "ger" gives "de", while "CN" or an unlisted
        // code such as "xx" falls back to "en".
        String str = "en";
        if(languageCode.equals("cn"))
        {
            str = "zh_Hans";
        }else if(languageCode.equals("zh")){
            str = "zh_Hant";
        }
        else if(languageCode.equals("jp"))
        {
            str = "ja";
        }
        else if(languageCode.equals("ger"))
        {
            str = "de";
        }
        else if(languageCode.equals("fr"))
        {
            str = "fr";
        }
        else if(languageCode.equals("kr"))
        {
            str = "ko";
        }
        else if(languageCode.equals("it"))
        {
            str = "it";
        }
        else if(languageCode.equals("po"))
        {
            str = "pt";
        }
        else if(languageCode.equals("sp"))
        {
            str = "es";
        }
        else if(languageCode.equals("ru"))
        {
            str = "ru";
        }

        return str;
    }

    public static String getJavaLanguageCodeFromIOS(final String languageCode)
    {
        String str = languageCode;
        // Both Chinese scripts collapse to "zh", so the script distinction is lost in this
        // direction.
        if(languageCode.equals("zh_Hans"))
        {
            str = "zh";
        }
        else if(languageCode.equals("zh_Hant"))
        {
            str = "zh";
        }

        return str;
    }

    public static Locale getLocaleByIOSLanguageCode(final String languageCode)
    {
        // "pt", "es" and "ru" get language-only locales with no country. Any code not listed,
        // including an empty one, gives Locale.US.
        Locale locale;
        if(languageCode.equals("zh_Hans"))
        {
            locale = Locale.SIMPLIFIED_CHINESE;
        }
        else if(languageCode.equals("zh_Hant"))
        {
            locale = Locale.TRADITIONAL_CHINESE;
        }
        else if(languageCode.equals("ja"))
        {
            locale = Locale.JAPAN;
        }
        else if(languageCode.equals("de"))
        {
            locale = Locale.GERMANY;
        }
        else if(languageCode.equals("fr"))
        {
            locale = Locale.FRANCE;
        }
        else if(languageCode.equals("ko"))
        {
            locale = Locale.KOREA;
        }
        else if(languageCode.equals("it"))
        {
            locale = Locale.ITALY;
        }
        else if(languageCode.equals("pt"))
        {
            locale = new Locale("pt");
        }
        else if(languageCode.equals("es"))
        {
            locale = new Locale("es");
        }
        else if(languageCode.equals("ru"))
        {
            locale = new Locale("ru");
        }
        else
        {
            locale = Locale.US;
        }

        return locale;
    }
}
