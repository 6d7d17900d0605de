/*
 * Holds the color and style strings from a theme JSON object. The *ColorInt getters convert a
 * stored color string with Color.parseColor and return 0 when it is empty or cannot be parsed, so
 * callers always get an int. The raw primary, secondary and inner-style strings are also read
 * unchanged elsewhere, for example as URL query parameters.
 */
package com.valrorio.appviewer.app;

import android.graphics.Color;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.internal.util.Strings;

import org.json.JSONObject;

public class AppTheme {
    private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("AppTheme");

    /**
     * Kept exactly as received, e.g. "#FF0000". They are "" rather than null when the key was
     * missing.
     */
    private String primaryColor;
    private String secondaryColor;
    private String titleColor;
    private String innerStyle;
    private String outerStyle;
    private String logoUrl;

    /**
     * Uses only opt* getters, so it never throws JSONException, and any absent key simply yields
     * "".
     */
    public static AppTheme fromJson(final JSONObject jsonObject) {
        logger.debug("JSON for the theme: %s", jsonObject);
        final AppTheme theme = new AppTheme();
        theme.setPrimaryColor(jsonObject.optString("primary_color"));
        theme.setSecondaryColor(jsonObject.optString("secondary_color"));
        theme.setTitleColor(jsonObject.optString("title_color"));
        theme.setInnerStyle(jsonObject.optString("inner_style"));
        theme.setOuterStyle(jsonObject.optString("outer_style"));
        theme.setLogoUrl(jsonObject.optString("logo_url"));
        return theme;
    }

    /**
     * Returns 0 (fully transparent black) for an empty or unparseable value. For example "#FF0000"
     * gives 0xFFFF0000, while "reddish" makes parseColor throw and is logged, and the method
     * returns 0.
     */
    public int getPrimaryColorInt() {
        int result = 0;
        if (Strings.isNullOrEmpty(primaryColor)) {
            logger.debug("Primary color is empty or null!");
        } else {
            try {
                result = Color.parseColor(primaryColor);
            } catch (Exception e) {
                logger.error("Error trying to parse color %s", primaryColor);
            }
        }
        return result;
    }

    public void setPrimaryColor(final String primaryColor) {
        this.primaryColor = primaryColor;
    }

    public String getPrimaryColor() {
        return primaryColor;
    }

    public void setSecondaryColor(final String secondaryColor) {
        this.secondaryColor = secondaryColor;
    }

    /**
     * Same conversion and 0 fallback as getPrimaryColorInt, applied to the secondary color.
     */
    public int getSecondaryColorInt() {
        int result = 0;
        if (Strings.isNullOrEmpty(secondaryColor)) {
            logger.debug("Secondary color is empty or null!");
        } else {
            try {
                result = Color.parseColor(secondaryColor);
            } catch (Exception e) {
                logger.error("Error trying to parse color %s", secondaryColor);
            }
        }
        return result;
    }

    /**
     * Same conversion and 0 fallback, applied to the title color.
     */
    public int getTitleColorInt() {
        int result = 0;
        if (Strings.isNullOrEmpty(titleColor)) {
            logger.debug("Title color is empty or null!");
        } else {
            try {
                result = Color.parseColor(titleColor);
            } catch (Exception e) {
                logger.error("Error trying to parse color %s", titleColor);
            }
        }
        return result;
    }

    public void setTitleColor(final String titleColor) {
        this.titleColor = titleColor;
    }

    public String getSecondaryColor() {
        return secondaryColor;
    }

    public void setInnerStyle(final String innerStyle) {
        this.innerStyle = innerStyle;
    }

    public String getInnerStyle() {
        return innerStyle;
    }

    public void setOuterStyle(final String outerStyle) {
        this.outerStyle = outerStyle;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(final String logoUrl) {
        this.logoUrl = logoUrl;
    }

    @Override public String toString() {
        return "AppTheme{" +
                "primaryColor='" + primaryColor + '\'' +
                ", secondaryColor='" + secondaryColor + '\'' +
                ", titleColor='" + titleColor + '\'' +
                ", innerStyle='" + innerStyle + '\'' +
                ", outerStyle='" + outerStyle + '\'' +
                ", logoUrl='" + logoUrl + '\'' +
                '}';
    }
}
