/*
 * Lists the supported languages, each with a two-letter code. It looks a language up by constant
 * name or by code, and gives the matching Android layout and text direction.
 */
package io.jalromex.enums;

import android.view.View;

import java.io.Serializable;
import java.util.Locale;

/**
 * Access to Language enumeration
 *
 */
public enum Language implements Serializable {
    ENGLISH("en"),
    TURKISH("tr"),
    SPANISH("es"),
    ROMANIAN("ro"),
    ARABIC("ar");

    private final String code;

    Language(String code) {
        this.code = code;
    }

    /**
     * Matches constant names, not codes, ignoring case: "english" gives true and "en" gives false.
     * A null name gives false.
     */
    public static boolean contains(String name) {
        Language[] values = Language.values();
        for (Language lang : values) {
            if (lang.name().equalsIgnoreCase(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The code match is exact and case-sensitive. Failing that, it uses the device's default
     * locale language, then ENGLISH. For example, "EN" on a device set to "tr" returns TURKISH.
     */
    public static Language getByCode(String code) {
        Language[] values = Language.values();
        for (Language lang : values) {
            if (lang.code.equals(code)) {
                return lang;
            }
        }

        Locale currentLocale = Locale.getDefault();
        for (Language lang : values) {
            if (lang.code.equals(currentLocale.getLanguage())) {
                return lang;
            }
        }

        return ENGLISH;
    }

    public String getCode() {
        return code;
    }

    /**
     * Only ARABIC is right-to-left. Every other constant, including any added later, falls to LTR
     * here and in textDirection.
     */
    public int layoutDirection() {
        switch (this) {
            case ARABIC:
                return View.LAYOUT_DIRECTION_RTL;
            default:
                return View.LAYOUT_DIRECTION_LTR;
        }
    }

    public int textDirection() {
        switch (this) {
            case ARABIC:
                return View.TEXT_DIRECTION_RTL;
            default:
                return View.TEXT_DIRECTION_LTR;
        }
    }

}
