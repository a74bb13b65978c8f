/*
 * Maps readable names to string resource ids, one public static int per entry, each copied from
 * R.string when the class is initialized. The values are ids, not text: the text has to be looked
 * up through Android resources when it is needed. As with the other holders, the fields are not
 * final. They therefore cannot act as compile-time constants, and a reassignment is visible to all
 * later readers.
 */
package core;

/**
 * Strings of the main screen, by the names MainActivity uses.
 * Static but not final, like the other holders: callers read them at run time.
 */
public abstract class StringIds {
    /**
     * This class sits in package core, not app.core, and has no imports. R therefore resolves to
     * core.R, and its ids need not match same-named entries read from app.core.R.
     */
    public static int calendar = R.string.calendar;
    public static int call_phone = R.string.call_phone;
    public static int camera_permission_required = R.string.camera_permission_required;
    public static int cancel = R.string.cancel;
    public static int check_server = R.string.check_server;
    public static int choose_photo = R.string.choose_photo;
    public static int confirm_delete = R.string.confirm_delete;
    public static int confirm_leave = R.string.confirm_leave;
    public static int create_group = R.string.create_group;
    public static int delete_avatar = R.string.delete_avatar;
    public static int delete_avatar_confirm = R.string.delete_avatar_confirm;
    public static int delete_friend = R.string.delete_friend;
    public static int dont_remind = R.string.dont_remind;
    public static int edit_group = R.string.edit_group;
    public static int enter_nickname = R.string.enter_nickname;
    public static int font_default = R.string.font_default;
    public static int font_extra_large = R.string.font_extra_large;
    public static int font_large = R.string.font_large;
    public static int font_small = R.string.font_small;
    public static int force_update = R.string.force_update;
    /**
     * MenuIds also has a field named gallery, but it reads R.menu. Passing one where the other is
     * expected gives an id of the wrong resource type.
     */
    public static int gallery = R.string.gallery;
    public static int gallery_permission_required = R.string.gallery_permission_required;
    public static int hide = R.string.hide;
    public static int invite = R.string.invite;
    public static int invite_cancel = R.string.invite_cancel;
    public static int later = R.string.later;
    public static int leave_channel = R.string.leave_channel;
    public static int leave_channel_confirm = R.string.leave_channel_confirm;
    public static int leave_group = R.string.leave_group;
    public static int login_again = R.string.login_again;
    public static int logout = R.string.logout;
    public static int logout_confirm = R.string.logout_confirm;
    public static int mark_as_read = R.string.mark_as_read;
    public static int member_report = R.string.member_report;
    public static int nickname_too_long = R.string.nickname_too_long;
    public static int notes = R.string.notes;
    public static int notification_permission_tip = R.string.notification_permission_tip;
    /**
     * ok and cancel are separate ids. Nothing here ties them into one dialog or fixes their order.
     */
    public static int ok = R.string.ok;
    public static int overlay_permission_tip = R.string.overlay_permission_tip;
    public static int pin = R.string.pin;
    public static int question_suffix = R.string.question_suffix;
    public static int scan_qr_code = R.string.scan_qr_code;
    public static int send_group_note = R.string.send_group_note;
    public static int send_note = R.string.send_note;
    public static int session_expired = R.string.session_expired;
    public static int set_nickname = R.string.set_nickname;
    public static int settings = R.string.settings;
    public static int start_chat = R.string.start_chat;
    public static int tab_channels = R.string.tab_channels;
    public static int tab_contacts = R.string.tab_contacts;
    public static int tab_me = R.string.tab_me;
    public static int take_photo = R.string.take_photo;
    public static int unhide = R.string.unhide;
    public static int unpin = R.string.unpin;
    public static int update = R.string.update;
    public static int update_available = R.string.update_available;
    public static int version = R.string.version;
}
