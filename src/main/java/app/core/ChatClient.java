/*
 * Keeps one shared client for a Socket.IO chat connection. It opens the socket and sends a token
 * handshake that carries a fresh AES session key, RSA-encrypted for known encryption versions. It
 * sends every other request as a JSON command, AES-CTR encrypted and hex-encoded once an
 * encryption version is set. Incoming "message" events are decrypted when needed and dispatched on
 * their "command" field; many are parsed on the main thread through a Handler before the matching
 * static listener is told. Messages and note comments the user sends wait as pending copies keyed
 * by uuid until the server's copy returns, and are flagged as failed on connect, connection error
 * or disconnect. The caches live on the singleton instance, and several methods lock on it.
 */
package app.core;

import listener.ChannelCreatedListener;
import listener.ChannelListener;
import listener.ChannelRenameListener;
import listener.ChatSessionListener;
import listener.CommentListener;
import listener.DataChangeListener;
import listener.GalleryListListener;
import listener.GalleryListener;
import listener.GroupItemListener;
import listener.GroupNameListener;
import listener.MessageCallback;
import listener.NoteListListener;
import listener.NoteMessageListener;
import listener.OnSpeechChangedListener;
import listener.ViewTimeListener;
import listener.VoipCallListener;

import model.ChannelComparator;
import model.ChannelInfo;
import model.ChatMessage;
import model.ChatMessage2;
import model.ContactInfo;
import model.CountItem;
import model.EmployeeInfo;
import model.GalleryInfo;
import model.GalleryPhoto;
import model.GroupMember;
import model.HistoryMessageComparator;
import model.MessageComparator;
import model.NoteInfo;
import model.Sticker;
import model.StickerCategory;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import badge.BadgeHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.solroro.groupnet.ChatActivity;
import tw.com.solroro.groupnet.Common.DisposableTokenCallback;
import tw.com.solroro.groupnet.Common.DisposableTokenRequester;
import tw.com.solroro.groupnet.Common.SystemServicingStatus;
import tw.com.solroro.groupnet.MyApplication;

/**
 * Most methods reach the caches through the static instance rather than through this, while a few
 * use this directly (aesKey, context, viewTime2Map in requestViewTime, ownerIdList in
 * parseGroupInformation). So the methods only behave consistently when they are called on instance
 * itself.
 */
public class ChatClient {
    /**
     * Created while the class is being initialised, before the later static fields and the static
     * block are assigned. This works because the constructor sets only instance fields and reads
     * MyApplication.instance, which must already exist when ChatClient is first touched.
     */
    public static ChatClient instance = new ChatClient();

    /**
     * Application context used for preferences and for building main-looper Handlers. verifyToken
     * reassigns it from MyApplication.instance, and the message handlers drop work instead of
     * posting it while it is null.
     */
    public Context context;
    /**
     * Session AES key, generated anew by every verifyToken call. sendCommand encrypts outgoing
     * commands with it, and the message handler decrypts incoming dataString fields with it, so it
     * must exist before the first command is sent under a non-empty encryptVersion.
     */
    public SecretKey aesKey;
    /**
     * Single shared socket; null means there is no connection object. Every request method returns
     * without sending while it is null, and disconnectSocket sets it back to null.
     */
    public static io.socket.client.Socket socket;
    /**
     * Filled and merged by parseInitialData. favoriteList holds both favourite channels, as
     * ContactInfo entries with aid 0, and favourite friends; entries are matched through
     * ContactInfo's equals.
     */
    public ArrayList<ContactInfo> friendList, favoriteList;
    /**
     * channelList receives only channels whose isHide is false and is re-sorted with
     * ChannelComparator after merges. groupChannelList receives every group channel whatever its
     * isHide value.
     */
    public ArrayList<ChannelInfo> groupChannelList, channelList;
    /**
     * Both map a channel id to messages. channelMessages holds copies parsed from server replies.
     * pendingMessages holds local copies with mid 0, created by addPendingMessage, until
     * parseMessageResponse sees the same uuid come back.
     */
    public HashMap<Integer, ArrayList<ChatMessage2>> channelMessages, pendingMessages;
    /**
     * Channel id to a map from account id to timestamp, filled by parseViewTime. The viewTime2
     * values decide each message's readCount and give requestViewTime its incremental starting
     * timestamp.
     */
    public HashMap<Integer, HashMap<Integer, Long>> viewTime1Map, viewTime2Map;

    /**
     * Account id to avatar string, merged from every view-time reply and not cleared in this
     * class.
     */
    public HashMap<Integer, String> avatarMap;

    /**
     * Rebuilt from scratch by each parseReaders call, so it describes only the most recent
     * reader-list reply.
     */
    public ArrayList<EmployeeInfo> readerList;
    /**
     * One list shared by all channels. parseSpeechList clears it first, so it holds the counts of
     * the last reply only, for the cid that reply passes to the listener.
     */
    public ArrayList<CountItem> speechList;
    /**
     * Flat sticker list rebuilt by parseStickerList from getStickerListResponse.
     */
    public ArrayList<Sticker> stickerList;
    public ArrayList pendingStickerList, recentStickerList;
    /**
     * Keyed by channel id and filled by parseMessageUpdate from search replies. Entries are merged
     * across searches rather than replaced.
     */
    public HashMap<Integer, ArrayList<ChatMessage2>> noteMessages;
    /**
     * Rebuilt per channel by parseChannelHistory: each reply replaces the whole list for its cid.
     */
    public HashMap<Integer, ArrayList<ChatMessage>> historyMessages;
    /**
     * groupMessages and groupComments are replaced for a cid on every parseNoteMessages call.
     * noteComments keeps the unconfirmed comments from addPendingNoteComment until a comment with
     * the same uuid arrives under the same key.
     */
    public HashMap<Integer, ArrayList<ChatMessage2>> groupMessages, groupComments, noteComments;
    /**
     * Cleared and refilled by parseNoteList for every note-list reply, whether it covers one
     * channel or all notes.
     */
    public ArrayList<NoteInfo> noteList;
    public ArrayList draftList;
    public ArrayList importantMessageList, recentChatList, searchResultList, selectedMessageList, forwardList, mentionList, blockedList, pinnedList;
    /**
     * galleryList is refilled by parseGalleryList and galleryPhotoList by parseGalleryPhotos. The
     * "getGalleryPhoto" push clears galleryPhotoList before asking for it again.
     */
    public ArrayList<GalleryInfo> galleryList;
    public ArrayList<GalleryPhoto> galleryPhotoList;
    /**
     * An empty list here, or a sticker list older than stickerCacheSeconds, makes the
     * tokenVerifyResponse handler request both sticker lists again.
     */
    public ArrayList<StickerCategory> stickerCategoryList;
    public ArrayList<Sticker> personalStickerList;
    /**
     * Extension code to phone number, rebuilt by parseExtensionList. The tokenVerifyResponse
     * handler requests the list only while this map is empty.
     */
    public HashMap<String, String> extensionNumberMap;
    public HashMap aliasMap;
    /**
     * Employee search results from parseEmployeeList, excluding the current user. parseInitialData
     * resets and recomputes each entry's isFriend flag against the friends in its snapshot.
     */
    public ArrayList<EmployeeInfo> employeeList;
    /**
     * groupMemberList and ownerIdList are cleared and refilled by parseGroupInformation for the
     * group named in each reply.
     */
    public ArrayList<GroupMember> groupMemberList;
    public ArrayList<Integer> ownerIdList;

    /**
     * Base URL that connectSocket dials. switchServer compares it with primaryServerUrl and
     * backupServerUrl to choose the other one, and resets any third value to the primary.
     */
    public static String currentServerUrl = "https://chat.service.example/";
    /**
     * The two addresses switchServer alternates between. updateServerUrl overwrites
     * primaryServerUrl with whatever currentServerUrl holds.
     */
    public static String primaryServerUrl = "https://chat.service.example/";
    public static String backupServerUrl = "https://chat2.service.example/";
    /**
     * When socketPathSuffix is non-empty, connectSocket uses "/" + socketPathPrefix +
     * socketPathSuffix as the socket path, overriding both the default and the VIP path. For a
     * prefix "a" and a suffix "b" the path is "/ab".
     */
    public static String socketPathPrefix = "";
    public static String socketPathSuffix = "";
    /**
     * Used as the socket path only when isVipSocket is true and this string is non-empty.
     */
    public static String vipSocketPath = "";
    /**
     * Appended to a server URL by switchServer to form the service-status endpoint address.
     */
    public static String apiPath = "chatapi/";
    public static String uploadPath = "upload/";
    /**
     * Switched together with currentServerUrl by switchServer and loadServerRoute. connectSocket
     * itself passes currentServerUrl to the socket library.
     */
    public static String socketUrl = "wss://media.service.example";
    /**
     * Paired with primaryServerUrl and backupServerUrl in switchServer: defaultSocketUrl goes with
     * the primary and backupSocketUrl with the backup.
     */
    public static String defaultSocketUrl = "wss://media.service.example/";
    public static String backupSocketUrl = "wss://media2.service.example/";
    public static int syncCounter = 0;

    /**
     * appVersion and platformNumber are sent with every tokenVerify handshake.
     */
    public static String appVersion = "6.8.1";
    public static int platformNumber = 1;
    /**
     * Current user's account id, reloaded from the "aid" preference by verifyToken. It marks
     * pending sends as the user's own and decides which views count towards readCount.
     */
    public static int myAid = 0;
    /**
     * account and password are reloaded from preferences by verifyToken; neither goes into the
     * handshake JSON.
     */
    public static String account = "";
    public static String password = "";
    /**
     * While empty, connectSocket and verifyToken do nothing. verifyToken reloads it from
     * preferences on each call, and clearSession empties it.
     */
    public static String accessToken = "";
    /**
     * Push tokens sent in the handshake. The updatePushToken handler replaces pushToken and saves
     * it to preferences.
     */
    public static String pushToken = "";
    public static String jpushToken = "";
    /**
     * Device details sent with every handshake, read once when the class loads.
     */
    public static String osVersion = Build.VERSION.RELEASE;
    public static String deviceModel = Build.MODEL;
    /**
     * Read once when the class loads; verifyToken reads it again if it is still null.
     */
    public static String deviceId = Settings.Secure.getString(MyApplication.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
    public static boolean isInitialized = false;

    /**
     * Empty means commands go out as plain JSON under the "command" event. Any other value makes
     * sendCommand AES-encrypt them and selects the RSA key in publicKeyMap for the handshake.
     * verifyToken reloads it from preferences and clears it when the map holds no key for it.
     */
    public static String encryptVersion = "";
    public static String serverPublicKey = "";
    public static String sessionToken = "";
    public static String lastError = "";
    /**
     * initialDataLoaded becomes true only after parseInitialData finishes without a JSON error.
     * fullInitialDataLoaded becomes true after a snapshot flagged isGotFullInitialData.
     * clearSession resets both.
     */
    public static boolean initialDataLoaded = false;
    public static boolean fullInitialDataLoaded = false;
    // set by a login, consumed by the next start of the main screen
    public static boolean connecting = false;

    /**
     * Each listener is a single static slot: assigning one replaces the previous one. Every call
     * site checks for null first, so an event with no listener set is simply not reported.
     */
    public static GroupItemListener homeListener;
    public static ChannelCreatedListener channelListener;
    public static GroupItemListener listRefreshListener;
    public static GroupItemListener messageListener;
    public static GroupItemListener profileListener;
    /**
     * Receives the total unread count from parseInitialData, parseRecentChannels and
     * parseMessageResponse.
     */
    public static ChatSessionListener unreadListener;
    public static DataChangeListener contactListener;
    public static GroupNameListener groupInfoListener;
    public static DataChangeListener readerListener;
    public static ChannelListener clientEventListener;
    public static ChannelRenameListener channelRenameListener;
    public static OnSpeechChangedListener speechListener;
    public static DataChangeListener recentListener;
    public static DataChangeListener groupMemberListener;
    public static ViewTimeListener viewTimeListener;
    public static NoteListListener noteListListener;
    public static NoteMessageListener noteMessageListener;
    public static VoipCallListener voipCallListener;
    public static CommentListener commentListener;
    public static GalleryListListener galleryListListener;
    public static GalleryListener galleryListener;

    /**
     * Channel id of the chat the user has open. handleGetMessageRequest asks the server to update
     * read time only for this channel.
     */
    public static int currentChannelId = 0;
    /**
     * Set true by the "connect" event and false by "disconnect" and by disconnectSocket.
     * connectSocket returns early while it is true and a socket exists.
     */
    public static boolean socketConnected = false;
    /**
     * Becomes true after the first getMessageResponse has been parsed on the main thread, even
     * when that reply had no messages; nothing here resets it.
     */
    public static boolean messagesLoaded = false;

    /**
     * Used by cancelAlarm, scheduleNextAlarm and scheduleAlarm. Each of them does nothing while
     * alarmManager is null.
     */
    public static AlarmManager alarmManager;
    public static PendingIntent alarmIntent;
    /**
     * Two minutes, 120000 ms. It is also the interval of the repeating request started by
     * startPeriodicUpdate.
     */
    public static int alarmDelayMillis = 2 * 60 * 1000;
    public static int maxIdleMillis = 10 * 60 * 1000;
    public static boolean cacheLoaded = false;
    public static boolean noteLoaded = false;
    /**
     * Set by loadServerRoute from the "isBackupRoute" preference.
     */
    public static boolean usingBackupRoute = false;
    public static boolean voipEnabled = false;
    public static boolean pendingReconnect = false;
    /**
     * Seconds a sticker list stays fresh. The tokenVerifyResponse handler compares it with the
     * seconds stored in the "stickerRefreshTime" preference.
     */
    public int stickerCacheSeconds = 3600;
    /**
     * Number of cached messages in the channel just before parseMessageResponse merged its latest
     * reply.
     */
    public static int previousMessageCount = 0;

    public static boolean foregroundActive = false;

    /**
     * Permission flags taken from the "mydata" part of the initial data. Each is set to false when
     * the server omits it or sends null, and clearSession resets them too.
     */
    public static boolean isSuperUser = false;
    public static boolean isAllowShareToOtherApp = false;
    public static boolean isAllowVoIPService = false;
    public static boolean isAllowVideoOverIPService = false;
    public static boolean isCheckVoIPTargetBusyFlag = false;
    public static boolean isAllowLivekitVoIPService = false;
    /**
     * Loaded from the "isVIPSocket" preference in connectSocket, then refreshed and saved by
     * parseInitialData, so a change takes effect on the next connection.
     */
    public static boolean isVipSocket = false;
    /**
     * Filled once by the static block from the saved "account" preference.
     */
    public static String accountSeed = "";
    public static int retryCount = 0;

    // RSA public keys by encryption version
    public static final Map<String, String> publicKeyMap = new HashMap<>();

    static {
        // The values are Base64 strings that encryptWithRsaPublicKey decodes as X.509 public keys.
        // verifyToken looks a key up by encryptVersion, and a version with no entry makes it send
        // the token unencrypted.
        publicKeyMap.put("FPCIM_V1", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgpB/NrpZMkOxRmoYOy2EXWa4T0y8PAoa/RWO67AUmnPSITOXp/KyBiUwqF3sd8JhmXk0mVP+7qNj/XkiIddkOY6fcSaEnNFEbM5OjA6wCe8qd2RKBJ5s10Sl+K/eOaJQUOlazEPeQuymsKx/KkfNcO/8o323PIGdwequ4H4gfb89tq5uTRlgdaL7BrOx+zrlgJtVxu1iZAD8dZkGVV4BbdfTaF+BiQQU6XlB7tdl8kVqM3lhXxlMH092ifMBAueKoBF32D+1SW2Pt4Dg7Qw5SLTJd8CaVQhvDg1H72kaVDB6ZfRHJ/yWstOWLGeM8zK0Tf41GnbbLGAIeKZPnnlVWQIDAQAB");
        publicKeyMap.put("FPCIM_V2", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgpB/NrpZMkOxRmoYOy2EXWa4T0y8PAoa/RWO67AUmnPSITOXp/KyBiUwqF3sd8JhmXk0mVP+7qNj/XkiIddkOY6fcSaEnNFEbM5OjA6wCe8qd2RKBJ5s10Sl+K/eOaJQUOlazEPeQuymsKx/KkfNcO/8o323PIGdwequ4H4gfb89tq5uTRlgdaL7BrOx+zrlgJtVxu1iZAD8dZkGVV4BbdfTaF+BiQQU6XlB7tdl8kVqM3lhXxlMH092ifMBAueKoBF32D+1SW2Pt4Dg7Qw5SLTJd8CaVQhvDg1H72kaVDB6ZfRHJ/yWstOWLGeM8zK0Tf41GnbbLGAIeKZPnnlVWQIDAQAB");
        publicKeyMap.put("FPCIM_V3", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgpB/NrpZMkOxRmoYOy2EXWa4T0y8PAoa/RWO67AUmnPSITOXp/KyBiUwqF3sd8JhmXk0mVP+7qNj/XkiIddkOY6fcSaEnNFEbM5OjA6wCe8qd2RKBJ5s10Sl+K/eOaJQUOlazEPeQuymsKx/KkfNcO/8o323PIGdwequ4H4gfb89tq5uTRlgdaL7BrOx+zrlgJtVxu1iZAD8dZkGVV4BbdfTaF+BiQQU6XlB7tdl8kVqM3lhXxlMH092ifMBAueKoBF32D+1SW2Pt4Dg7Qw5SLTJd8CaVQhvDg1H72kaVDB6ZfRHJ/yWstOWLGeM8zK0Tf41GnbbLGAIeKZPnnlVWQIDAQAB");
        publicKeyMap.put("XUIM_V1", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAj+SVhiR0EpNpIivHcgqAAaeDnHRFRRJdoOdA05/wRZaH5/rxIzHZQueeq/pXszf7bRWde7XG6oiEKRD7hToTdtyNOgmdyqVqJyM8L9svBKqAhC4s4UwzK05h6GbOQ8+dC56o0MumJvyOnT1UpQcO0wRixpg+TY84+n4sIDOqqaoKSxIvipBjXDo5qC7CLQ+3g49PLLOC2pNwSrSRW/QBe7w8j1HM8wwpIwtsugWkc3Ky4tqU1JVCgEESOUvxnj9wtxnILhqv5fvuXhv7/1L6t6CIf8VTp5V8zoD6Ulvg8dmwFsMDkkIQ7kzLmaVujTpiTUkYtQmwy9tvr5a+JIIxewIDAQAB");
        // Runs after instance has been created and publicKeyMap has been filled. It derives
        // accountSeed from the account saved in the "DATA" preferences.
        buildAccountSeed(MyApplication.instance.getSharedPreferences("DATA", Context.MODE_PRIVATE).getString("account", ""));
    }

    /**
     * Allocates every cache up front, so callers can add to any list or map without null checks.
     * The context comes from the application object rather than from a parameter.
     */
    public ChatClient() {
        this.context = MyApplication.instance;
        this.friendList = new ArrayList<>();
        this.favoriteList = new ArrayList<>();
        this.groupChannelList = new ArrayList<>();
        this.channelList = new ArrayList<>();
        this.channelMessages = new HashMap<>();
        this.pendingMessages = new HashMap<>();
        this.viewTime1Map = new HashMap<>();
        this.viewTime2Map = new HashMap<>();
        this.avatarMap = new HashMap<>();
        this.readerList = new ArrayList<>();
        this.speechList = new ArrayList<>();
        this.noteMessages = new HashMap<>();
        this.historyMessages = new HashMap<>();
        this.groupMessages = new HashMap<>();
        this.groupComments = new HashMap<>();
        this.noteComments = new HashMap<>();
        this.noteList = new ArrayList<>();
        this.draftList = new ArrayList();
        this.importantMessageList = new ArrayList();
        this.recentChatList = new ArrayList();
        this.searchResultList = new ArrayList();
        this.selectedMessageList = new ArrayList();
        this.forwardList = new ArrayList();
        this.mentionList = new ArrayList();
        this.blockedList = new ArrayList();
        this.pinnedList = new ArrayList();
        this.galleryList = new ArrayList<>();
        this.galleryPhotoList = new ArrayList<>();
        this.stickerList = new ArrayList<>();
        this.personalStickerList = new ArrayList<>();
        this.stickerCategoryList = new ArrayList<>();
        this.pendingStickerList = new ArrayList();
        this.recentStickerList = new ArrayList();
        this.extensionNumberMap = new HashMap<>();
        this.aliasMap = new HashMap();
        this.employeeList = new ArrayList<>();
        this.groupMemberList = new ArrayList<>();
        this.ownerIdList = new ArrayList<>();
    }

    // Repeats the given text 2000 times and stores the result as the account seed.
    public static String buildAccountSeed(String source) {
        // Builds the seed with 2000 appends, so a 10-character account gives a 20000-character
        // string. The same value is both returned and stored in accountSeed.
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < 2000; ++i) {
            result.append(source);
        }
        String seed = result.toString();
        ChatClient.accountSeed = seed;
        return seed;
    }

    /**
     * Counterpart of decryptAes. Both use AES in counter mode without padding and the same fixed
     * 16-byte initial counter block, so one undoes the other only when both get the same key.
     */
    public static byte[] encryptAes(byte[] inpBytes, SecretKey key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] vi = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,5};
        // Null or empty input and a null key are refused before any cipher is built. They throw
        // InvalidParameterException, an unchecked exception, rather than one of the declared
        // checked exceptions.
        if ((inpBytes == null) || (inpBytes.length == 0) || (key == null)) {
            throw new InvalidParameterException();
        }
        IvParameterSpec iv = new IvParameterSpec(vi);
        // Counter mode works like a stream cipher, so the output has exactly the input's length.
        // For example, a 37-byte command string becomes 37 encrypted bytes, which sendCommand then
        // hex-encodes.
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        byte[] encrypted = cipher.doFinal(inpBytes);
        return encrypted;
    }

    /**
     * Used by the socket message handler to turn the hex-decoded dataString back into JSON text.
     * Counter mode does not check the key, so a mismatched key yields garbled bytes rather than a
     * cipher exception; the JSON parse then fails and the handler stores an empty data object.
     */
    public static byte[] decryptAes(byte[] encryptBytes, SecretKey key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] vi = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,5};
        if ((encryptBytes == null) || (encryptBytes.length == 0) || (key == null)) {
            throw new InvalidParameterException();
        }
        IvParameterSpec iv = new IvParameterSpec(vi);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        byte[] decrypted = cipher.doFinal(encryptBytes);
        return decrypted;
    }

    /**
     * Decodes the Base64 key string into X.509 SubjectPublicKeyInfo bytes, builds an RSA public
     * key from them and encrypts the input as one block with PKCS#1 v1.5 padding.
     */
    public static byte[] encryptWithRsaPublicKey(byte[] inpBytes, String publicKeyString) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] publicKeyBytes = Base64.decode(publicKeyString, Base64.DEFAULT);
        X509EncodedKeySpec encodedKeySpec = new X509EncodedKeySpec(publicKeyBytes);
        KeyFactory keyFactoryRSA = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactoryRSA.generatePublic(encodedKeySpec);
        // PKCS#1 v1.5 padding leaves room for at most the modulus size in bytes minus 11 bytes of
        // input. Longer input makes doFinal throw, and verifyToken catches and prints that
        // exception.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] encrypted = cipher.doFinal(inpBytes);
        return encrypted;
    }

    /**
     * Creates a 256-bit AES key from a KeyGenerator driven by a SecureRandom that was seeded with
     * the UTF-8 bytes of the seed before its first use. verifyToken passes the text of a
     * Math.random() value as the seed.
     */
    public final SecretKey generateAesKey(String seed) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        SecureRandom secureRandom = new SecureRandom();
        byte[] seedUTF8 = seed.getBytes("UTF-8");
        secureRandom.setSeed(seedUTF8);
        int keyLength = 256;
        keyGenerator.init(keyLength, secureRandom);
        SecretKey key = keyGenerator.generateKey();
        return key;
    }

    /**
     * Opens a new socket to currentServerUrl, registers the connect, connect_error, message and
     * disconnect handlers, and starts connecting. The handshake itself is sent by verifyToken once
     * the "connect" event fires.
     */
    public void connectSocket() {
        io.socket.client.IO.Options options;
        // A socket that exists and reports connected is kept as it is, so repeated calls do not
        // open parallel connections.
        if ((socket != null) && socketConnected) {
            return;
        }
        // Without an access token there is nothing to verify, so no socket is created.
        if (accessToken.equals("")) {
            return;
        }

        try {
            options = new io.socket.client.IO.Options();
            // With reconnection on, the library retries by itself after a delay between 6 and 6.5
            // seconds, and a connection attempt gives up after 7 seconds.
            options.reconnection = true;
            options.reconnectionDelay = 6000L;
            options.reconnectionDelayMax = 6500L;
            options.timeout = 7000L;
            // forceNew gives this socket its own manager instead of reusing a cached connection to
            // the same URL.
            options.forceNew = true;
            // Default path. The VIP path and then the prefix and suffix pair may replace it; the
            // suffix check runs last, so it wins.
            options.path = "/socket.io/socket4";

            SharedPreferences prefs = context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
            // The preference is written by parseInitialData; it overrides the field only once it
            // has been saved at least once.
            if(prefs.contains("isVIPSocket")){
                isVipSocket = prefs.getBoolean("isVIPSocket", false);
            }
            if(isVipSocket) {
                if(!vipSocketPath.equals("")) {
                    options.path = vipSocketPath;
                }
            }

            if(!socketPathSuffix.equals("")) {
                options.path = "/" + socketPathPrefix + socketPathSuffix;
            }

            // Any previous socket is detached and closed before the new one is assigned.
            disconnectSocket();
            socket = io.socket.client.IO.socket(currentServerUrl, options);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        // These handlers run on the socket library's event thread, not the main thread.
        // verifyToken runs before socketConnected is set and needs socket to be non-null, which
        // holds here.
        socket.on("connect", new io.socket.emitter.Emitter.Listener() {
            public void call(Object... args) {
                verifyToken();
                socketConnected = true;
                // Mark queued messages and comments as unsent
                onDisconnectResetChannels();
                onDisconnectResetNotes();
            }
        }).on("connect_error", new io.socket.emitter.Emitter.Listener() {
            // A failed connection attempt asks switchServer, without forcing, to check whether the
            // other server is in service mode. The empty callback discards the result.
            public void call(Object... args) {
                instance.switchServer(Boolean.FALSE, new MessageCallback() {
                    @Override
                    public void onResult(String message) {
                    }
                });
                if (messageListener != null) {
                    messageListener.onConnectError();
                }
                // Mark queued messages and comments as unsent
                onDisconnectResetChannels();
                onDisconnectResetNotes();
            }
        }).on("message", new io.socket.emitter.Emitter.Listener() {
            public void call(Object... args) {
                args[0].toString();
                try {
                    // The payload arrives as the first event argument and is parsed from its
                    // string form. A JSONException anywhere in this handler, including a missing
                    // "command", silently ends processing of that message.
                    final JSONObject json = new JSONObject(args[0].toString());

                    final String command = json.getString("command");
                    final String command_2 = json.getString("command");
                    // This local value shadows the static field of the same name. A present
                    // encryptVersion together with a dataString means the real payload is
                    // encrypted.
                    String encryptVersion = json.isNull("encryptVersion") ? "" : json.getString("encryptVersion");
                    if(!encryptVersion.equals("") && !json.isNull("dataString")){
                        String dataString = json.getString("dataString");
                        try {
                            // dataString is hex text of AES-CTR ciphertext made with the current
                            // session key. The decrypted UTF-8 JSON is stored under "data", so the
                            // parsers below read it the same way as an unencrypted message.
                            byte[] decryptBytes = decryptAes(FileUtils.hexToBytes(dataString), aesKey);
                            String dataJsonStr = new String(decryptBytes, "UTF-8");
                            json.put("data", new JSONObject(dataJsonStr));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            json.put("data", new JSONObject("{}"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    // The error check runs for every message before dispatch and does not stop it.
                    // Only code 1001 is acted on, by reporting a server error to
                    // clientEventListener.
                    if(!json.isNull("code") && !json.isNull("error")) {
                        int code = json.getInt("code");
                        String error = json.getString("error");
                        if(code==1001){
                            if (clientEventListener != null) {
                                clientEventListener.onServerError();
                            }
                        }
                    }

                    // Server announcement of its encryption version. The static field takes the
                    // new value, the local copy read above is saved, and the handshake is repeated
                    // so that verifyToken reloads the saved version and wraps a new session key
                    // with it.
                    if (command.equals("serverEncryptionVersion")) {
                        ChatClient.encryptVersion = json.getString("encryptVersion");
                        SharedPreferences prefs = MyApplication.instance.getSharedPreferences("DATA", Context.MODE_PRIVATE);
                        prefs.edit().putString("encryptVersion", encryptVersion).commit();
                        verifyToken();
                    }

                    // Code 10001 forces an update and 10002 suggests one; both pass storeAppURL
                    // on. Without clientEventListener nothing happens.
                    if (command.equals("updateApp")) {
                        int code = json.getInt("code");
                        String storeAppURL = json.getString("storeAppURL");
                        String webDownloadAppURL = json.getString("webDownloadAppURL");
                        if (clientEventListener != null) {
                            if(code == 10001){
                                clientEventListener.onForceUpdate(storeAppURL);
                            }
                            if(code == 10002){
                                clientEventListener.onSuggestUpdate(storeAppURL);
                            }
                        }
                    }

                    // Acts only when the access token inside the data equals this client's token,
                    // so a request meant for another session is ignored.
                    if (command.equals("updatePushToken")) {
                        JSONObject data = json.getJSONObject("data");
                        String getTokenValue = data.getString("accessToken");
                        if (getTokenValue.equals(accessToken)) {
                            try {
                                if (MyApplication.isPlayServicesAvailable()) {
                                    FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
                                    // Deleting the instance id first makes getToken issue a fresh
                                    // token. Both calls block the socket's event thread until they
                                    // finish.
                                    instanceID.deleteInstanceId();
                                    String token = instanceID.getToken();
                                    // A null token ends the handler without a new handshake,
                                    // leaving the old push token in place.
                                    if (token == null) {
                                        return;
                                    }

                                    pushToken = token;
                                    SharedPreferences prefs = MyApplication.instance.getSharedPreferences("DATA", Context.MODE_PRIVATE);
                                    prefs.edit().putString("pushToken", token).commit();
                                }
                                // The handshake is repeated even when Play services are
                                // unavailable, so the server receives whatever push tokens
                                // verifyToken loads from preferences.
                                verifyToken();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    // Successful handshake. The server's encryption version, or an empty string
                    // when absent, is saved for the next verifyToken, and the follow-up work is
                    // posted to the main thread.
                    if (command.equals("tokenVerifyResponse")) {
                        String encryptVersion2 = json.has("encryptVersion") ? json.getString("encryptVersion") : "";
                        SharedPreferences prefs = MyApplication.instance.getSharedPreferences("DATA", Context.MODE_PRIVATE);
                        prefs.edit().putString("encryptVersion", encryptVersion2).commit();
                        if(context==null){
                            return;
                        }
                        Handler mainHandler = new Handler(context.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // Seconds since the epoch, the same unit parseStickerList2 saves.
                                // With stickers last refreshed at 10000 and the time now 13601,
                                // the difference 3601 exceeds 3600 and both sticker lists are
                                // requested; at 13600 they are not.
                                int timestamp = (int) (System.currentTimeMillis() / 1000L);
                                int stickerRefreshTime = context.getSharedPreferences("DATA", Context.MODE_PRIVATE).getInt("stickerRefreshTime", 0);
                                if ((instance.stickerCategoryList.size() == 0) || (timestamp - stickerRefreshTime > stickerCacheSeconds)) {
                                    requestStickerList2();
                                    requestPersonalSticker();
                                }
                                // Extensions are requested only while none are cached, so later
                                // reconnects reuse the map.
                                if (instance.extensionNumberMap.size() == 0) {
                                    requestExtensionList();
                                }
                                // The reconnect callbacks let open screens reload their content
                                // after the handshake; after them the channel list listener is
                                // told to refresh.
                                if (messageListener != null) {
                                    messageListener.onReconnected();
                                }
                                if (noteMessageListener != null) {
                                    noteMessageListener.onReconnected();
                                }
                                if (galleryListener != null) {
                                    galleryListener.onReconnected();
                                }
                                if (listRefreshListener != null) {
                                    listRefreshListener.onChannelListChanged();
                                    listRefreshListener.onDataRefreshed();
                                }
                            }
                        };
                        mainHandler.post(myRunnable);
                    }

                    if (command.equals("getInitialDataResponse")) {
                        // Every handler that posts to the main looper first checks context,
                        // because the Handler is built from its looper. With no context the
                        // message is dropped.
                        if(context==null){
                            return;
                        }
                        // Posting moves the parse and the listener calls onto the main thread, the
                        // same thread the other posted handlers and the periodic update use.
                        Handler mainHandler = new Handler(context.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                parseInitialData(json);
                            }
                        };
                        mainHandler.post(myRunnable);
                    }

                    if (command.equals("getRecentInitialDataResponse")) {
                        if(context==null){
                            return;
                        }
                        Handler mainHandler = new Handler(context.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                parseRecentChannels(json);
                            }
                        };
                        mainHandler.post(myRunnable);
                    }

                    if (command.equals("getStickerListResponse")) {
                        if(context==null){
                            return;
                        }
                        Handler mainHandler = new Handler(context.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                parseStickerList(json);
                            }
                        };
                        mainHandler.post(myRunnable);
                    }

                    if (command.equals("getStickerList2Response")) {
                        if(context==null){
                            return;
                        }
                        Handler mainHandler = new Handler(context.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                parseStickerList2(json);
                            }
                        };
                        mainHandler.post(myRunnable);
                    }

                    if (command.equals("getPersonalStickerResponse")) {
                        if(context==null){
                            return;
                        }
                        Handler mainHandler = new Handler(context.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                parsePersonalStickers(json);
                            }
                        };
                        mainHandler.post(myRunnable);
                    }

                    if (command.equals("getExtensionListResponse")) {
                        if(context==null){
                            return;
                        }
                        Handler mainHandler = new Handler(context.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                parseExtensionList(json);
                            }
                        };
                        mainHandler.post(myRunnable);
                    }

                    if (command.equals("getViewtimeResponse")) {
                        if(context==null){
                            return;
                        }
                        Handler mainHandler = new Handler(context.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                parseViewTime(json);
                            }
                        };
                        mainHandler.post(myRunnable);
                    }

                    if (command.equals("getMessageResponse")) {
                        if(context==null){
                            return;
                        }
                        Handler mainHandler = new Handler(context.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                parseMessageResponse(json);
                                // Set after the reply has been parsed, whether or not it contained
                                // messages.
                                messagesLoaded = true;
                            }
                        };
                        mainHandler.post(myRunnable);
                    }

                    if (command.equals("getNoteMessage")) {
                        if(context==null){
                            return;
                        }
                        // The note id is read on the socket thread before posting, so a malformed
                        // push fails here and never reaches the listener.
                        int nid = json.getJSONObject("data").getInt("nid");
                        Handler mainHandler = new Handler(context.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (noteMessageListener != null) {
                                    noteMessageListener.onNoteMessageRequested(nid);
                                }
                            }
                        };
                        mainHandler.post(myRunnable);
                    }

                    if (command.equals("createNoteResponse")) {
                        if(context==null){
                            return;
                        }
                        Handler mainHandler = new Handler(context.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                handleNoteCreated(json);
                            }
                        };
                        mainHandler.post(myRunnable);
                    }

                    if (command.equals("getNoteMessageResponse")) {
                        if(context==null){
                            return;
                        }
                        Handler mainHandler = new Handler(context.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                parseNoteMessages(json);
                            }
                        };
                        mainHandler.post(myRunnable);
                    }

                    if (command.equals("noteDeleteResponse")) {
                        if(context==null){
                            return;
                        }
                        int nid = json.getJSONObject("data").getInt("nid");
                        Handler mainHandler = new Handler(context.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (noteMessageListener != null) {
                                    noteMessageListener.onNoteDeleted(nid);
                                }
                            }
                        };
                        mainHandler.post(myRunnable);
                    }

                    if (command.equals("createGalleryResponse")) {
                        if(context==null){
                            return;
                        }
                        Handler mainHandler = new Handler(context.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                handleGalleryCreated(json);
                            }
                        };
                        mainHandler.post(myRunnable);
                    }

                    if (command.equals("galleryDeleteResponse")) {
                        if(context==null){
                            return;
                        }
                        int gid = json.getJSONObject("data").getInt("gid");
                        Handler mainHandler = new Handler(context.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (galleryListener != null) {
                                    galleryListener.onGalleryDeleted(gid);
                                }
                            }
                        };
                        mainHandler.post(myRunnable);
                    }

                    if (command.equals("getGalleryPhoto")) {
                        if(context==null){
                            return;
                        }
                        int gid = json.getJSONObject("data").getInt("gid");
                        Handler mainHandler = new Handler(context.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // Photos of the previous gallery are cleared before the new
                                // request, so the list stays empty until parseGalleryPhotos fills
                                // it.
                                instance.galleryPhotoList.clear();
                                requestGalleryPhoto(gid);
                            }
                        };
                        mainHandler.post(myRunnable);
                    }

                    if (command.equals("getGalleryPhotoResponse")) {
                        if(context==null){
                            return;
                        }
                        Handler mainHandler = new Handler(context.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                parseGalleryPhotos(json);
                            }
                        };
                        mainHandler.post(myRunnable);
                    }

                    // The per-channel and all-galleries replies share one parser, which passes cid
                    // 0 to its listener when a reply carries none.
                    if (command.equals("getGalleryListResponse") || command.equals("getAllGalleryListResponse")) {
                        if(context==null){
                            return;
                        }
                        Handler mainHandler = new Handler(context.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                parseGalleryList(json);
                            }
                        };
                        mainHandler.post(myRunnable);
                    }

                    // Search replies reuse the message-update parser, which stores them in
                    // noteMessages and reports through viewTimeListener.
                    if (command.equals("getSearchMessageResponse")) {
                        if(context==null){
                            return;
                        }
                        Handler mainHandler = new Handler(context.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                parseMessageUpdate(json);
                            }
                        };
                        mainHandler.post(myRunnable);
                    }

                    // The per-channel and all-notes replies share parseNoteList, which reports cid
                    // 0 when a reply carries none.
                    if (command.equals("getNoteListResponse") || command.equals("getAllNoteListResponse")) {
                        if(context==null){
                            return;
                        }
                        Handler mainHandler = new Handler(context.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                parseNoteList(json);
                            }
                        };
                        mainHandler.post(myRunnable);
                    }

                    if (command.equals("voipCallEnded")) {
                        if(context==null){
                            return;
                        }
                        Handler mainHandler = new Handler(context.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                handleVoipCallEnded(json);
                            }
                        };
                        mainHandler.post(myRunnable);
                    }

                    if (command.equals("voipCallAccepted")) {
                        if(context==null){
                            return;
                        }
                        Handler mainHandler = new Handler(context.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                handleVoipCallAccepted(json);
                            }
                        };
                        mainHandler.post(myRunnable);
                    }

                    // A declined call goes to handleVoipCallUnaccepted, which tells the listener
                    // the call ended, just as voipCallEnded does.
                    if (command.equals("voipCallUnaccepted")) {
                        if(context==null){
                            return;
                        }
                        Handler mainHandler = new Handler(context.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                handleVoipCallUnaccepted(json);
                            }
                        };
                        mainHandler.post(myRunnable);
                    }

                    // Unlike the posted handlers, this and the other direct calls below run on the
                    // socket thread, so their listeners are called off the main thread.
                    if (command.equals("createPersonalChannelResponse")) {
                        handleChannelCreated(json);
                    }

                    if (command.equals("createGroupResponse")) {
                        handleGroupCreated(json);
                    }

                    if (command.equals("getGroupInformationResponse")) {
                        if(context==null){
                            return;
                        }
                        Handler mainHandler = new Handler(context.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                parseGroupInformation(json);
                            }
                        };
                        mainHandler.post(myRunnable);
                    }

                    // A server push with no "Response" suffix that carries only a channel id.
                    // handleGroupInformation answers it by requesting the full group details.
                    if (command.equals("getGroupInformation")) {
                        handleGroupInformation(json);
                    }

                    // parseReaders rebuilds readerList on the socket thread.
                    if (command.equals("getReaderListResponse")) {
                        parseReaders(json);
                    }

                    if (command.equals("getNumberOfSpeechesResponse")) {
                        parseSpeechList(json);
                    }

                    // The important-message list for a channel is replaced by parseChannelHistory.
                    if (command.equals("getImportantChannelMessageResponse")) {
                        parseChannelHistory(json);
                    }

                    // Push saying that a channel's important messages changed;
                    // handleImportantChannelMessage asks for the current list.
                    if (command.equals("getImportantChannelMessage")) {
                        handleImportantChannelMessage(json);
                    }

                    // Push announcing new messages; handleGetMessageRequest fetches them from the
                    // given timestamp onwards.
                    if (command.equals("getMessage")) {
                        handleGetMessageRequest(json);
                    }

                    // Push asking the client to reload everything; the reply arrives as
                    // getInitialDataResponse.
                    if (command.equals("getInitialData")) {
                        requestInitialData();
                    }

                    if (command.equals("searchEmployeeResponse")) {
                        if(context==null){
                            return;
                        }
                        Handler mainHandler = new Handler(context.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                parseEmployeeList(json);
                            }
                        };
                        mainHandler.post(myRunnable);
                    }

                    // Push saying personal stickers changed; a new list is requested at once.
                    if (command.equals("getPersonalSticker")) {
                        requestPersonalSticker();
                    }

                } catch (JSONException e) {
                }
            }
        }).on("disconnect", new io.socket.emitter.Emitter.Listener() {
            // A dropped connection clears the flag, so a later connectSocket call builds a new
            // socket instead of returning early.
            public void call(Object... args) {
                socketConnected = false;
                // Mark queued messages and comments as unsent
                onDisconnectResetChannels();
                onDisconnectResetNotes();
            }
        });

        socket.connect();
    }

    /**
     * Runs on connect, connect_error and disconnect. It marks every pending message as failed
     * while holding the instance lock, the same lock addPendingMessage and parseMessageResponse
     * hold, so no pending list changes during the loop.
     */
    public final void onDisconnectResetChannels(){

        synchronized (instance) {
        for (Map.Entry<Integer, ArrayList<ChatMessage2>> entry : instance.pendingMessages.entrySet()) {

            // The listener is called once per pending message rather than once per channel: a
            // channel with three pending messages gets three onMessagesUpdated calls.
            for (ChatMessage2 item : instance.pendingMessages.get(entry.getKey())) {
                item.isSendFailed = true;
                if (messageListener != null) {
                    messageListener.onMessagesUpdated(entry.getKey(), false, false);
                }
            }
        }
        }

    }

    /**
     * Same marking for the pending note comments in noteComments, keyed the way
     * addPendingNoteComment stored them. Unlike the channel version it takes no lock.
     */
    public final void onDisconnectResetNotes(){

        for (Map.Entry<Integer, ArrayList<ChatMessage2>> entry : instance.noteComments.entrySet()) {

            // One onPendingCommentsChanged call per comment, with the key under which the comment
            // is stored.
            for (ChatMessage2 item : instance.noteComments.get(entry.getKey())) {
                item.isSendFailed = true;
                if (noteMessageListener != null) {
                    noteMessageListener.onPendingCommentsChanged(entry.getKey());
                }
            }
        }

    }

    /**
     * Moves between primaryServerUrl and backupServerUrl. With force the switch is immediate;
     * otherwise it happens only after the other server's status endpoint says it is servicing. A
     * current URL matching neither is reset to the primary without reconnecting or calling back.
     */
    public void switchServer(Boolean force, MessageCallback callback) {
        // The branch follows the current URL: on the primary the backup is the candidate, and on
        // the backup the primary is.
        if (currentServerUrl.equals(primaryServerUrl)) {
            // Forced switch: the socket is closed and reopened at the new URL, and the callback
            // hears "SERVER_CHANGED" at once.
            if (force) {
                currentServerUrl = backupServerUrl;
                socketUrl = backupSocketUrl;
                instance.disconnectSocket();
                instance.connectSocket();
                callback.onResult("SERVER_CHANGED");
                return;
            }
            // Switch only when the other server reports that it is in service mode
            DisposableTokenRequester.requestDisposableToken(backupServerUrl + apiPath + "isSystemServicing", new String[0], new DisposableTokenCallback() {
                @Override
                public void onResponse(String response) {
                    SystemServicingStatus status = new Gson().fromJson(response, SystemServicingStatus.class);
                    // Switches only for a SUCCESS result with the flag set; any other answer
                    // leaves the URL and socket alone and calls nothing back. connectSocket
                    // replaces the old socket itself unless that socket still reports connected.
                    if (status.result.equals("SUCCESS") && status.isSystemServicingFlag) {
                        currentServerUrl = backupServerUrl;
                        socketUrl = backupSocketUrl;
                        instance.connectSocket();
                        callback.onResult("SERVER_CHANGED");
                    }
                }

                @Override
                public void onFailure() {
                    // From the primary, a failed status request reports "FAILURE"; the mirrored
                    // branch below reports nothing on failure.
                    callback.onResult("FAILURE");
                }
            });
        } else if (currentServerUrl.equals(backupServerUrl)) {
            if (force) {
                currentServerUrl = primaryServerUrl;
                socketUrl = defaultSocketUrl;
                instance.disconnectSocket();
                instance.connectSocket();
                callback.onResult("SERVER_CHANGED");
                return;
            }
            DisposableTokenRequester.requestDisposableToken(primaryServerUrl + apiPath + "isSystemServicing", new String[0], new DisposableTokenCallback() {
                @Override
                public void onResponse(String response) {
                    SystemServicingStatus status = new Gson().fromJson(response, SystemServicingStatus.class);
                    if (status.result.equals("SUCCESS") && status.isSystemServicingFlag) {
                        currentServerUrl = primaryServerUrl;
                        socketUrl = defaultSocketUrl;
                        instance.connectSocket();
                        callback.onResult("SERVER_CHANGED");
                    }
                }

                @Override
                public void onFailure() {
                }
            });
        } else {
            // Fallback for any other URL, such as the backup route set by loadServerRoute.
            currentServerUrl = primaryServerUrl;
            socketUrl = defaultSocketUrl;
        }
    }

    /**
     * Chooses the starting server from the "isBackupRoute" preference: the backup route URL when
     * the preference is set, otherwise the primary URL and the default socket URL. socketUrl is
     * left unchanged in the backup-route case.
     */
    public void loadServerRoute() {
        usingBackupRoute = MyApplication.instance.getSharedPreferences("DATA", Context.MODE_PRIVATE).getBoolean("isBackupRoute", false);
        if (usingBackupRoute) {
            currentServerUrl = "https://route.service.example/";
        } else {
            currentServerUrl = primaryServerUrl;
            socketUrl = defaultSocketUrl;
        }
    }

    // The server chosen by company code becomes the primary one that switchServer falls back to.
    public void updateServerUrl() {
        // Must run after currentServerUrl holds the chosen server, because it copies that value.
        primaryServerUrl = currentServerUrl;
    }

    /**
     * Cancels the pending alarm intent, if any, and forgets it, so a second call does nothing.
     */
    public void cancelAlarm() {
        if (alarmManager != null) {
            if (alarmIntent != null) {
                alarmManager.cancel(alarmIntent);
                alarmIntent = null;
            }
        }
    }

    /**
     * Cancels and clears any intent held in alarmIntent. With no alarm manager it returns before
     * touching alarmIntent, and with no context it returns after the cancel.
     */
    public void scheduleNextAlarm() {
        long triggerAt = System.currentTimeMillis() + alarmDelayMillis;
        if (alarmManager == null) {
            return;
        }
        if (alarmIntent != null) {
            alarmManager.cancel(alarmIntent);
            alarmIntent = null;
        }
        if (context == null) {
            return;
        }
    }

    /**
     * Follows the same steps as scheduleNextAlarm, with the delay passed in by the caller instead
     * of alarmDelayMillis.
     */
    public void scheduleAlarm(long delayMillis) {
        long triggerAt = System.currentTimeMillis() + delayMillis;
        if (alarmManager == null) {
            return;
        }
        if (alarmIntent != null) {
            alarmManager.cancel(alarmIntent);
            alarmIntent = null;
        }
        if (context == null) {
            return;
        }
    }

    /**
     * Detaches every listener before disconnecting, so the "disconnect" handler does not run and
     * this path does not mark pending messages as failed. socketConnected is cleared here instead.
     */
    public void disconnectSocket() {
        if (socket != null) {
            socket.off();
            socket.disconnect();
            socket = null;
            socketConnected = false;
        }
    }

    /**
     * Sends the tokenVerify handshake. It reloads identity from preferences and makes a new
     * session AES key; for a known encryption version it sends the RSA-encrypted token and key in
     * place of the plain token.
     */
    public void verifyToken() {
        if (socket == null) {
            return;
        }
        // Identity is reread from the "DATA" preferences on each call, so values saved by a login
        // or by the encryption-version handlers apply to the next handshake.
        context = MyApplication.instance;
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
            myAid = prefs.getInt("aid", 0);
            accessToken = prefs.getString("accessToken", "");

            account = prefs.getString("account", "");
            password = prefs.getString("password", "");
            pushToken = prefs.getString("pushToken", "");
            jpushToken = prefs.getString("JPushToken", "");
            encryptVersion = prefs.getString("encryptVersion", "");
        } else {
            return;
        }

        // Without a token no key is generated and nothing is sent.
        if (accessToken.equals("")) {
            return;
        }

        if(deviceId == null){
            deviceId = Settings.Secure.getString(MyApplication.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        JSONObject json = new JSONObject();
        String aesKeyString = "";
        try {
            // New session AES key
            aesKey = generateAesKey(String.valueOf(Math.random()));
            // generateAesKey's 256-bit key encodes to 32 bytes, and their hex text is what the
            // server receives as the session key.
            byte[] aesEncoded = aesKey.getEncoded();
            aesKeyString = FileUtils.bytesToHex(aesEncoded);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // For a token "abc" the plain text is "abc_" followed by the key's hex text. If key
        // generation failed, the text is "abc_" with nothing after the underscore.
        String dataString = accessToken +"_"+ aesKeyString;
        // Only a version present in publicKeyMap gets the RSA step. The result is Base64 without
        // line breaks, so it fits in one JSON string value.
        if(publicKeyMap.containsKey(encryptVersion)) {
            try {
                String publicKey = publicKeyMap.get(encryptVersion);
                byte[] encryptBytes = encryptWithRsaPublicKey(dataString.getBytes("UTF-8"), publicKey);
                dataString = new String(Base64.encode(encryptBytes, Base64.NO_WRAP), "UTF-8");
            }catch (Exception e) {
                e.printStackTrace();
            }
        }else if(!encryptVersion.equals("")){
            // 若有加解密，並沒設定public
            encryptVersion = "";
        }

        try {
            json.put("command", "tokenVerify");
            json.put("accessToken", accessToken);
            json.put("appVersion", appVersion);
            json.put("platformNumber", platformNumber);
            json.put("pushToken", pushToken);
            json.put("JPushToken", jpushToken);
            json.put("deviceID", deviceId);
            json.put("model", deviceModel);
            json.put("OSVersion", osVersion);

            // With encryption the RSA-encrypted token and key replace the plain token
            if(!encryptVersion.equals("")){
                json.put("encryptVersion", encryptVersion);
                json.put("accessTokenAESKey", dataString);
                json.remove("accessToken");
            }

            // Emitted directly under the "tokenVerify" event rather than through sendCommand, so
            // the handshake is never AES-encrypted with the key it introduces.
            socket.emit("tokenVerify", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets login-dependent state: token, account id, encryption version, permission flags, load
     * flags, and the channel, friend, message, pending and view-time caches. It does not close the
     * socket or clear notes, galleries, stickers or avatars.
     */
    public void clearSession() {
        accessToken = "";
        myAid = 0;
        encryptVersion = "";
        isSuperUser = false;
        isAllowShareToOtherApp = false;
        isAllowVoIPService = false;
        isAllowVideoOverIPService = false;
        isCheckVoIPTargetBusyFlag = false;
        isAllowLivekitVoIPService = false;
        cacheLoaded = false;
        noteLoaded = false;
        voipEnabled = false;
        instance.friendList.clear();
        instance.favoriteList.clear();
        instance.groupChannelList.clear();
        instance.channelList.clear();
        instance.channelMessages.clear();
        instance.pendingMessages.clear();
        instance.viewTime1Map.clear();
        instance.viewTime2Map.clear();

        initialDataLoaded = false;
        fullInitialDataLoaded = false;
    }

    /**
     * Empties only the channel and contact lists. parseInitialData calls it before applying a full
     * snapshot, so channels missing from that snapshot disappear.
     */
    public void clearChannelCaches() {
        instance.friendList.clear();
        instance.favoriteList.clear();
        instance.groupChannelList.clear();
        instance.channelList.clear();
    }

    /**
     * The getInitialDataResponse reply is parsed by parseInitialData on the main thread.
     */
    public void requestInitialData() {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "getInitialData");
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The getExtensionListResponse reply is parsed by parseExtensionList.
     */
    public void requestExtensionList() {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "getExtensionList");
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for one channel's view times. When the cached map is complete, the request starts after
     * the newest viewtime2 already known; otherwise it starts from 0. The reply goes to
     * parseViewTime.
     */
    public void requestViewTime(int cid) {
        if (socket == null) {
            return;
        }
        long getDataAfterTimeStamp = 0;
        if (viewTime2Map.containsKey(cid)) {
            ChannelInfo channelKey = new ChannelInfo();
            channelKey.cid = cid;
            int idx = instance.channelList.indexOf(channelKey);
            if (idx >= 0) {
                // A complete map has one entry per member. With 3 members and cached values 1500,
                // 1800 and 1650, the request starts after 1800.
                if (viewTime2Map.get(cid).size() == instance.channelList.get(idx).members) {
                    for (Map.Entry<Integer, Long> viewTime2 : viewTime2Map.get(cid).entrySet()) {
                        long entryValue = viewTime2Map.get(cid).get(viewTime2.getKey());
                        if (entryValue > getDataAfterTimeStamp) {
                            getDataAfterTimeStamp = entryValue;
                        }
                    }
                } else if (instance.channelList.get(idx).members > 0) {
                    // A partial map for a channel with members is cleared, and the request goes
                    // out with 0 so the full table comes back. A channel absent from channelList
                    // also sends 0 but keeps its map.
                    viewTime2Map.get(cid).clear();
                }
            }
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "getViewTime");
            json.put("cid", cid);
            json.put("getDataAfterTimeStamp", getDataAfterTimeStamp);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the given string as the channel-key request object under "getChannelKeyObjectString".
     */
    public void requestChannelKey(String keyString) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "getChannelKey");
            json.put("getChannelKeyObjectString", keyString);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The getStickerList2Response reply is parsed by parseStickerList2, which also stamps
     * stickerRefreshTime.
     */
    public void requestStickerList2() {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "getStickerList2");
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The getPersonalStickerResponse reply is parsed by parsePersonalStickers.
     */
    public void requestPersonalSticker() {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "getPersonalSticker");
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches a channel's messages relative to timeStamp in the given direction. The reply goes to
     * parseMessageResponse, which treats "latest" and "latestupanddown" specially and uses
     * updateTimeFlag to set read flags. The current encryptVersion is sent along.
     */
    public void requestMessages(int cid, long timeStamp, String direction, boolean updateTimeFlag, int compensation) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "getMessage");
            json.put("cid", cid);
            json.put("timestamp", timeStamp);
            json.put("direction", direction);
            json.put("updateTimeFlag", updateTimeFlag);
            json.put("compensation", compensation);
            json.put("encryptVersion", encryptVersion);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The getImportantChannelMessageResponse reply is parsed by parseChannelHistory, which
     * replaces the channel's historyMessages.
     */
    public void requestImportantChannelMessage(int cid) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "getImportantChannelMessage");
            json.put("cid", cid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(json);
    }

    /**
     * Sends the channel id only.
     */
    public void hideImportantChannelMessage(int cid) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "hideImportantChannelMessage");
            json.put("cid", cid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(json);
    }

    public void recoverImportantChannelMessage(int cid) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "recoverImportantChannelMessage");
            json.put("cid", cid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(json);
    }

    /**
     * Identifies the entry by channel, message id and creator account.
     */
    public void deleteImportantChannelMessage(int cid, long mid, int creator) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "deleteImportantChannelMessage");
            json.put("cid", cid);
            json.put("mid", mid);
            json.put("creator", creator);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(json);
    }

    /**
     * Marks a message as important with optional custom text; no channel id is sent.
     */
    public void addImportantChannelMessage(long mid, String customMessage) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "addImportantChannelMessage");
            json.put("mid", mid);
            json.put("customMessage", customMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(json);
    }

    /**
     * Creates the local copy of a message the user is sending, adds it to the channel's pending
     * list and returns it. Callers send the returned copy, so its uuid matches the one
     * parseMessageResponse uses to drop the pending entry.
     */
    public ChatMessage2 addPendingMessage(int cid, ChatMessage2 msg) {
        ChatMessage2 chatMsg;
        synchronized (instance) {
            // The pending copy's timestamp is the current time plus FileUtils.timeThreshold, the
            // same offset addPendingNoteComment uses.
            long timestamp = FileUtils.timeThreshold + System.currentTimeMillis();
            String uuid = UUID.randomUUID().toString();
            // A caller-supplied uuid is kept, so a resent message keeps its identity; only an
            // empty one is replaced with a random UUID. msg.uuid must not be null.
            if (!msg.uuid.equals("")) {
                uuid = msg.uuid;
            }
            if (!instance.pendingMessages.containsKey(cid)) {
                instance.pendingMessages.put(cid, new ArrayList<ChatMessage2>());
            }
            chatMsg = new ChatMessage2();
            // mid 0 marks the entry as not yet confirmed by the server.
            chatMsg.mid = 0L;
            chatMsg.aid = myAid;
            chatMsg.type = msg.type;
            chatMsg.senderName = msg.senderName;
            chatMsg.message = msg.message;
            chatMsg.timestamp = timestamp;
            chatMsg.uuid = uuid;
            chatMsg.extra = msg.extra;
            chatMsg.extra2 = msg.extra2;
            chatMsg.extra3 = msg.extra3;
            chatMsg.extra4 = msg.extra4;
            chatMsg.isRead = false;
            chatMsg.readCount = 0;
            chatMsg.cellType = FileUtils.getCellType(chatMsg.aid, chatMsg.type);
            chatMsg.localData = msg.localData;

            chatMsg.quoteMid = msg.quoteMid;
            chatMsg.quote = msg.quote;
            chatMsg.tagAids = msg.tagAids;
            chatMsg.tagUsers = msg.tagUsers;
            chatMsg.extraData = msg.extraData;

            instance.pendingMessages.get(cid).add(chatMsg);
            Collections.sort(instance.pendingMessages.get(cid), new MessageComparator());
            if (messageListener != null) {
                // hasSentMessage is set only while a chat-screen listener is registered.
                ChatActivity.hasSentMessage = true;
                messageListener.onMessagesUpdated(cid, true, false);
            }
        }
        return chatMsg;
    }

    /**
     * Only sends; the pending copy stays in place until the server's copy arrives in
     * parseMessageResponse. The quoted message id goes out under "qmid" and the tagged account ids
     * under "taids".
     */
    public void sendMessage(int cid, ChatMessage2 msg) {
        if (socket == null) {
            return;
        }
        String dataString = msg.message;
        JSONObject json = new JSONObject();
        try {
            json.put("command", "sendMessage");
            json.put("cid", cid);
            json.put("type", msg.type);
            json.put("message", dataString);
            json.put("extra", msg.extra);
            json.put("extra2", msg.extra2);
            json.put("extra3", msg.extra3);
            json.put("extra4", msg.extra4);
            json.put("uuid", msg.uuid);
            json.put("qmid", msg.quoteMid);
            json.put("taids", msg.tagAids);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(json);
    }

    /**
     * The new name goes out under "groupname".
     */
    public void changeGroupName(int cid, String name) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "changeGroupName");
            json.put("cid", cid);
            json.put("groupname", name);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dates are sent exactly as the caller formatted them. The reply goes to parseSpeechList
     * on the socket thread.
     */
    public void requestNumberOfSpeeches(int cid, String startDateStr, String endDateStr) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "getNumberOfSpeeches");
            json.put("cid", cid);
            json.put("startDate", startDateStr);
            json.put("endDate", endDateStr);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the friend's id under "fid".
     */
    public void hideFriend(int fid) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "hideFriend");
            json.put("fid", fid);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void leaveGroup(int cid) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "leaveGroup");
            json.put("cid", cid);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void hideChannel(int cid) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "hideChannel");
            json.put("cid", cid);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void deleteChannel(int cid) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "deleteChannel");
            json.put("cid", cid);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike most senders here, this one calls sendCommand after the try block, so the command is
     * sent even if building the JSON threw.
     */
    public void setChannelOnTop(int cid, boolean isOnTop) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "setChannelOnTop");
            json.put("cid", cid);
            json.put("isOnTop", isOnTop);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(json);
    }

    public void setChannelHint(int cid, boolean isHint) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "setChannelHint");
            json.put("cid", cid);
            json.put("hint", isHint);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addFriend(int fid) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "addFriend");
            json.put("fid", fid);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A noteDeleteResponse reply reaches noteMessageListener.onNoteDeleted with the note id.
     */
    public void deleteNote(int nid) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "deleteNote");
            json.put("nid", nid);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The command name sent is "publicNote", not the method's name.
     */
    public void publishNote(int nid) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "publicNote");
            json.put("nid", nid);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void alterNoteName(int nid, String name) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "alterNoteName");
            json.put("nid", nid);
            json.put("name", name);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A createGalleryResponse reply is handed to handleGalleryCreated.
     */
    public void createGallery(int cid, ArrayList mids, String name, String comment, boolean isPublic) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "createGallery");
            json.put("cid", cid);
            json.put("mids", mids);
            json.put("name", name);
            json.put("comment", comment);
            json.put("isPublic", isPublic);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(json);
    }

    /**
     * A galleryDeleteResponse reply reaches galleryListener.onGalleryDeleted with the gallery id.
     */
    public void deleteGallery(int gid) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "deleteGallery");
            json.put("gid", gid);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The command name sent is "publicGallery".
     */
    public void publishGallery(int gid) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "publicGallery");
            json.put("gid", gid);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void alterGalleryName(int gid, String name) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "alterGalleryName");
            json.put("gid", gid);
            json.put("name", name);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addDownloadClickLog(int cid, String filename) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "addDownloadClickLog");
            json.put("cid", cid);
            json.put("filename", filename);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(json);
    }

    public void addScreenShotLog(int cid, String payload, String type) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "addScreenShotLog");
            json.put("cid", cid);
            json.put("type", payload);
            json.put("data", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(json);
    }

    /**
     * The alias text goes out under "aname".
     */
    public void updateAliasName(int cid, String aname) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "updateAliasName");
            json.put("cid", cid);
            json.put("aname", aname);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A lighter refresh than requestInitialData. Its reply is merged by parseRecentChannels
     * without clearing anything, and startPeriodicUpdate sends it repeatedly.
     */
    public void recentInitialDataRequest() {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "getRecentInitialData");
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The member list goes out under "groupMembers".
     */
    public void addGroupMembers(int cid, ArrayList gMembers) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "addGroupMembers");
            json.put("cid", cid);
            json.put("groupMembers", gMembers);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void deleteGroupMember(int cid, int memberAid) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "deleteGroupMember");
            json.put("cid", cid);
            json.put("memberAid", memberAid);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The command name sent is "deleteChannelAllMessage", in the singular.
     */
    public void deleteChannelAllMessages(int cid) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "deleteChannelAllMessage");
            json.put("cid", cid);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void terminateMessage(long mid) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "terminateMessage");
            json.put("mid", mid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(json);
    }

    /**
     * Sends the channel id, the friend id and the new favourite state together.
     */
    public void editMyFavorite(int cid, int fid, boolean isInFavorite) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "editMyFavorite");
            json.put("cid", cid);
            json.put("fid", fid);
            json.put("isInFavorite", isInFavorite);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The account id goes out under "employee". A createPersonalChannelResponse reply is handled
     * by handleChannelCreated on the socket thread.
     */
    public void createPersonalChannel(int aid, String groupName) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "createPersonalChannel");
            json.put("employee", aid);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void terminateNoteComment(long mid) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "terminateNoteComment");
            json.put("mid", mid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(json);
    }

    /**
     * The getNoteMessageResponse reply is parsed by parseNoteMessages, which keys the results by
     * the cid in the reply.
     */
    public void requestNoteMessage(int nid) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "getNoteMessage");
            json.put("nid", nid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(json);
    }

    /**
     * Note-comment version of addPendingMessage. The copy goes into noteComments under nid and is
     * removed by parseNoteMessages when a comment with the same uuid arrives under the same key.
     * Unlike addPendingMessage it carries no quote or tag data.
     */
    public ChatMessage2 addPendingNoteComment(int nid, ChatMessage2 msg) {
        ChatMessage2 chatMsg;
        synchronized (instance) {
            long timestamp = FileUtils.timeThreshold + System.currentTimeMillis();
            String uuid = UUID.randomUUID().toString();
            if (!msg.uuid.equals("")) {
                uuid = msg.uuid;
            }
            if (!instance.noteComments.containsKey(nid)) {
                instance.noteComments.put(nid, new ArrayList<ChatMessage2>());
            }
            chatMsg = new ChatMessage2();
            chatMsg.mid = 0L;
            chatMsg.aid = myAid;
            chatMsg.type = msg.type;
            chatMsg.senderName = msg.senderName;
            chatMsg.message = msg.message;
            chatMsg.timestamp = timestamp;
            chatMsg.uuid = uuid;
            chatMsg.extra = msg.extra;
            chatMsg.extra2 = msg.extra2;
            chatMsg.extra3 = msg.extra3;
            chatMsg.extra4 = msg.extra4;
            chatMsg.isRead = false;
            chatMsg.readCount = 0;
            chatMsg.cellType = FileUtils.getCellType(chatMsg.aid, chatMsg.type);
            chatMsg.localData = msg.localData;
            instance.noteComments.get(nid).add(chatMsg);
            Collections.sort(instance.noteComments.get(nid), new MessageComparator());
            if (noteMessageListener != null) {
                noteMessageListener.onNoteMessagesLoaded(nid, "", false, -1, 0);
            }
        }
        return chatMsg;
    }

    /**
     * Only sends, like sendMessage; the pending copy stays until parseNoteMessages matches its
     * uuid.
     */
    public void sendNoteComment(int nid, ChatMessage2 msg) {
        if (socket == null) {
            return;
        }
        String dataString = msg.message;
        JSONObject json = new JSONObject();
        try {
            json.put("command", "sendNoteComment");
            json.put("nid", nid);
            json.put("type", msg.type);
            json.put("message", dataString);
            json.put("extra", msg.extra);
            json.put("extra2", msg.extra2);
            json.put("extra3", msg.extra3);
            json.put("extra4", msg.extra4);
            json.put("uuid", msg.uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(json);
    }

    /**
     * Requests all notes in read-only mode. The getAllNoteListResponse reply goes to
     * parseNoteList.
     */
    public void requestAllNoteList() {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "getAllNoteList");
            json.put("isReadOnlyMode", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(json);
    }

    /**
     * The parent note id goes out as "parentNoteID".
     */
    public void requestNoteList(int cid, boolean isReadOnlyMode, int pnid) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "getNoteList");
            json.put("cid", cid);
            json.put("isReadOnlyMode", isReadOnlyMode);
            json.put("parentNoteID", pnid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(json);
    }

    /**
     * The message ids go out under "mids".
     */
    public void terminateNoteMessage(int nid, ArrayList maids) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "terminateNoteMessage");
            json.put("nid", nid);
            json.put("mids", maids);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(json);
    }

    public void shareMessages(int cid, ArrayList mids, ArrayList fids, ArrayList toAids, boolean addOriginalSenderNameFlag, String messageObjStr) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "shareMessages");
            json.put("cid", cid);
            json.put("mids", mids);
            json.put("cids", fids);
            json.put("fids", toAids);
            json.put("addOriginalSenderNameFlag", addOriginalSenderNameFlag);
            json.put("encryptedMessageObjString", messageObjStr);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void assignGroupMainManager(int cid, int gmid) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "assignGroupMainManager");
            json.put("cid", cid);
            json.put("gmid", gmid);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void assignGroupSubManager(int cid, int gmid) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "assignGroupSubManager");
            json.put("cid", cid);
            json.put("gmid", gmid);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void assignNotGroupManager(int cid, int gmid) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "assignNotGroupManager");
            json.put("cid", cid);
            json.put("gmid", gmid);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void createGroup(String groupName) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "createGroup");
            json.put("groupname", groupName);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Note message ids go out as "mids1" and chat message ids as "mids2".
     */
    public void shareNoteMessages(int nid, ArrayList notemids, ArrayList chatMessageMids, ArrayList cids, ArrayList fids, boolean addOriginalSenderNameFlag, String messageObjStr) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "shareNoteMessages");
            json.put("nid", nid);
            json.put("mids1", notemids);
            json.put("mids2", chatMessageMids);
            json.put("cids", cids);
            json.put("fids", fids);
            json.put("addOriginalSenderNameFlag", addOriginalSenderNameFlag);
            json.put("encryptedMessageObjString", messageObjStr);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void createNote(int cid, ArrayList mids, String name, String comment, boolean isPublic) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "createNote");
            json.put("cid", cid);
            json.put("mids", mids);
            json.put("name", name);
            json.put("comment", comment);
            json.put("isPublic", isPublic);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(json);
    }

    /**
     * The command name sent is "getReaderList3". The getReaderListResponse reply is parsed by
     * parseReaders on the socket thread.
     */
    public void requestReaderList(int cid, long timestamp, int senderId, long messageMid) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "getReaderList3");
            json.put("cid", cid);
            json.put("timestamp", timestamp);
            json.put("senderId", senderId);
            json.put("mid", messageMid);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addMessageToNote(int cid, int nid, ArrayList mids) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "addMessageToNote");
            json.put("cid", cid);
            json.put("nid", nid);
            json.put("mids", mids);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(json);
    }

    /**
     * Chat message ids go under "mids", note message ids under "mids2", and the parent note under
     * "parentNoteID".
     */
    public void addMessageToSubNote(int cid, int nid, ArrayList mids, ArrayList notemids, int parentNoteID) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "addMessageToSubNote");
            json.put("cid", cid);
            json.put("nid", nid);
            json.put("mids", mids);
            json.put("mids2", notemids);
            json.put("parentNoteID", parentNoteID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(json);
    }

    /**
     * Same field layout as addMessageToSubNote, plus the name, comment and visibility of the new
     * sub-note.
     */
    public void createSubNote(int cid, ArrayList mids, ArrayList notemids, String name, String comment, boolean isPublic, int pnid) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "createSubNote");
            json.put("cid", cid);
            json.put("mids", mids);
            json.put("mids2", notemids);
            json.put("name", name);
            json.put("comment", comment);
            json.put("isPublic", isPublic);
            json.put("parentNoteID", pnid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(json);
    }

    /**
     * The getGroupInformationResponse reply is parsed by parseGroupInformation on the main thread.
     */
    public void requestGroupInformation(int cid) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "getGroupInformation");
            json.put("cid", cid);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendVoipCallAccepted(int cid) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "voipCallAccepted");
            json.put("cid", cid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(json);
    }

    public void sendVoipCallUnaccepted(int cid) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "voipCallUnaccepted");
            json.put("cid", cid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(json);
    }

    /**
     * The call duration goes out under "callTime".
     */
    public void sendCallEnded(int cid, int callDuration) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "sendCallEnded");
            json.put("cid", cid);
            json.put("callTime", callDuration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(json);
    }

    /**
     * Sends a call notification carrying the call service's token and server address, and whether
     * the call is a video call.
     */
    public void sendLivekitVoipNotification(int cid, String token, String serverURL, boolean isVideoCall)
    {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "sendLivekitVoIPNotification");
            json.put("cid", cid);
            json.put("isVideoCall", isVideoCall);
            json.put("livekitToken", token);
            json.put("livekitServerURL", serverURL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(json);
    }

    /**
     * The getGalleryListResponse reply goes to parseGalleryList.
     */
    public void requestGalleryList(int cid, boolean isReadOnlyMode) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "getGalleryList");
            json.put("cid", cid);
            json.put("isReadOnlyMode", isReadOnlyMode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(json);
    }

    public void requestAllGalleryList() {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "getAllGalleryList");
            json.put("isReadOnlyMode", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(json);
    }

    /**
     * The getGalleryPhotoResponse reply is parsed by parseGalleryPhotos.
     */
    public void requestGalleryPhoto(int gid) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "getGalleryPhoto");
            json.put("gid", gid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(json);
    }

    /**
     * The search filters go out as "date1", "date2", "types" and "aids". The
     * getSearchMessageResponse reply reaches parseMessageUpdate.
     */
    public void searchMessage(int cid, String keyword, String startDate, String endDate, ArrayList types, ArrayList uids, Long mid) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "searchMessage");
            json.put("cid", cid);
            json.put("keyword", keyword);
            json.put("date1", startDate);
            json.put("date2", endDate);
            json.put("types", types);
            json.put("aids", uids);
            // org.json removes a key whose value is put as null, so a null mid is left out of the
            // request.
            json.put("mid", mid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(json);
    }

    public void deleteGalleryPhotos(int gid, ArrayList fids) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "deleteGalleryPhoto");
            json.put("gid", gid);
            json.put("fids", fids);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addPhotoToGallery(int cid, int gid, ArrayList mids) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "addPhotoToGallery");
            json.put("cid", cid);
            json.put("gid", gid);
            json.put("mids", mids);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(json);
    }

    /**
     * The searchEmployeeResponse reply is parsed by parseEmployeeList on the main thread.
     */
    public void searchEmployee(String keyword) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "searchEmployee");
            json.put("keyword", keyword);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Central send path for all commands except the handshake. With an encryption version, the
     * JSON text is AES-encrypted with aesKey, hex-encoded and emitted as "encryptedCommand";
     * otherwise the JSON object goes out as "command". socket must be non-null, which every caller
     * checks.
     */
    public void sendCommand(JSONObject json) {
        if(!encryptVersion.equals("")){
            String commandString = json.toString();
            try {
                // getBytes() here uses the platform's default charset.
                byte[] encryptBytes = encryptAes(commandString.getBytes(), aesKey);
                commandString = new String(FileUtils.bytesToHex(encryptBytes));
            } catch (Exception e) {
                e.printStackTrace();
            }
            socket.emit("encryptedCommand", commandString);
        }else {
            socket.emit("command", json);
        }
    }

    /**
     * Merges one channel's view-time tables and the avatar table into the caches, then recomputes
     * readCount for every cached message of that channel and tells the chat screen.
     */
    public final void parseViewTime(JSONObject json) {
        synchronized (instance) {
            try {
                JSONObject data = json.getJSONObject("data");
                int cid = data.getInt("cid");
                // Both per-channel maps exist before the tables are read, so the get calls below
                // never return null.
                if (!instance.viewTime1Map.containsKey(cid)) {
                    instance.viewTime1Map.put(cid, new HashMap<Integer, Long>());
                }
                if (!instance.viewTime2Map.containsKey(cid)) {
                    instance.viewTime2Map.put(cid, new HashMap<Integer, Long>());
                }
                // Each table nests its entries under the channel id as a string. A missing table
                // throws and ends the parse before everything below, including the listener.
                JSONObject viewTime1Table = data.getJSONObject("viewtime1Table").getJSONObject(String.valueOf(cid));
                JSONObject viewTime2Table = data.getJSONObject("viewtime2Table").getJSONObject(String.valueOf(cid));
                JSONObject avatarTable = data.getJSONObject("avatarTable");
                // Avatar keys are account ids in text form, parsed to int for avatarMap.
                Iterator<String> iterator = avatarTable.keys();
                while (iterator.hasNext()) {
                    String avatarKey = iterator.next();
                    try {
                        String avatar = avatarTable.getString(avatarKey);
                        instance.avatarMap.put(Integer.parseInt(avatarKey), avatar);
                    } catch (JSONException e) {
                    }
                }
                // Entries are merged rather than replaced, so accounts from earlier replies stay;
                // this is what lets requestViewTime see a complete map.
                iterator = viewTime1Table.keys();
                while (iterator.hasNext()) {
                    String jsonKey = iterator.next();
                    try {
                        long value = viewTime1Table.getLong(jsonKey);
                        instance.viewTime1Map.get(cid).put(Integer.parseInt(jsonKey), value);
                    } catch (JSONException e) {
                    }
                }
                iterator = viewTime2Table.keys();
                while (iterator.hasNext()) {
                    String jsonKey = iterator.next();
                    try {
                        long value = viewTime2Table.getLong(jsonKey);
                        instance.viewTime2Map.get(cid).put(Integer.parseInt(jsonKey), value);
                    } catch (JSONException e) {
                    }
                }
                if (!instance.channelMessages.containsKey(cid)) {
                    instance.channelMessages.put(cid, new ArrayList<ChatMessage2>());
                }
                // Every cached message is recounted, not only new ones, because any viewer's time
                // may have moved.
                int c = instance.channelMessages.get(cid).size();
                for (int i = 0; i < c; ++i) {
                    ChatMessage2 msg = instance.channelMessages.get(cid).get(i);
                    int readCount = 0;
                    if (instance.viewTime2Map.containsKey(cid)) {
                        for (Map.Entry<Integer, Long> viewTime2 : instance.viewTime2Map.get(cid).entrySet()) {
                            // Example: myAid is 1, a message from account 2 has timestamp 80, and
                            // viewtime2 is {1: 100, 2: 200, 3: 50}. Account 1 counts because 80 <=
                            // 100; account 2 is the sender and is skipped; account 3 has not
                            // reached 80. readCount is 1.
                            if (msg.timestamp <= instance.viewTime2Map.get(cid).get(viewTime2.getKey())) {
                                // My own view of my own message does not count
                                if (viewTime2.getKey() != myAid || viewTime2.getKey() != msg.aid) {
                                    // The sender's own view does not count
                                    if (viewTime2.getKey() != msg.aid || msg.aid == myAid) {
                                        readCount++;
                                    }
                                }
                            }
                        }
                    }
                    msg.readCount = readCount;
                }
                if (messageListener != null) {
                    // The third argument is true here, unlike the calls made for pending messages.
                    messageListener.onMessagesUpdated(cid, false, true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Merges a page of channel messages. It updates the channel's summary row, recomputes the
     * total unread count and badge, drops pending copies whose uuid came back, sets read flags and
     * read counts, and upserts each message into channelMessages before telling the listeners.
     */
    public final void parseMessageResponse(JSONObject json) {
        synchronized (instance) {
            try {
                JSONObject data = json.getJSONObject("data");
                boolean updateTimeFlag = data.getBoolean("updateTimeFlag");
                JSONArray messages = data.getJSONArray("messages");
                // An empty page changes nothing and notifies nobody.
                if (messages.length() > 0) {
                    int cid = data.getInt("cid");
                    int members = data.getInt("members");
                    String lastMsg = data.getString("lastmsg");
                    int lastMsgType = data.getInt("lastmsgtype");
                    long lastTime = data.getLong("lasttime");
                    int unread = data.getInt("unread");
                    final String direction = data.getString("direction");
                    long requestTimestamp = data.getLong("requestTimestamp");
                    // Absent or null optional fields fall back to 0 or an empty string.
                    long importantHiddenTimestamp = data.isNull("importantHiddenTimestamp") ? 0 : data.getLong("importantHiddenTimestamp");
                    String getAESKeyID = data.isNull("AESKeyID") ? "" : data.getString("AESKeyID");
                    int getEncryptionMode = data.isNull("encryptionMode") ? 0 : data.getInt("encryptionMode");
                    long preViewtime2 = data.isNull("preViewtime2") ? 0 : data.getLong("preViewtime2");
                    ChannelInfo channelKey = new ChannelInfo();
                    channelKey.cid = cid;
                    // The lookup key carries only the cid, so the match depends on ChannelInfo's
                    // equals.
                    int idx = instance.channelList.indexOf(channelKey);
                    if (idx >= 0) {
                        instance.channelList.get(idx).members = members;
                        instance.channelList.get(idx).lastMsg = lastMsg;
                        instance.channelList.get(idx).lastMsgType = lastMsgType;
                        instance.channelList.get(idx).lastTime = lastTime;
                        instance.channelList.get(idx).unread = unread;
                        if (listRefreshListener != null) {
                            // The list is re-sorted only when a list screen is listening.
                            Collections.sort(instance.channelList, new ChannelComparator());
                            listRefreshListener.onChannelListChanged();
                        }
                    } else {
                        // Unknown channel: reload the initial data
                        requestInitialData();
                    }
                    // The server's unread value went into the row above. The total is then summed
                    // over channelList, so hidden channels do not add to the badge.
                    unread = 0;
                    Iterator<ChannelInfo> iterator = instance.channelList.iterator();
                    while (iterator.hasNext()) {
                        unread += iterator.next().unread;
                    }
                    if (unreadListener != null) {
                        unreadListener.onUnreadCountChanged(unread);
                    }

                    // The launcher badge shows the same total that unreadListener receives.
                    BadgeHelper.setBadgeCount(MyApplication.instance, unread);

                    if (!instance.channelMessages.containsKey(cid)) {
                        instance.channelMessages.put(cid, new ArrayList<ChatMessage2>());
                    }
                    if (!instance.pendingMessages.containsKey(cid)) {
                        instance.pendingMessages.put(cid, new ArrayList<ChatMessage2>());
                    }

                    // Recorded before merging, so a screen can compare it with the new size.
                    previousMessageCount = instance.channelMessages.get(cid).size();
                    boolean hasUnreadMessages = false;
                    boolean first = true;
                    boolean firstUnreadMarked = false;
                    for (int i = 0; i < messages.length(); ++i) {
                        JSONObject item = messages.getJSONObject(i);
                        // Only the first message is compared with the last cached one. With a
                        // cached last timestamp of 1000 and an incoming first timestamp of 1200,
                        // hasUnreadMessages becomes true.
                        if (i == 0 && previousMessageCount > 0) {
                            if (item.getLong("timestamp") > instance.channelMessages.get(cid).get(previousMessageCount - 1).timestamp) {
                                hasUnreadMessages = true;
                            }
                        }

                        String fileInfo = item.getString("message");
                        if (instance.pendingMessages.containsKey(cid)) {
                            // The loop stops after the first uuid match, so removing inside the
                            // for-each loop never continues iterating the changed list.
                            for (ChatMessage2 pendingItem : instance.pendingMessages.get(cid)) {
                                String getUUID = item.getString("uuid");
                                if (getUUID.equals(pendingItem.uuid)) {
                                    instance.pendingMessages.get(cid).remove(pendingItem);
                                    break;
                                }
                            }
                        }

                        ChatMessage2 chatMsg = new ChatMessage2();
                        chatMsg.mid = item.getLong("mid");
                        chatMsg.aid = item.getInt("aid");
                        chatMsg.type = item.getInt("type");
                        chatMsg.senderName = item.getString("name");
                        chatMsg.timestamp = item.getLong("timestamp");
                        chatMsg.uuid = item.getString("uuid");
                        chatMsg.extra = item.getString("extra");
                        chatMsg.extra2 = item.getString("extra2");
                        chatMsg.extra3 = item.getString("extra3");
                        chatMsg.extra4 = item.getString("extra4");
                        chatMsg.message = fileInfo;
                        if(!item.isNull("quoteMessage")){
                            String quoteMessage = item.getString("quoteMessage");
                            JSONObject j = new JSONObject(quoteMessage);
                            if(!j.isNull("mid")) {
                                chatMsg.quote.mid = j.getLong("mid");
                                chatMsg.quote.name = j.getString("name");
                                chatMsg.quote.message = j.getString("message");
                                chatMsg.quote.avatar = j.getString("avatar");
                                chatMsg.quote.type = j.getInt("type");
                                chatMsg.quote.extra = j.getString("extra");
                                chatMsg.quote.extra2 = j.getString("extra2");
                                chatMsg.quote.extra3 = j.getString("extra3");
                                chatMsg.quote.extra4 = j.getString("extra4");
                                chatMsg.quote.uuid = j.getString("uuid");
                            }
                        }
                        if(!item.isNull("tagUsers")){
                            chatMsg.tagUsers = item.getString("tagUsers");
                        }

                        // For the two latest-style directions, the first message in reply order
                        // that is newer than preViewtime2 is marked as first unread; once one is
                        // marked, later messages are not.
                        if (direction.equals("latest") || direction.equals("latestupanddown")) {
                            if (!firstUnreadMarked && chatMsg.timestamp > preViewtime2) {
                                chatMsg.isFirstUnread = true;
                                firstUnreadMarked = true;
                            }
                            // Without updateTimeFlag, read status follows requestTimestamp: with
                            // 5000, a message at 4990 is read and one at 5010 is not. With the
                            // flag set, or for other directions, every message takes the flag's
                            // value.
                            if (!updateTimeFlag) {
                                if (chatMsg.timestamp <= requestTimestamp) {
                                    chatMsg.isRead = true;
                                } else {
                                    chatMsg.isRead = false;
                                }
                            } else {
                                chatMsg.isRead = updateTimeFlag;
                            }
                        } else {
                            chatMsg.isRead = updateTimeFlag;
                        }
                        chatMsg.cellType = FileUtils.getCellType(chatMsg.aid, chatMsg.type);
                        // Same counting rule as parseViewTime, applied with the view times cached
                        // so far.
                        int count = 0;
                        if (instance.viewTime2Map.containsKey(cid)) {
                            for (Map.Entry<Integer, Long> viewTime2 : instance.viewTime2Map.get(cid).entrySet()) {
                                if (chatMsg.timestamp <= instance.viewTime2Map.get(cid).get(viewTime2.getKey())) {
                                    // My own view of my own message does not count
                                    if (viewTime2.getKey() != myAid || viewTime2.getKey() != chatMsg.aid) {
                                        // The sender's own view does not count
                                        if (viewTime2.getKey() != chatMsg.aid || chatMsg.aid == myAid) {
                                            count++;
                                        }
                                    }
                                }
                            }
                        }
                        chatMsg.readCount = count;

                        // An equal message already cached is replaced in place, otherwise the new
                        // one is appended; equality comes from ChatMessage2's equals.
                        int idx2 = instance.channelMessages.get(cid).indexOf(chatMsg);
                        if (idx2 >= 0) {
                            instance.channelMessages.get(cid).set(idx2, chatMsg);
                        } else {
                            instance.channelMessages.get(cid).add(chatMsg);
                        }
                        first = false;
                    }
                    // Sorted once after the whole page has been merged.
                    Collections.sort(instance.channelMessages.get(cid), new MessageComparator());
                    if (messageListener != null) {
                        if (!first) {
                            messageListener.onMessagesUpdated(cid, hasUnreadMessages, false);
                        } else {
                            messageListener.onMessagesReloaded(cid, hasUnreadMessages, 0L, 0);
                        }
                        // The hidden important-message timestamp triggers a fresh
                        // important-message request only while a chat screen is listening.
                        if (importantHiddenTimestamp > 0) {
                            instance.requestImportantChannelMessage(cid);
                        }
                    }
                    if (noteMessageListener != null) {
                        // noteMessageListener is also notified, with the channel id as its key.
                        noteMessageListener.onNoteMessagesLoaded(cid, "", false, -1, 0);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses search-result messages into noteMessages for the channel, applying the same
     * read-count rule, and reports the requested mid to viewTimeListener.
     */
    public final void parseMessageUpdate(JSONObject json) {
        synchronized (instance) {
            try {
                JSONObject data = json.getJSONObject("data");
                boolean updateTimeFlag = data.getBoolean("updateTimeFlag");
                JSONArray messages = data.getJSONArray("messages");
                int cid = data.getInt("cid");
                int members = data.getInt("members");
                String lastMsg = data.getString("lastmsg");
                int lastMsgType = data.getInt("lastmsgtype");
                long lastTime = data.getLong("lasttime");
                int unread = data.getInt("unread");
                long messageMid = data.has("mid") ? data.getLong("mid") : 0;
                unread = 0;
                for (ChannelInfo item : instance.channelList) {
                    unread += item.unread;
                }

                String getAESKeyID = data.isNull("AESKeyID") ? "" : data.getString("AESKeyID");
                int getEncryptionMode = data.isNull("encryptionMode") ? 0 : data.getInt("encryptionMode");

                if (!instance.noteMessages.containsKey(cid)) {
                    instance.noteMessages.put(cid, new ArrayList<ChatMessage2>());
                }

                for (int i = 0; i < messages.length(); ++i) {
                    JSONObject item = messages.getJSONObject(i);
                    String fileInfo = item.getString("message");

                    ChatMessage2 chatMsg = new ChatMessage2();
                    chatMsg.mid = item.getLong("mid");
                    chatMsg.aid = item.getInt("aid");
                    chatMsg.type = item.getInt("type");
                    chatMsg.senderName = item.getString("name");
                    chatMsg.timestamp = item.getLong("timestamp");
                    chatMsg.uuid = item.getString("uuid");
                    chatMsg.extra = item.getString("extra");
                    chatMsg.extra2 = item.getString("extra2");
                    chatMsg.extra3 = item.getString("extra3");
                    chatMsg.extra4 = item.getString("extra4");
                    chatMsg.message = fileInfo;
                    if(!item.isNull("quoteMessage")){
                        String quoteMessage = item.getString("quoteMessage");
                        JSONObject j = new JSONObject(quoteMessage);
                        if(!j.isNull("mid")) {
                            chatMsg.quote.mid = j.getLong("mid");
                            chatMsg.quote.name = j.getString("name");
                            chatMsg.quote.message = j.getString("message");
                            chatMsg.quote.avatar = j.getString("avatar");
                            chatMsg.quote.type = j.getInt("type");
                            chatMsg.quote.extra = j.getString("extra");
                            chatMsg.quote.extra2 = j.getString("extra2");
                            chatMsg.quote.extra3 = j.getString("extra3");
                            chatMsg.quote.extra4 = j.getString("extra4");
                            chatMsg.quote.uuid = j.getString("uuid");
                        }
                    }
                    chatMsg.cellType = FileUtils.getCellType(chatMsg.aid, chatMsg.type);
                    int count = 0;
                    if (instance.viewTime2Map.containsKey(cid)) {
                        for (Map.Entry<Integer, Long> viewTime2 : instance.viewTime2Map.get(cid).entrySet()) {
                            if (chatMsg.timestamp <= instance.viewTime2Map.get(cid).get(viewTime2.getKey())) {
                                // My own view of my own message does not count
                                if (viewTime2.getKey() != myAid || viewTime2.getKey() != chatMsg.aid) {
                                    // The sender's own view does not count
                                    if (viewTime2.getKey() != chatMsg.aid || chatMsg.aid == myAid) {
                                        count++;
                                    }
                                }
                            }
                        }
                    }
                    chatMsg.readCount = count;

                    int idx2 = instance.noteMessages.get(cid).indexOf(chatMsg);
                    if (idx2 >= 0) {
                        // An entry that is already present keeps its isFirstUnread mark, because
                        // search results do not set one.
                        chatMsg.isFirstUnread = instance.noteMessages.get(cid).get(idx2).isFirstUnread;
                        instance.noteMessages.get(cid).set(idx2, chatMsg);
                    } else {
                        instance.noteMessages.get(cid).add(chatMsg);
                    }
                }
                // Sorted once after all results are merged, before the listener is called.
                Collections.sort(instance.noteMessages.get(cid), new MessageComparator());
                if (viewTimeListener != null) {
                    viewTimeListener.onSearchResult(cid, messageMid, 0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called directly on the socket thread. The list is cleared first, so a JSON error leaves it
     * partly filled and the listener uncalled.
     */
    public final void parseReaders(JSONObject json) {
        instance.readerList.clear();
        try {
            JSONObject data = json.getJSONObject("data");
            JSONArray readers = data.getJSONArray("readers");
            for (int i = 0; i < readers.length(); ++i) {
                JSONObject item = readers.getJSONObject(i);
                EmployeeInfo employee = new EmployeeInfo();
                employee.name = item.getString("name");
                employee.isRead = item.getBoolean("isRead");
                employee.readTime = item.getLong("timestamp");
                instance.readerList.add(employee);
            }

            if (readerListener != null) {
                readerListener.onDataChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the initial-data snapshot. Channels, friends and favourites are merged, after a
     * clear when the snapshot is full; then totals and listeners are updated, and the user's
     * permission and feature flags are taken from mydata and saved to preferences.
     */
    public final void parseInitialData(JSONObject json) {
        try {
            JSONObject data = json.getJSONObject("data");
            JSONArray friends = data.getJSONArray("friends");
            JSONArray channels = data.getJSONArray("channels");
            JSONObject mydata = data.getJSONObject("mydata");
            // A full snapshot replaces the channel and contact lists; otherwise entries are merged
            // by equality and old ones remain.
            if (!mydata.isNull("isGotFullInitialData") && mydata.getBoolean("isGotFullInitialData")) {
                fullInitialDataLoaded = true;
                clearChannelCaches();
            }
            ArrayList uuidArray = new ArrayList();
            int unread = 0;
            for (int i = 0; i < channels.length(); ++i) {
                JSONObject item = channels.getJSONObject(i);
                long lastTime = item.getLong("lasttime");
                long deleteTime = item.getLong("deletetime");
                int cid = item.getInt("cid");
                int fid = item.getInt("fid");
                String name = item.getString("name");
                String lastMsg = item.getString("lastmsg");
                int lastMsgType = item.getInt("lastmsgtype");
                String departName = item.has("departName") ? item.getString("departName") : "";
                int members = item.getInt("members");
                int unreadCount = item.getInt("unread");
                long viewTime2 = item.getLong("viewtime2");
                boolean isGroup = item.getBoolean("isGroup");
                boolean isHide = item.getBoolean("isHide");
                boolean isInFavorite = item.getBoolean("isFavorite");
                boolean isHint = item.getBoolean("isHint");
                String avatar = item.getString("avatar");
                boolean isOnTop = item.has("isOnTop") ? item.getBoolean("isOnTop") : false;

                ChannelInfo channelKey = new ChannelInfo();
                channelKey.cid = cid;
                channelKey.fid = fid;
                channelKey.name = name;
                channelKey.lastMsg = lastMsg;
                channelKey.lastMsgType = lastMsgType;
                channelKey.lastTime = lastTime;
                channelKey.deleteTime = deleteTime;
                channelKey.members = members;
                channelKey.unread = unreadCount;
                channelKey.isGroup = isGroup;
                channelKey.isHide = isHide;
                channelKey.isHint = isHint;
                channelKey.isFavorite = isInFavorite;
                channelKey.avatar = avatar;
                channelKey.isOnTop = isOnTop;
                channelKey.departName = departName;

                // A last message that is not newer than the deletion time is hidden: lasttime 500
                // with deletetime 500 blanks the preview.
                if (lastTime <= deleteTime) {
                    channelKey.lastMsg = "";
                    channelKey.lastMsgType = 0;
                }

                // This total adds every channel's unread count, hidden ones included, unlike
                // parseRecentChannels and parseMessageResponse, which sum channelList.
                unread += unreadCount;

                // Hidden channels stay out of channelList, but a hidden group still enters
                // groupChannelList below.
                if (!isHide) {
                    int idx = instance.channelList.indexOf(channelKey);
                    if (idx >= 0) {
                        instance.channelList.set(idx, channelKey);
                    } else {
                        instance.channelList.add(channelKey);
                    }
                }

                if (isGroup) {
                    int idx = instance.groupChannelList.indexOf(channelKey);
                    if (idx >= 0) {
                        instance.groupChannelList.set(idx, channelKey);
                    } else {
                        instance.groupChannelList.add(channelKey);
                    }
                }

                // Favourite channels enter favoriteList as ContactInfo with aid 0 and the
                // channel's own cid.
                ContactInfo friendKey = new ContactInfo(0, cid, name, "", channelKey.avatar, channelKey.isGroup, channelKey.isFavorite, channelKey.members);
                if (channelKey.isFavorite) {
                    int idx = instance.favoriteList.indexOf(friendKey);
                    if (idx >= 0) {
                        instance.favoriteList.set(idx, friendKey);
                    } else {
                        instance.favoriteList.add(friendKey);
                    }
                }
            }
            if (uuidArray.size() > 0) {
                JSONArray requestUUIDArray = new JSONArray();
                if (uuidArray.size() > 0) {
                    new JSONObject();
                    java.util.Objects.requireNonNull(uuidArray.get(0));
                    throw null;
                }
                requestChannelKey(requestUUIDArray.toString());
            }

            if (unreadListener != null) {
                unreadListener.onUnreadCountChanged(unread);
            }
            Collections.sort(instance.channelList, new ChannelComparator());

            // Friend marks on cached employees are cleared first and set again below, so accounts
            // that are no longer friends lose the mark.
            for (int i = 0; i < instance.employeeList.size(); ++i) {
                instance.employeeList.get(i).isFriend = false;
            }

            for (int i = 0; i < friends.length(); ++i) {
                JSONObject item = friends.getJSONObject(i);
                String account = item.getString("account");
                int aid = item.getInt("aid");
                int cid = item.getInt("cid");
                String name = item.getString("name");
                boolean isHide = item.getBoolean("isHide");
                boolean isInFavorite = item.getBoolean("isFavorite");
                String avatar = item.getString("avatar");
                String extensionNumber = item.getString("extensionNumber");
                String departName = item.has("departName") ? item.getString("departName") : "";
                // Hidden friends are skipped entirely, including the favourite and employee
                // updates.
                if (!isHide) {
                    ContactInfo friendKey = new ContactInfo(aid, cid, name, "", avatar, false, isInFavorite, 0);
                    friendKey.account = account;
                    friendKey.extensionNumber = extensionNumber;
                    friendKey.departName = departName;
                    int idx = instance.friendList.indexOf(friendKey);
                    if (idx >= 0) {
                        instance.friendList.set(idx, friendKey);
                    } else {
                        instance.friendList.add(friendKey);
                    }
                    if (isInFavorite) {
                        int idx2 = instance.favoriteList.indexOf(friendKey);
                        if (idx2 >= 0) {
                            instance.favoriteList.set(idx2, friendKey);
                        } else {
                            instance.favoriteList.add(friendKey);
                        }
                    }
                    EmployeeInfo employee = new EmployeeInfo();
                    employee.aid = aid;
                    int employeeIdx = instance.employeeList.indexOf(employee);
                    if (employeeIdx >= 0) {
                        instance.employeeList.get(employeeIdx).isFriend = true;
                    }
                }
            }

            // Listeners are told only after the channel and friend lists are final and channelList
            // has been sorted.
            if (contactListener != null) {
                contactListener.onDataChanged();
            }
            if (recentListener != null) {
                recentListener.onDataChanged();
            }
            if (homeListener != null) {
                homeListener.onDataRefreshed();
            }
            if (listRefreshListener != null) {
                listRefreshListener.onChannelListChanged();
            }
            if (profileListener != null) {
                // With a profile listener set, getString throws when mydata lacks avatar, account
                // or name. That ends the parse before the flags below and leaves initialDataLoaded
                // false.
                profileListener.onProfileLoaded(mydata.getString("avatar"), mydata.getString("account"), mydata.getString("name"));
            }
            // isVIPSocket is saved so the next connectSocket can choose the VIP path. When the
            // field is absent only the static field is reset, and the saved preference keeps its
            // old value.
            if(!mydata.isNull("isVIPSocket")) {
                isVipSocket = mydata.getBoolean("isVIPSocket");
                MyApplication.instance.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putBoolean("isVIPSocket", isVipSocket).commit();
            }else{
                isVipSocket = false;
            }
            // Each permission flag falls back to false when mydata lacks it or holds null, so a
            // previous account's permission does not carry over.
            if(!mydata.isNull("isSuperUser")) {
                isSuperUser = mydata.getBoolean("isSuperUser");
            }else{
                isSuperUser = false;
            }
            if(!mydata.isNull("isAllowShareToOtherApp")) {
                isAllowShareToOtherApp = mydata.getBoolean("isAllowShareToOtherApp");
            }else{
                isAllowShareToOtherApp = false;
            }
            if(!mydata.isNull("isAllowVoIPService")) {
                isAllowVoIPService = mydata.getBoolean("isAllowVoIPService");
            }else{
                isAllowVoIPService = false;
            }
            if(!mydata.isNull("isAllowVideoOverIPService")) {
                isAllowVideoOverIPService = mydata.getBoolean("isAllowVideoOverIPService");
            }else{
                isAllowVideoOverIPService = false;
            }
            if(!mydata.isNull("isCheckVoIPTargetBusyFlag")) {
                isCheckVoIPTargetBusyFlag = mydata.getBoolean("isCheckVoIPTargetBusyFlag");
            }else{
                isCheckVoIPTargetBusyFlag = false;
            }
            if(!mydata.isNull("isAllowLivekitVoIPService")) {
                isAllowLivekitVoIPService = mydata.getBoolean("isAllowLivekitVoIPService");
            }else{
                isAllowLivekitVoIPService = false;
            }

            // Feature flags are written to preferences on every snapshot, as false, 0 or an empty
            // string when absent. commit writes each one synchronously before the next step runs.
            if(!mydata.isNull("disableAppUploadFeatureFlag")) {
                boolean disableAppUploadFeatureFlag = mydata.getBoolean("disableAppUploadFeatureFlag");
                MyApplication.instance.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putBoolean("disableAppUploadFeatureFlag", disableAppUploadFeatureFlag).commit();
            }else{
                MyApplication.instance.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putBoolean("disableAppUploadFeatureFlag", false).commit();
            }
            if(!mydata.isNull("systemStatusCheckAPI")) {
                String systemStatusCheckAPI = mydata.getString("systemStatusCheckAPI");
                MyApplication.instance.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putString("systemStatusCheckAPI", systemStatusCheckAPI).commit();
            }else{
                MyApplication.instance.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putString("systemStatusCheckAPI", "").commit();
            }
            if(!mydata.isNull("allowQuoteMessageFeatureFlag")) {
                boolean allowQuoteMessageFeatureFlag = mydata.getBoolean("allowQuoteMessageFeatureFlag");
                MyApplication.instance.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putBoolean("allowQuoteMessageFeatureFlag", allowQuoteMessageFeatureFlag).commit();
            }else{
                MyApplication.instance.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putBoolean("allowQuoteMessageFeatureFlag", false).commit();
            }
            if(!mydata.isNull("allowTagUserFeatureFlag")) {
                boolean allowTagUserFeatureFlag = mydata.getBoolean("allowTagUserFeatureFlag");
                MyApplication.instance.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putBoolean("allowTagUserFeatureFlag", allowTagUserFeatureFlag).commit();
            }else{
                MyApplication.instance.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putBoolean("allowTagUserFeatureFlag", false).commit();
            }
            if(!mydata.isNull("allowMultimediaReplyFeatureFlag")) {
                boolean allowMultimediaReplyFeatureFlag = mydata.getBoolean("allowMultimediaReplyFeatureFlag");
                MyApplication.instance.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putBoolean("allowMultimediaReplyFeatureFlag", allowMultimediaReplyFeatureFlag).commit();
            }else{
                MyApplication.instance.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putBoolean("allowMultimediaReplyFeatureFlag", false).commit();
            }
            if(!mydata.isNull("enableSpeechesStatisticFeatureFlag")) {
                boolean enableSpeechesStatisticFeatureFlag = mydata.getBoolean("enableSpeechesStatisticFeatureFlag");
                MyApplication.instance.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putBoolean("enableSpeechesStatisticFeatureFlag", enableSpeechesStatisticFeatureFlag).commit();
            }else{
                MyApplication.instance.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putBoolean("enableSpeechesStatisticFeatureFlag", false).commit();
            }
            if(!mydata.isNull("waterMarkVisibility")) {
                int value = mydata.getInt("waterMarkVisibility");
                MyApplication.instance.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putInt("waterMarkVisibility", value).commit();
            }else{
                MyApplication.instance.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putInt("waterMarkVisibility", 0).commit();
            }
            if(!mydata.isNull("enableDownloadClickLogFlag")) {
                boolean enableDownloadClickLogFlag = mydata.getBoolean("enableDownloadClickLogFlag");
                MyApplication.instance.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putBoolean("enableDownloadClickLogFlag", enableDownloadClickLogFlag).commit();
            }else{
                MyApplication.instance.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putBoolean("enableDownloadClickLogFlag", false).commit();
            }
            if(!mydata.isNull("enableScreenShotLogFlag")) {
                boolean enableScreenShotLogFlag = mydata.getBoolean("enableScreenShotLogFlag");
                MyApplication.instance.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putBoolean("enableScreenShotLogFlag", enableScreenShotLogFlag).commit();
            }else{
                MyApplication.instance.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putBoolean("enableScreenShotLogFlag", false).commit();
            }

            // Reached only when every step above succeeded.
            initialDataLoaded = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges the recent-channel list from getRecentInitialDataResponse with the same per-channel
     * rules as parseInitialData. It does not clear anything, handles no friends or flags, and sums
     * the unread total over channelList.
     */
    public final void parseRecentChannels(JSONObject json) {
        try {
            JSONArray channels = json.getJSONObject("data").getJSONArray("channels");
            for (int i = 0; i < channels.length(); ++i) {
                JSONObject item = channels.getJSONObject(i);
                long lastTime = item.getLong("lasttime");
                long deleteTime = item.getLong("deletetime");
                int cid = item.getInt("cid");
                int fid = item.getInt("fid");
                String name = item.getString("name");
                String lastMsg = item.getString("lastmsg");
                int lastMsgType = item.getInt("lastmsgtype");
                String departName = item.has("departName") ? item.getString("departName") : "";
                int members = item.getInt("members");
                int unreadCount = item.getInt("unread");
                long viewTime2 = item.getLong("viewtime2");
                boolean isGroup = item.getBoolean("isGroup");
                boolean isHide = item.getBoolean("isHide");
                boolean isInFavorite = item.getBoolean("isFavorite");
                boolean isHint = item.getBoolean("isHint");
                String avatar = item.getString("avatar");
                boolean isOnTop = item.has("isOnTop") ? item.getBoolean("isOnTop") : false;
                ChannelInfo channelKey = new ChannelInfo();
                channelKey.cid = cid;
                channelKey.fid = fid;
                channelKey.name = name;
                channelKey.lastMsg = lastMsg;
                channelKey.lastMsgType = lastMsgType;
                channelKey.lastTime = lastTime;
                channelKey.deleteTime = deleteTime;
                channelKey.members = members;
                channelKey.unread = unreadCount;
                channelKey.isGroup = isGroup;
                channelKey.isHide = isHide;
                channelKey.isHint = isHint;
                channelKey.isFavorite = isInFavorite;
                channelKey.avatar = avatar;
                channelKey.isOnTop = isOnTop;
                channelKey.departName = departName;
                if (lastTime <= deleteTime) {
                    channelKey.lastMsg = "";
                    channelKey.lastMsgType = 0;
                }
                if (!isHide) {
                    int idx = instance.channelList.indexOf(channelKey);
                    if (idx >= 0) {
                        instance.channelList.set(idx, channelKey);
                    } else {
                        instance.channelList.add(channelKey);
                    }
                }
                if (isGroup) {
                    int idx = instance.groupChannelList.indexOf(channelKey);
                    if (idx >= 0) {
                        instance.groupChannelList.set(idx, channelKey);
                    } else {
                        instance.groupChannelList.add(channelKey);
                    }
                }
            }
            // The total covers only the channels in channelList, so hidden channels do not count.
            int unread = 0;
            for (int i = 0; i < instance.channelList.size(); ++i) {
                unread += instance.channelList.get(i).unread;
            }
            if (unreadListener != null) {
                unreadListener.onUnreadCountChanged(unread);
            }
            Collections.sort(instance.channelList, new ChannelComparator());
            if (contactListener != null) {
                contactListener.onDataChanged();
            }
            if (recentListener != null) {
                recentListener.onDataChanged();
            }
            if (homeListener != null) {
                homeListener.onDataRefreshed();
            }
            if (listRefreshListener != null) {
                listRefreshListener.onChannelListChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the member list and owner list for the requested group; both lists are cleared first.
     */
    public final void parseGroupInformation(JSONObject json) {
        instance.groupMemberList.clear();
        instance.ownerIdList.clear();
        try {
            JSONObject data = json.getJSONObject("data");
            int getCid = data.getInt("cid");
            int getCreator = data.getInt("creator");
            int getOwner = data.getInt("owner");
            String getGroupname = data.getString("groupname");
            // The owner is added before the member check, so ownerIdList is filled even when the
            // member list is empty.
            ownerIdList.add(getOwner);
            JSONArray groupMembers = data.getJSONArray("groupMembers");
            // An empty member array returns before the listeners, so screens are not told the
            // group name either.
            if (groupMembers.length() <= 0) {
                return;
            }
            for (int i = 0; i < groupMembers.length(); ++i) {
                JSONObject item = groupMembers.getJSONObject(i);
                GroupMember groupMember = new GroupMember();
                groupMember.aid = item.getInt("aid");
                groupMember.account = item.getString("account");
                groupMember.name = item.getString("name");
                groupMember.avatar = item.getString("avatar");
                groupMember.departID = item.getString("departID");
                groupMember.departName = item.getString("departName");
                groupMember.permission = item.getInt("permission");
                groupMember.appInstalled = item.getBoolean("appInstalled");
                instance.groupMemberList.add(groupMember);
            }
            // The name goes to groupInfoListener and the member change to groupMemberListener, in
            // that order.
            if (groupInfoListener != null) {
                groupInfoListener.onGroupNameLoaded(getGroupname);
            }
            if (groupMemberListener != null) {
                groupMemberListener.onDataChanged();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a group-information push into a request for the details.
     */
    public final void handleGroupInformation(JSONObject json) {
        try {
            requestGroupInformation(json.getJSONObject("data").getInt("cid"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Exceptions are swallowed, so a malformed reply ends the call silently.
     */
    public final void handleVoipCallEnded(JSONObject json) {
        synchronized (instance) {
            try {
                JSONObject data = json.getJSONObject("data");
                int cid = data.getInt("cid");
                if (voipCallListener != null) {
                    voipCallListener.onCallEnded(cid);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * An answered call reaches onCallAnswered; malformed data is ignored.
     */
    public final void handleVoipCallAccepted(JSONObject json) {
        synchronized (instance) {
            try {
                JSONObject data = json.getJSONObject("data");
                int cid = data.getInt("cid");
                if (voipCallListener != null) {
                    voipCallListener.onCallAnswered(cid);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * A declined call is reported as ended, through the same onCallEnded callback that
     * handleVoipCallEnded uses.
     */
    public final void handleVoipCallUnaccepted(JSONObject json) {
        synchronized (instance) {
            try {
                JSONObject data = json.getJSONObject("data");
                int cid = data.getInt("cid");
                if (voipCallListener != null) {
                    voipCallListener.onCallEnded(cid);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reports a new personal channel. The cid in the reply is passed on as the channel id, a
     * missing or null name becomes "Unknown", and the channel is reported as not a group.
     */
    public final void handleChannelCreated(JSONObject json) {
        try {
            JSONObject data = json.getJSONObject("data");
            int getFid = data.getInt("cid");
            String channelName = null;
            if (!data.isNull("name")) {
                channelName = data.getString("name");
            }
            if (channelName == null) {
                channelName = "Unknown";
            }
            if (channelListener != null) {
                channelListener.onChannelCreated(getFid, channelName, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns an important-message push into a request for that channel's current list.
     */
    public final void handleImportantChannelMessage(JSONObject json) {
        try {
            JSONObject data = json.getJSONObject("data");
            int cid = data.getInt("cid");
            instance.requestImportantChannelMessage(cid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the channel's important-message list with a fresh one before parsing, sorts it with
     * HistoryMessageComparator and notifies commentListener. A JSON error part-way leaves a
     * partial list and no notification.
     */
    public final void parseChannelHistory(JSONObject json) {
        try {
            JSONObject data = json.getJSONObject("data");
            int cid = data.getInt("cid");
            instance.historyMessages.put(cid, new ArrayList<ChatMessage>());
            JSONArray messages = data.getJSONArray("messages");
            for (int i = 0; i < messages.length(); ++i) {
                JSONObject item = messages.getJSONObject(i);
                String fileInfo = item.getString("message");
                ChatMessage chatMsg = new ChatMessage();
                chatMsg.type = item.getInt("type");
                chatMsg.aid = item.getInt("aid");
                chatMsg.mid = item.getLong("mid");
                chatMsg.time = item.getLong("time");
                chatMsg.isDeletable = item.getBoolean("isDeletable");
                chatMsg.messageTimestamp = item.getLong("messageTimestamp");
                chatMsg.extra = item.getString("extra");
                chatMsg.extra2 = item.getString("extra2");
                chatMsg.extra3 = item.getString("extra3");
                chatMsg.extra4 = item.getString("extra4");
                chatMsg.creatorName = item.getString("creatorName");
                chatMsg.senderId = item.getInt("senderId");
                chatMsg.message = fileInfo;
                instance.historyMessages.get(cid).add(chatMsg);
            }
            Collections.sort(instance.historyMessages.get(cid), new HistoryMessageComparator());
            if (commentListener != null) {
                commentListener.onImportantMessagesLoaded(cid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the socket thread. The shared list is cleared before parsing, so it holds only this
     * reply's counts.
     */
    public final void parseSpeechList(JSONObject json) {
        instance.speechList.clear();
        try {
            JSONObject data = json.getJSONObject("data");
            int cid = data.getInt("cid");
            JSONArray array = data.getJSONArray("list");
            for (int i = 0; i < array.length(); ++i) {
                JSONObject item = array.getJSONObject(i);
                CountItem countItem = new CountItem();
                countItem.aid = item.getInt("aid");
                countItem.times = item.getInt("times");
                countItem.name = item.getString("name");
                countItem.account = item.getString("account");
                countItem.fullUnitID = item.getString("fullUnitID");
                countItem.departName = item.getString("departName");
                instance.speechList.add(countItem);
            }
            if (speechListener != null) {
                speechListener.onSpeechListLoaded(cid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The cid passed to the listener is 0 when the reply has none; each note's own cid is -1 when
     * absent.
     */
    public final void parseNoteList(JSONObject json) {
        instance.noteList.clear();
        try {
            JSONObject data = json.getJSONObject("data");
            int cid = data.has("cid") ? data.getInt("cid") : 0;
            JSONArray array = data.getJSONArray("list");
            for (int i = 0; i < array.length(); ++i) {
                JSONObject item = array.getJSONObject(i);
                NoteInfo getNoteInfo = new NoteInfo();
                getNoteInfo.nid = item.getInt("nid");
                getNoteInfo.name = item.getString("name");
                getNoteInfo.isPublic = item.getBoolean("isPublic");
                if (item.has("channelName")) {
                    getNoteInfo.channelName = item.getString("channelName");
                }
                if (item.has("updateTimestamp")) {
                    getNoteInfo.updateTimestamp = item.getLong("updateTimestamp");
                }
                if (item.has("isGroupDeleted")) {
                    getNoteInfo.isGroupDeleted = item.getBoolean("isGroupDeleted");
                }
                if (item.has("cid")) {
                    getNoteInfo.cid = item.getInt("cid");
                } else {
                    getNoteInfo.cid = -1;
                }
                instance.noteList.add(getNoteInfo);
            }
            if (noteListListener != null) {
                noteListListener.onNoteListLoaded(cid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The cid is -1 when null; any exception is swallowed without notifying the listener.
     */
    public final void handleNoteCreated(JSONObject json) {
        synchronized (instance) {
            try {
                JSONObject data = json.getJSONObject("data");
                int nid = data.getInt("nid");
                String name = data.getString("name");
                int cid = data.isNull("cid") ? -1 : data.getInt("cid");
                if (noteListListener != null) {
                    noteListListener.onNoteCreated(cid, nid, name);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * The list is cleared before the instance lock is taken, then refilled and reported with cid 0
     * when the reply has none.
     */
    public final void parseGalleryList(JSONObject json) {
        instance.galleryList.clear();
        synchronized (instance) {
            try {
                JSONObject data = json.getJSONObject("data");
                int cid = data.has("cid") ? data.getInt("cid") : 0;
                JSONArray array = data.getJSONArray("list");
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject item = array.getJSONObject(i);
                    GalleryInfo galleryInfo = new GalleryInfo();
                    galleryInfo.gid = item.getInt("gid");
                    galleryInfo.name = item.getString("name");
                    galleryInfo.isPublic = item.getBoolean("isPublic");
                    if (item.has("channelName")) {
                        galleryInfo.channelName = item.getString("channelName");
                    }
                    if (item.has("updateTimestamp")) {
                        galleryInfo.updateTimestamp = item.getLong("updateTimestamp");
                    }
                    if (item.has("isGroupDeleted")) {
                        galleryInfo.isGroupDeleted = item.getBoolean("isGroupDeleted");
                    }
                    instance.galleryList.add(galleryInfo);
                }
                if (galleryListListener != null) {
                    galleryListListener.onGalleryListLoaded(cid);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Filled only from getStickerListResponse; the list is cleared after the stickers array has
     * been read.
     */
    public final void parseStickerList(JSONObject json) {
        try {
            JSONArray stickers = json.getJSONObject("data").getJSONArray("stickers");
            instance.stickerList.clear();
            for (int i = 0; i < stickers.length(); ++i) {
                JSONObject item = stickers.getJSONObject(i);
                Sticker getSticker = new Sticker(item.getString("filename"), 0, 0, "");
                instance.stickerList.add(getSticker);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds sticker categories, each sticker with its filename and keyword, then stores the
     * refresh time in seconds that the tokenVerifyResponse handler compares with
     * stickerCacheSeconds. A JSON error skips the stamp, so the next handshake requests the lists
     * again.
     */
    public final void parseStickerList2(JSONObject json) {
        try {
            JSONArray stickers = json.getJSONObject("data").getJSONArray("stickers");
            instance.stickerCategoryList.clear();
            for (int i = 0; i < stickers.length(); ++i) {
                JSONObject item = stickers.getJSONObject(i);
                StickerCategory stickerCategory = new StickerCategory();
                stickerCategory.categoryFilename = item.getString("categoryFilename");
                stickerCategory.stickers = new ArrayList<>();
                for (int j = 0; j < item.getJSONArray("stickers").length(); ++j) {
                    JSONObject sticker = item.getJSONArray("stickers").getJSONObject(j);
                    stickerCategory.stickers.add(new Sticker(sticker.getString("filename"), 0, 0, sticker.getString("keyword")));
                }
                instance.stickerCategoryList.add(stickerCategory);
            }
            int timestamp = (int) (System.currentTimeMillis() / 1000L);
            context.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putInt("stickerRefreshTime", timestamp).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The list is cleared only after the personalStickers array has been read, so a reply without
     * it keeps the old list.
     */
    public final void parsePersonalStickers(JSONObject json) {
        try {
            JSONArray stickers = json.getJSONObject("data").getJSONArray("personalStickers");
            instance.personalStickerList.clear();
            for (int i = 0; i < stickers.length(); ++i) {
                JSONObject item = stickers.getJSONObject(i);
                Sticker getSticker = new Sticker(item.getString("filename"), 0, 0, item.getString("keyword"));
                instance.personalStickerList.add(getSticker);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A code that appears twice keeps the later phone number.
     */
    public final void parseExtensionList(JSONObject json) {
        try {
            JSONArray extensions = json.getJSONObject("data").getJSONArray("extensions");
            instance.extensionNumberMap.clear();
            for (int i = 0; i < extensions.length(); ++i) {
                JSONObject item = extensions.getJSONObject(i);
                String code = item.getString("code");
                String phoneNumber = item.getString("phoneNumber");
                instance.extensionNumberMap.put(code, phoneNumber);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception is swallowed, leaving the photo list as far as it got and the listener
     * uncalled.
     */
    public final void parseGalleryPhotos(JSONObject json) {
        synchronized (instance) {
            try {
                JSONObject data = json.getJSONObject("data");
                int gid = data.getInt("gid");
                String name = data.getString("name");
                boolean isPublic = data.getBoolean("isPublic");
                JSONArray photos = data.getJSONArray("photos");
                instance.galleryPhotoList.clear();
                for (int i = 0; i < photos.length(); ++i) {
                    JSONObject item = photos.getJSONObject(i);
                    GalleryPhoto photo = new GalleryPhoto();
                    photo.fid = item.getInt("fid");
                    photo.size = item.getInt("size");
                    photo.filename = item.getString("filename");
                    photo.path = item.getString("path");
                    photo.uuid = item.getString("uuid");
                    photo.imageWidth = item.getString("imageWidth");
                    photo.imageHeight = item.getString("imageHeight");
                    instance.galleryPhotoList.add(photo);
                }
                if (galleryListener != null) {
                    galleryListener.onGalleryPhotosLoaded(gid, name, isPublic);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Loads one note's messages and comments. groupMessages and groupComments are replaced for the
     * cid, pending comments that came back are removed from noteComments, and both lists are
     * sorted before the listener gets the name, visibility and parent id.
     */
    public final void parseNoteMessages(JSONObject json) {
        synchronized (instance) {
            try {
                JSONObject data = json.getJSONObject("data");
                JSONArray messages = data.getJSONArray("messages");
                JSONArray comments = data.getJSONArray("comments");
                int cid = data.getInt("cid");
                int realCid = data.isNull("realCid") ? 0 : data.getInt("realCid");
                int pnid = data.isNull("pnid") ? 0 : data.getInt("pnid");
                String name = data.getString("name");
                boolean isPublic = data.getBoolean("isPublic");
                String getAESKeyID = data.isNull("AESKeyID") ? "" : data.getString("AESKeyID");
                int getEncryptionMode = data.isNull("encryptionMode") ? 0 : data.getInt("encryptionMode");
                // Fresh lists on every call, so the indexOf checks below only catch duplicates
                // within one reply.
                instance.groupMessages.put(cid, new ArrayList<ChatMessage2>());
                instance.groupComments.put(cid, new ArrayList<ChatMessage2>());
                // noteComments is created only when absent, so pending comments survive the
                // reload.
                if (!instance.noteComments.containsKey(cid)) {
                    instance.noteComments.put(cid, new ArrayList<ChatMessage2>());
                }
                for (int i = 0; i < messages.length(); ++i) {
                    JSONObject item = messages.getJSONObject(i);
                    String fileInfo = item.getString("message");
                    ChatMessage2 chatMsg = new ChatMessage2();
                    chatMsg.mid = item.getLong("mid");
                    chatMsg.aid = item.getInt("aid");
                    chatMsg.type = item.getInt("type");
                    chatMsg.senderName = item.getString("name");
                    chatMsg.timestamp = item.getLong("timestamp");
                    chatMsg.uuid = item.getString("uuid");
                    chatMsg.extra = item.getString("extra");
                    chatMsg.extra2 = item.getString("extra2");
                    chatMsg.extra3 = item.getString("extra3");
                    chatMsg.extra4 = item.getString("extra4");
                    chatMsg.message = fileInfo;
                    if(!item.isNull("quoteMessage")){
                        String quoteMessage = item.getString("quoteMessage");
                        JSONObject j = new JSONObject(quoteMessage);
                        if(!j.isNull("mid")) {
                            chatMsg.quote.mid = j.getLong("mid");
                            chatMsg.quote.name = j.getString("name");
                            chatMsg.quote.message = j.getString("message");
                            chatMsg.quote.avatar = j.getString("avatar");
                            chatMsg.quote.type = j.getInt("type");
                            chatMsg.quote.extra = j.getString("extra");
                            chatMsg.quote.extra2 = j.getString("extra2");
                            chatMsg.quote.extra3 = j.getString("extra3");
                            chatMsg.quote.extra4 = j.getString("extra4");
                            chatMsg.quote.uuid = j.getString("uuid");
                        }
                    }
                    if(!item.isNull("tagUsers")){
                        chatMsg.tagUsers = item.getString("tagUsers");
                    }
                    chatMsg.cellType = FileUtils.getCellType(chatMsg.aid, chatMsg.type);
                    int idx = instance.groupMessages.get(cid).indexOf(chatMsg);
                    if (idx >= 0) {
                        chatMsg.isFirstUnread = instance.groupMessages.get(cid).get(idx).isFirstUnread;
                        instance.groupMessages.get(cid).set(idx, chatMsg);
                    } else {
                        instance.groupMessages.get(cid).add(chatMsg);
                    }
                }
                for (int i = 0; i < comments.length(); ++i) {
                    JSONObject item = comments.getJSONObject(i);
                    String fileInfo = item.getString("message");
                    ChatMessage2 chatMsg = new ChatMessage2();
                    chatMsg.mid = item.getLong("mid");
                    chatMsg.aid = item.getInt("aid");
                    chatMsg.type = item.getInt("type");
                    chatMsg.senderName = item.getString("name");
                    chatMsg.timestamp = item.getLong("timestamp");
                    chatMsg.uuid = item.getString("uuid");
                    chatMsg.extra = item.getString("extra");
                    chatMsg.extra2 = item.getString("extra2");
                    chatMsg.extra3 = item.getString("extra3");
                    chatMsg.extra4 = item.getString("extra4");
                    chatMsg.message = fileInfo;
                    if (instance.noteComments.containsKey(cid)) {
                        // the pending comment (mid 0) is the one sent with this uuid
                        int idx2 = -1;
                        // Scans the whole list and keeps the last index whose uuid matches: with
                        // pending uuids [a, b, a] and an incoming a, index 2 is removed.
                        for (int p = 0; p < instance.noteComments.get(cid).size(); p++) {
                            idx2 = instance.noteComments.get(cid).get(p).uuid.equals(chatMsg.uuid) ? p : idx2;
                        }
                        if (idx2 >= 0) {
                            instance.noteComments.get(cid).remove(idx2);
                        }
                    }
                    chatMsg.cellType = FileUtils.getCellType(chatMsg.aid, chatMsg.type);
                    int idx = instance.groupComments.get(cid).indexOf(chatMsg);
                    if (idx >= 0) {
                        chatMsg.isFirstUnread = instance.groupComments.get(cid).get(idx).isFirstUnread;
                        instance.groupComments.get(cid).set(idx, chatMsg);
                    } else {
                        instance.groupComments.get(cid).add(chatMsg);
                    }
                }
                // One comparator sorts both lists after all entries are in.
                MessageComparator comparator = new MessageComparator();
                Collections.sort(instance.groupMessages.get(cid), comparator);
                Collections.sort(instance.groupComments.get(cid), comparator);
                if (noteMessageListener != null) {
                    noteMessageListener.onNoteMessagesLoaded(cid, name, isPublic, pnid, 0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The group name is read from the nested channelData object, and the listener is called on the
     * socket thread.
     */
    public final void handleGroupCreated(JSONObject json) {
        try {
            JSONObject data = json.getJSONObject("data");
            int cid = data.getInt("cid");
            JSONObject channelData = data.getJSONObject("channelData");
            String name = channelData.getString("groupname");
            if (channelRenameListener != null) {
                channelRenameListener.onGroupCreated(cid, name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Exceptions are swallowed, so a malformed reply reaches no listener.
     */
    public final void handleGalleryCreated(JSONObject json) {
        synchronized (instance) {
            try {
                JSONObject data = json.getJSONObject("data");
                int gid = data.getInt("gid");
                String name = data.getString("name");
                if (galleryListListener != null) {
                    galleryListListener.onGalleryCreated(gid, name);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Rebuilds the employee search results, leaving out the current user and marking friends by
     * account id against friendList. An empty result still notifies contactListener.
     */
    public final void parseEmployeeList(JSONObject json) {
        instance.employeeList.clear();
        try {
            JSONArray employees = json.getJSONObject("data").getJSONArray("employees");
            if (employees.length() <= 0) {
                if (contactListener != null) {
                    contactListener.onDataChanged();
                }
                return;
            }
            for (int i = 0; i < employees.length(); ++i) {
                int aid = employees.getJSONObject(i).getInt("aid");
                if (aid != myAid) {
                    String name = employees.getJSONObject(i).getString("name");
                    String account = employees.getJSONObject(i).getString("account");
                    String departName = employees.getJSONObject(i).getString("departName");
                    String extensionNumber = employees.getJSONObject(i).getString("extensionNumber");
                    String departID = employees.getJSONObject(i).getString("departID");
                    String avatar = employees.getJSONObject(i).getString("avatar");
                    boolean appInstalled = employees.getJSONObject(i).getBoolean("appInstalled");
                    EmployeeInfo employeeInfo = new EmployeeInfo();
                    employeeInfo.aid = aid;
                    employeeInfo.account = account;
                    employeeInfo.name = name;
                    employeeInfo.avatar = avatar;
                    employeeInfo.departID = departID;
                    employeeInfo.departName = departName;
                    employeeInfo.appInstalled = appInstalled;
                    employeeInfo.extensionNumber = extensionNumber;
                    for (int j = 0; j < instance.friendList.size(); ++j) {
                        if (aid == instance.friendList.get(j).aid) {
                            employeeInfo.isFriend = true;
                            break;
                        }
                    }
                    instance.employeeList.add(employeeInfo);
                }
            }
            if (contactListener != null) {
                contactListener.onDataChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers a new-message push by requesting messages "down" from the given timestamp.
     */
    public final void handleGetMessageRequest(JSONObject json) {
        try {
            JSONObject data = json.getJSONObject("data");
            int cid = data.getInt("cid");
            long timestamp = data.getLong("timestamp");
            // updateTimeFlag is true only when a chat screen listens and its open channel is this
            // one, so messages are marked read only in the channel the user has open.
            requestMessages(cid, timestamp, "down", messageListener != null && currentChannelId == cid, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // --- members added for the main screen ---

    public static Handler periodicUpdateHandler;
    /**
     * Repeating task built by startPeriodicUpdate and kept so that stopPeriodicUpdate can remove
     * it.
     */
    public static Runnable periodicUpdate;

    /**
     * While the main screen is in front, asks for the recent channel data every alarmDelayMillis;
     * stopPeriodicUpdate ends it.
     */
    public void startPeriodicUpdate() {
        // Stopping first keeps repeated starts from running two chains at once.
        stopPeriodicUpdate();
        periodicUpdateHandler = new Handler(MyApplication.instance.getMainLooper());
        periodicUpdate = new Runnable() {
            @Override
            public void run() {
                recentInitialDataRequest();
                // Each run posts itself again, so the request repeats every alarmDelayMillis until
                // it is removed.
                periodicUpdateHandler.postDelayed(this, alarmDelayMillis);
            }
        };
        // The first request comes one interval after starting, not at once.
        periodicUpdateHandler.postDelayed(periodicUpdate, alarmDelayMillis);
    }

    /**
     * Removes the pending run. The handler itself is kept, and a later start replaces it.
     */
    public void stopPeriodicUpdate() {
        if (periodicUpdateHandler != null) {
            periodicUpdateHandler.removeCallbacks(periodicUpdate);
        }
    }

    /** Asks the server to count every message of the channel as read. */
    public void markAsRead(int cid) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "markAsRead");
            json.put("cid", cid);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Undoes hideChannel. */
    public void unhideChannel(int cid) {
        if (socket == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("command", "unhideChannel");
            json.put("cid", cid);
            sendCommand(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // --- members added for the chat ---
    /** Alpha (0..255) of the watermark over chat screens; 0 shows none ("waterMarkVisibility"). */
    public static int watermarkAlpha = 0;

    // --- members added for notes, galleries, cloud files, sharing ---

    // --- members added for groups ---

    // --- members added for media ---

    // --- members added for push and calls ---
}
