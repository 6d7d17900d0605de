/*
 * Describes a toolbar change as one chained build: of(style) fixes the style, the optional
 * setIconsTheme and setHideTitle calls return the same instance, and the post() inherited from
 * BusEvent sends it.
 */
package com.valrorio.appviewer.events;

/**
 * Describes how the toolbar should look: its style, its icons theme and whether the title is hidden.
 */
public class ChangeToolbarEvent extends BusEvent {

    public enum IconsTheme {
        DARK,
        LIGHT
    }

    public enum ToolbarStyle {
        SOLID,
        TRANSLUCENT,
        TRANSLUCENT_NO_TITLE,
        NO_TOOLBAR
    }

    /**
     * Stays null unless setIconsTheme is chained, so getIconsTheme can return null.
     */
    private IconsTheme iconsTheme;
    /**
     * Defaults to false, so the title shows unless setHideTitle(true) is chained.
     */
    private boolean hideTitle = false;
    private ToolbarStyle style;

    private ChangeToolbarEvent(ToolbarStyle style) {
        this.style = style;
    }

    public static ChangeToolbarEvent of(ToolbarStyle style) {
        return new ChangeToolbarEvent(style);
    }

    public ChangeToolbarEvent setIconsTheme(IconsTheme iconsTheme) {
        this.iconsTheme = iconsTheme;
        return this;
    }

    public ChangeToolbarEvent setHideTitle(boolean hideTitle) {
        this.hideTitle = hideTitle;
        return this;
    }

    public boolean getHideTitle() {
        return hideTitle;
    }

    public ToolbarStyle getStyle() {
        return style;
    }

    public IconsTheme getIconsTheme() {
        return iconsTheme;
    }

}
