package badge;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

/** Shows the unread count on the launcher icon, where the launcher supports a badge. */
public abstract class BadgeHelper {
    public static void setBadgeCount(Context context, int count) {
        ShortcutBadger.applyCount(context, count);
    }
}
