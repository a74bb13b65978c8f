/*
 * Maps readable names to the Android layout resource ids of this package, one public static int
 * per layout. Each value is copied from R.layout once, when the class is first initialized.
 * Because the fields are not final, they are not compile-time constants, so they cannot be used as
 * switch case labels. If any field is reassigned, every later reader sees the new value. The class
 * is abstract and has no instance state; it is reached through its static fields.
 */
package app.core;

/**
 * Layouts; Android file names are lower case, so each name points at its file.
 * Static but not final, like the other holders: callers read them at run time.
 */
public abstract class LayoutIds {
    /**
     * Nothing is imported, so R here resolves to R in app.core, and each field takes that class's
     * value at initialization.
     */
    public static int activityAudio = R.layout.activity_audio;
    public static int activityChannelEditing = R.layout.activity_channel_editing;
    public static int activityChat = R.layout.activity_chat;
    public static int activitySearchGroup = R.layout.activity_search_group;
    public static int activitySearchMessage = R.layout.activity_search_message;
    public static int activitySearchSpeeches = R.layout.activity_search_speeches;
    public static int activityShareMessage = R.layout.activity_share_message;
    public static int activityVideo = R.layout.activity_video;
    /**
     * This entry and activityWebView point at two separate layout files, activity_web and
     * activity_web_view, so their ids differ.
     */
    public static int activityWeb = R.layout.activity_web;
    public static int activityWebView = R.layout.activity_web_view;
    public static int activity_editgroup = R.layout.activity_editgroup;
    public static int activity_gallery_list = R.layout.activity_gallery_list;
    public static int activity_main = R.layout.activity_main;
    public static int activity_note_list = R.layout.activity_note_list;
    public static int activity_photo = R.layout.activity_photo;
    public static int cloudFile = R.layout.cloud_file;
    public static int contactItemLayout = R.layout.contact_item_layout;
    public static int content_channel_list = R.layout.content_channel_list;
    public static int content_task_list = R.layout.content_task_list;
    public static int content_user = R.layout.content_user;
    public static int createGroupLayout = R.layout.create_group_layout;
    public static int employeeChildListRow = R.layout.employee_child_list_row;
    public static int employeeGroupListRow = R.layout.employee_group_list_row;
    public static int eulaLayout = R.layout.eula_layout;
    public static int fragmentShareList = R.layout.fragment_share_list;
    public static int fullTextContentLayout = R.layout.full_text_content_layout;
    public static int galleryLayout = R.layout.gallery_layout;
    public static int groupItemLayout = R.layout.group_item_layout;
    public static int itemChat = R.layout.item_chat;
    public static int itemConversation = R.layout.item_conversation;
    public static int itemFile = R.layout.item_file;
    /**
     * Holds the same id as item_member below. Reassigning one of the two fields leaves the other
     * at the original value.
     */
    public static int itemMember = R.layout.item_member;
    public static int item_contact = R.layout.item_contact;
    public static int item_group = R.layout.item_group;
    /**
     * Duplicate of itemMember. Both names are read from R.layout.item_member, so either gives the
     * identical id unless one is reassigned.
     */
    public static int item_member = R.layout.item_member;
    public static int login = R.layout.login;
    public static int memberItem = R.layout.member_item;
    public static int messageItemLayout = R.layout.message_item_layout;
    public static int mytab = R.layout.mytab;
    public static int qrCodeScanner = R.layout.qr_code_scanner;
    public static int searchEmployee = R.layout.search_employee;
    public static int sectionHeaderLayout = R.layout.section_header_layout;
    public static int stickerCategoryItem = R.layout.sticker_category_item;
    public static int stickerItem = R.layout.sticker_item;
    public static int stickerSearchItem = R.layout.sticker_search_item;
    public static int thumbnailItemLayout = R.layout.thumbnail_item_layout;
    public static int timedListRow = R.layout.timed_list_row;
    public static int titleCountListRow = R.layout.title_count_list_row;
}
