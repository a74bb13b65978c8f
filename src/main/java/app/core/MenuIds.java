/*
 * Maps readable names to menu resource ids from R.menu of app.core, one static non-final int per
 * menu, each set when the class is initialized.
 */
package app.core;

/**
 * Menus, by the name their screens use.
 * Static but not final, like the other holders: callers read them at run time.
 */
public abstract class MenuIds {
    public static int audioMenu = R.menu.audio_menu;
    public static int channelEditingMenu = R.menu.channel_editing_menu;
    public static int channel_list_menu = R.menu.channel_list_menu;
    public static int chat = R.menu.chat;
    public static int createGroupMenu = R.menu.create_group_menu;
    public static int fullTextContentMenu = R.menu.full_text_content_menu;
    /**
     * gallery and galleryMenu below read two different menu files, gallery and gallery_menu, so
     * they hold different ids.
     */
    public static int gallery = R.menu.gallery;
    public static int galleryMenu = R.menu.gallery_menu;
    public static int menu_editgroup = R.menu.menu_editgroup;
    public static int note_list_menu = R.menu.note_list_menu;
    public static int photo_menu = R.menu.photo_menu;
    /**
     * LayoutIds has a field with the same name, but that one reads R.layout, so the two ids are
     * not interchangeable.
     */
    public static int searchEmployee = R.menu.search_employee;
    public static int searchGroupMenu = R.menu.search_group_menu;
    public static int searchMessageMenu = R.menu.search_message_menu;
    public static int shareMenu = R.menu.share_menu;
    public static int task_list_menu = R.menu.task_list_menu;
    public static int user_menu = R.menu.user_menu;
    public static int videoMenu = R.menu.video_menu;
    public static int webMenu = R.menu.web_menu;
}
