/*
 * Gives the screens drawable resource ids under field names, so callers name a picture by a field
 * rather than by an R.drawable constant. Many names share one picture: six point at the default
 * avatar, six at the empty checkbox, five at the checked one, and two each at the two switch
 * pictures and the two arrows. Because the fields can be reassigned, pointing one name at another
 * drawable changes every later reader of that name but none of its aliases.
 */
package app.core;

/**
 * Drawables; several names may show one picture.
 * Static but not final, like the other holders: callers read them at run time.
 */
public abstract class DrawableIds {
    public static int DEFAULT_AVATAR = R.drawable.default_avatar;
    public static int activeIcon = R.drawable.active_icon;
    public static int arrowDown = R.drawable.arrow_down;
    public static int arrowUp = R.drawable.arrow_up;
    /**
     * MessageAdapter shows this for audio messages and fileIcon for other files.
     */
    public static int audioIcon = R.drawable.audio_icon;
    /**
     * MessageAdapter uses this both while an avatar loads and when a sender has none.
     */
    public static int avatarPlaceholder = R.drawable.default_avatar;
    public static int avatar_default = R.drawable.default_avatar;
    public static int avatar_placeholder = R.drawable.default_avatar;
    /**
     * MessageAdapter's background for others' message bubbles; bubble_right is the one for the
     * user's own.
     */
    public static int bubble_left = R.drawable.bubble_left;
    public static int bubble_right = R.drawable.bubble_right;
    public static int checkedIcon = R.drawable.checkbox_on;
    public static int collapsedArrow = R.drawable.arrow_down;
    public static int defaultAvatar = R.drawable.default_avatar;
    public static int default_avatar = R.drawable.default_avatar;
    public static int excelIcon = R.drawable.excel_icon;
    public static int expandedArrow = R.drawable.arrow_up;
    public static int fileIcon = R.drawable.file_icon;
    public static int ic_check_off = R.drawable.checkbox_off;
    public static int ic_check_on = R.drawable.checkbox_on;
    public static int ic_checkbox_off = R.drawable.checkbox_off;
    public static int ic_checkbox_on = R.drawable.checkbox_on;
    public static int ic_group_default = R.drawable.ic_group_default;
    public static int ic_member_off = R.drawable.checkbox_off;
    public static int ic_member_on = R.drawable.checkbox_on;
    public static int ic_select_off = R.drawable.checkbox_off;
    public static int iconOff = R.drawable.switch_off;
    public static int iconOn = R.drawable.switch_on;
    public static int inactiveIcon = R.drawable.inactive_icon;
    public static int listDivider = R.drawable.list_divider;
    public static int notificationIcon = R.drawable.notification_icon;
    public static int pdfIcon = R.drawable.pdf_icon;
    /**
     * Shown while a photo or video thumbnail is loading.
     */
    public static int placeholder = R.drawable.placeholder;
    public static int powerPointIcon = R.drawable.power_point_icon;
    public static int selectAllOff = R.drawable.select_all_off;
    public static int selectAllOn = R.drawable.select_all_on;
    public static int selectedBackground = R.drawable.selected_background;
    public static int selectedIcon = R.drawable.checkbox_on;
    public static int switch_off = R.drawable.switch_off;
    public static int switch_on = R.drawable.switch_on;
    public static int textIcon = R.drawable.text_icon;
    public static int uncheckedIcon = R.drawable.checkbox_off;
    public static int unselectedIcon = R.drawable.checkbox_off;
    public static int wordIcon = R.drawable.word_icon;
}
