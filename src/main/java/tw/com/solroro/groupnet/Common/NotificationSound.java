/*
 * Pairs each sound file name with a sound name and a display label, and keeps a fixed table of
 * them. The nested NotificationSounds class fills its static list once, when the class is first
 * loaded. Its three lookups scan that list in order and match on the exact, case-sensitive file
 * name. A miss, or a null file name, gives an empty string or false instead of an exception.
 */
package tw.com.solroro.groupnet.Common;

import java.util.ArrayList;

public class NotificationSound {
    public String soundName;
    public String fileName;
    public String displayName;

    /**
     * The arguments come in the order fileName, soundName, displayName, which differs from the
     * order of the field declarations.
     */
    public NotificationSound(String fileName, String soundName, String displayName) {
        this.fileName = fileName;
        this.soundName = soundName;
        this.displayName = displayName;
    }

    public static abstract class NotificationSounds {
        /**
         * The list is raw, so each lookup casts every element back to NotificationSound.
         */
        public static ArrayList sounds = new ArrayList<NotificationSound>();

        static {
            // Six entries are added in a fixed order, and the first match wins in each lookup.
            sounds.add(new NotificationSound("notification_warning_1.aiff", "notification_warning_1", "WARNING 1"));
            sounds.add(new NotificationSound("notification_warning_2.aiff", "notification_warning_2", "WARNING 2"));
            sounds.add(new NotificationSound("notification_warning_3.aiff", "notification_warning_3", "WARNING 3"));
            sounds.add(new NotificationSound("notification_warning_4.aiff", "notification_warning_4", "WARNING 4"));
            sounds.add(new NotificationSound("notification_warning_5.aiff", "notification_warning_5", "WARNING 5"));
            sounds.add(new NotificationSound("notification_warning_6.aiff", "notification_warning_6", "WARNING 6"));
        }

        /**
         * For example, "notification_warning_3.aiff" gives "notification_warning_3", and an
         * unknown name gives "".
         */
        public static String getSoundName(String fileName) {
            for (Object obj : NotificationSounds.sounds) {
                NotificationSound notificationSound = (NotificationSound) obj;
                if (notificationSound.fileName.equals(fileName)) {
                    return notificationSound.soundName;
                }
            }
            return "";
        }

        /**
         * For example, "notification_warning_6.aiff" gives "WARNING 6".
         */
        public static String getDisplayName(String fileName) {
            for (Object obj : NotificationSounds.sounds) {
                NotificationSound notificationSound = (NotificationSound) obj;
                if (notificationSound.fileName.equals(fileName)) {
                    return notificationSound.displayName;
                }
            }
            return "";
        }

        /**
         * This uses the same exact file-name match as the other lookups, so it is true exactly
         * when they would return a non-empty result.
         */
        public static boolean hasSound(String fileName) {
            for (Object obj : NotificationSounds.sounds) {
                NotificationSound notificationSound = (NotificationSound) obj;
                if (notificationSound.fileName.equals(fileName)) {
                    return true;
                }
            }
            return false;
        }
    }
}
