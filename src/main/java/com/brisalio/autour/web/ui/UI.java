/*
 * Shared int color constants for player duration and time text, one per theme name, read
 * statically since the class holds no state.
 */
package com.brisalio.autour.web.ui;

public class UI {
    public static final int PLAYER_DURATION_FONT_GREY_COLOR = 0xff7f7f7f;
    public static final int PLAYER_DURATION_FONT_WHITE_COLOR = 0xff7f7f7f;
    public static final int PLAYER_DURATION_FONT_BLACK_COLOR = 0xff7f7f7f;
    public static final int PLAYER_DURATION_FONT_ORANGE_COLOR = 0xff7f7f7f;

    public static final int PLAYER_TIME_FONT_WHITE_COLOR = 0xffd9d9d9;
    public static final int PLAYER_TIME_FONT_BLACK_COLOR = 0xff3f3f3f;
    public static final int PLAYER_TIME_FONT_ORANGE_COLOR = 0xfffca500;
    public static final int PLAYER_TIME_FONT_GREY_COLOR = 0xff949494;
}
