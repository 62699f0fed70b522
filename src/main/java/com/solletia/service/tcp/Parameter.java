/*
 * Holds the shared constants of the messaging client: wire message-type codes, login results,
 * priorities, message status codes, secure-session types, configuration and preference key
 * strings, broadcast action names, extra keys and app flavor identifiers. Classes reach them by
 * implementing the interface or by qualifying them, as MyFcmListenerService does with
 * Parameter.MSG_PRIORITY_EMERGENCY and Parameter.CLOUD_ID_KEY. Every field is implicitly public,
 * static and final because it sits in an interface. Each one has a constant initializer, so javac
 * copies its value into every class that reads it, and those classes must be recompiled after a
 * value changes.
 */
package com.solletia.service.tcp;

public interface Parameter
{
    public static final String SMAP_VERSION = "smapVersion";
    public static final String DEFAULT_IP = "10.1.100.94";
    /**
     * DEFAULT_IP, DEFAULT_PORT and DEFAULT_NO_SERVICE_ALERT are Strings, so the port must be
     * parsed to an int before it can be checked against MIN_PORT and MAX_PORT.
     */
    public static final String DEFAULT_PORT = "61610";
    public static final String DEFAULT_NO_SERVICE_ALERT = "60";

    /**
     * Task type codes skip 4 and 5; only these five values are defined.
     */
    public static final int TASK_TYPE_1 = 1;        //increasing speed
    public static final int TASK_TYPE_2 = 2;        //low priority
    public static final int TASK_TYPE_3 = 3;        //constant speed ++, --
    public static final int TASK_TYPE_6 = 6;        //constant slow;
    public static final int TASK_TYPE_7 = 7;        //constant speed ++;

    public static final int TRUE1 = 1;              // true
    public static final int FALSE1 = 0;              //false


    /**
     * Message-type codes are shorts. In every request/response pair listed, the response is the
     * request plus one: REQUEST_LOGIN 1 gives RESPONSE_LOGIN 2, and REQUEST_CLOUD_MESSAGE_FETCH 35
     * gives 36. The codes are not in numeric order, and values such as 21 and 32 are unassigned,
     * so scan the whole list for a free number before adding one.
     */
    short MSG_TYPE_AUTO_ACK=0;
    short MSG_TYPE_REQUEST_LOGIN = 1;
    short MSG_TYPE_RESPONSE_LOGIN = 2;
    short MSG_TYPE_REQUEST_CHANGE_STATUS = 3;
    short MSG_TYPE_RESPONSE_CHANGE_STATUS = 4;
    short MSG_TYPE_REQUEST_CUSTOM_CONTACT_FULL_DETAIL =5;
    short MSG_TYPE_RESPONSE_CUSTOM_CONTACT_FULL_DETAIL=6;
    short MSG_TYPE_REQUEST_SEARCH_USER = 7;
    short MSG_TYPE_RESPONSE_SEARCH_USER = 8;
    short MSG_TYPE_REQUEST_LOGOUT = 9;
    short MSG_TYPE_RESPONSE_LOGOUT = 10;
    short MSG_TYPE_REQUEST_ADD_USER = 11;
    short MSG_TYPE_RESPONSE_ADD_USER = 12;
    short MSG_TYPE_REQUEST_DELETE_USER = 13;
    short MSG_TYPE_RESPONSE_DELETE_USER = 14;
    short MSG_TYPE_REQUEST_SEND_USER_VOICE_PIC_MSG_TO_SERVER = 15;
    /**
     * This response, 16, pairs with request 15 above even though its name differs.
     */
    short MSG_TYPE_RESPONSE_SEND_USER_MSG_TO_SERVER_AUTO_ACK = 16;
    short MSG_TYPE_REQUEST_TO_SERVER_DEVICE_AUTO_ACK = 17;
    short MSG_TYPE_RESPONSE_TO_DEVICE_AUTO_ACK = 18;
    short MSG_TYPE_REQUEST_MANUAL_ACK_NAK = 19;
    short MSG_TYPE_RESPONSE_MANUAL_ACK_NAK = 20;
    short MSG_TYPE_FORWARD_VOICE_PIC_MSG_TO_DEVICE = 22;
    short MSG_TYPE_REQUEST_CUSTOM_TEAM_DETAIL =23;
    short MSG_TYPE_RESPONSE_CUSTOM_TEAM_DETAIL =24;
    short MSG_TYPE_REQUEST_SEARCH_TEAM = 25;
    short MSG_TYPE_RESPONSE_SEARCH_TEAM = 26;
    short MSG_TYPE_REQUEST_ADD_TEAM = 27;
    short MSG_TYPE_RESPONSE_ADD_TEAM = 28;
    short MSG_TYPE_REQUEST_DELETE_TEAM = 29;
    short MSG_TYPE_RESPONSE_DELETE_TEAM = 30;
    short MSG_TYPE_REQUEST_SEND_TEAM_MSG_TO_SERVER = 31;
    /**
     * PUBLISH_EVENT 125/126 and DATA_FETCH 127/128 sit far above the other codes; 128 exceeds the
     * signed byte maximum of 127, so codes need at least short width.
     */
    short MSG_TYPE_PUBLISH_EVENT = 125;
    short MSG_TYPE_PUBLISH_EVENT_ACK = 126;
    short MSG_TYPE_REQUEST_HEART_BEAT = 33;
    short MSG_TYPE_REQUEST_CLOUD_MESSAGE_FETCH = 35;
    short MSG_TYPE_RESPONSE_CLOUD_MESSAGE_FETCH = 36;
    short MSG_TYPE_REQUEST_CLOUD_MESSAGE_ADD = 37;
    short MSG_TYPE_RESPONSE_CLOUD_MESSAGE_ADD = 38;
    short MSG_TYPE_REQUEST_CLOUD_MESSAGE_REMOVE = 39;
    short MSG_TYPE_RESPONSE_CLOUD_MESSAGE_REMOVE = 40;
    short MSG_TYPE_REQUEST_READ_ACK = 43;
    short MSG_TYPE_REQUEST_SEND_USER_VOICE_PIC_MSG_TO_SERVER_MULTIPLE = 45;
    short MSG_TYPE_DEVICE_INFO = 70;
    short MSG_TYPE_FETCH_CONFIG = 71;
    short MSG_TYPE_RESPONSE_CONFIG = 72;
    short MSG_TYPE_FETCH_IMAGES = 73;
    short MSG_TYPE_RESPONSE_IMAGES = 74;
    short MSG_TYPE_VOIP_PUSH = 75;
    short MSG_TYPE_VOIP_PUSH_RESPONSE = 76;
    short MSG_TYPE_MESSAGE_RESPONSE_STATUS = 77;
    short MSG_TYPE_ACK_MESSAGE_RESPONSE_STATUS = 78;
    short MSG_TYPE_DATA_FETCH = 127;
    short MSG_TYPE_DATA_FETCH_RESPONSE = 128;
    short MSG_TYPE_REQUEST_FETCH_PERSONAL_GROUPS = 52;
    short MSG_TYPE_RESPONSE_FETCH_PERSONAL_GROUPS = 53;
    short MSG_TYPE_ADD_NEW_PERSONAL_GROUPS = 54;
    short MSG_TYPE_ADD_NEW_PERSONAL_GROUPS_RESPONSE = 55;
    short MSG_TYPE_UPDATE_PERSONAL_GROUPS = 56;
    short MSG_TYPE_UPDATE_PERSONAL_GROUPS_RESPONSE = 57;
    short MSG_TYPE_DELETE_PERSONAL_GROUPS = 58;
    short MSG_TYPE_DELETE_PERSONAL_GROUPS_RESPONSE = 59;
    short MSG_TYPE_REQUEST_SEND_MESSAGE_VOICE_PIC_MSG_TO_SERVER_MULTIPLE = 60;
    short MSG_TYPE_GENERIC_MESSAGE = 61;
    short MSG_TYPE_STATUS_CHANGE = 63;
    short MSG_TYPE_SEND_CAPABILITIES = 64;
    short MSG_TYPE_REQUEST_SEND_MESSAGE_VOICE_PIC_MSG_TO_SERVER_MULTIPLE_TO_DISPLAY_ID = 67;
    short MSG_TYPE_REQUEST_SEND_MESSAGE_RESPONSE_STATUS = 68;

    /**
     * Device ack codes 48, 49 and 51 fill part of the gap between 45 and 52.
     */
    short MSG_TYPE_ACK_DEVICE_RECEVIED_ACK = 49;
    short MSG_TYPE_ACK_DEVICE_READ_ACK = 51;


    short MSG_TYPE_REQUEST_STORE_AND_FORWARD_FETCH = 48;

    short MSG_TYPE_TEST_CLIENT_MESSAGE = 98;
    short MSG_TYPE_TEST_SERVER_MESSAGE = 99;


    /**
     * Failures are 0 to 4 and success is 101, so a success check must compare against
     * LOGIN_SUCCESS rather than test for nonzero, because 1 to 4 are also nonzero.
     */
    int LOGIN_UNKNOWN_ERROR = 0;
    int LOGIN_DEVICE_NOT_ALLOWED = 1;
    int LOGIN_PASSWORD_INVALID = 2;
    int LOGIN_USERNAME_INVALID = 3;
    int LOGIN_LICENSE_INVALID = 4;
    int LOGIN_SUCCESS = 101;

    final static int MESSAGE_TYPE_TOAST = 1;
    final static int MESSAGE_TYPE_POPUP_OK= 2;
    final static int MESSAGE_TYPE_POPUP_YES_NO = 3;
    final static int MESSAGE_TYPE_INBOX = 4;

    /**
     * A lower number means more urgent, from EMERGENCY 1 to LOW 4; MyFcmListenerService forces
     * EMERGENCY when the alwaysEmergency preference is set.
     */
    final static int MSG_PRIORITY_EMERGENCY = 1;
    final static int MSG_PRIORITY_HIGH = 2;
    final static int MSG_PRIORITY_NORMAL = 3;
    final static int MSG_PRIORITY_LOW = 4;

    final static int MSG_READ = 1; //read message status available..this is very dependent to the MSG_READ_WHILE_OFFLINE define
    final static int MSG_READ_WHILE_OFFLINE = 2;

    /**
     * These carry the same digits as TRUE1 and FALSE1 but as Strings, so comparing one set against
     * the other with equals or == does not match.
     */
    final static String MESSAGE_ACK = "1";
    final static String MESSAGE_NAK = "0";

    /**
     * 30000, which is 30 seconds under the 1000-per-second convention of UPDATE_INTERVAL below.
     */
    final static int OUTBOX_MSG_FAIL_TIME_MINISECS = 30000;

    final static int USER = 0;
    final static int TEAM = 1;
    final static int GROUP = 2;
    final static int SIP = 3;

    /**
     * DIAL and DIALPAD reuse 0 and 1 from USER and TEAM above, so an int alone does not say which
     * set it belongs to.
     */
    final static int DIAL = 0;
    final static int DIALPAD = 1;

    /**
     * Size values do not rise with size (MEDIUM_RECTANGLE is 5, above BIG_SQUARE 3), so compare
     * them for equality, not order.
     */
    static final int SMALL_RECTANGLE = 1;
    static final int MEDIUM_RECTANGLE = 5;
    static final int MEDIUM_SQUARE = 2;
    static final int BIG_SQUARE = 3;
    static final int BIG_RECTANGLE = 4;

    //login state

    public static String LOGIN_STATE = "LoginState";
    /**
     * LOGIN_STATE and this key lack final, but interface fields are implicitly final, so neither
     * can be reassigned.
     */
    public static String WAS_LOGGED_IN_BEFORE = "wasLoggedInBefore";
    public static final long TCP_FAIL_TRY_RECONNECT_INTERVAL = 10;
    /**
     * 60 * 1000 is int arithmetic giving 60000, then widened to long; by the UPDATE_INTERVAL
     * convention that is one minute.
     */
    public static final long MAX_WAIT_TIME = 60 * 1000;
    public static final int RECONNECTION_COUNTDOWN = 2;




    /**
     * A port p is in range when MIN_PORT <= p <= MAX_PORT, the 16-bit port range; DEFAULT_PORT
     * 61610, once parsed, passes.
     */
    public static final int MIN_PORT = 0;
    public static final int MAX_PORT = 65535;

    /* SECURE TYPE */
    public static final short SECURE_TYPE_MSG = 8;
    /**
     * Session types pair up with and without security: REQUEST 1 and REPLY 2 against 3 and 4, and
     * SESSION_NOT_EXIST 6 against 7; MSG 8, WIPE 5 and LOCATION 12 stand alone.
     */
    public static final short SECURE_TYPE_SESSION_REQUEST= 1;
    public static final short SECURE_TYPE_SESSION_REQUEST_REPLY= 2;
    public static final short SECURE_TYPE_WIPE= 5;
    public static final short SECURE_TYPE_LOCATION= 12;
    public static final short SECURE_TYPE_SESSION_REQUEST_NO_SECURITY= 3;
    public static final short SECURE_TYPE_SESSION_REQUEST_REPLY_NO_SECURITY= 4;
    public static final short SECURE_TYPE_SESSION_NOT_EXIST= 6;
    public static final short SECURE_TYPE_SESSION_NOT_EXIST_NO_SECURITY= 7;


    public static final int SERVER_TO_DEVICE= 0;

    public static final String GOTHAM_LIGHT = "fonts/Gotham-Light.otf";
    public static final String GOTHAM_BOLD = "fonts/Gotham-Bold.otf";

    public static final float FONT_SIZE_BIG_BUTTON = 29;
    public static final float FONT_SIZE_MIDDLE_BUTTON = 19;
    public static final float FONT_SIZE_SMALL_BUTTON = 15;

    public static final String EXTRA_OUTGOING_CALL = "SIP_OUTGOING";

    public static final String EXTRA_RESTART_ACTIVITY = "RESTART_ACTIVITY";

    public static final String EXTRA_FINISH_ACTIVITY = "FINISH";

    public static final String EXTRA_CLOSE_GUI = "CLOSE_GUI";

    public static final String EXTRA_SIP_EXT = "SIP_EXTENSION";

    public static final String EXTRA_USER_NAME = "SIP_USER_NAME";

    public static final String EXTRA_USER_STATUS = "USER_STATUS";

    public static final String BROADCAST_USER_IDLE = "com.solletia.USER_IDLE";

    public static final String BROADCAST_CURRENT_USER_STATUS_CHANGED = "com.solletia.USER_STATUS_CHANGED";

    /**
     * MyFcmListenerService.onNewToken stores each refreshed Firebase token under this key.
     */
    public static final String CLOUD_ID_KEY = "CloudIDFirebase";

    /**
     * Both are long products of int literals: 30000 and 10000.
     */
    public static final long UPDATE_INTERVAL = 1000 * 30;  /* 30 secs */
    public static final long FASTEST_UPDATE_INTERVAL = 1000 * 10; /* 10 secs */

    /**
     * MyFcmListenerService reads the boolean stored under this key before starting
     * MediaPlayerService.
     */
    public static final String NIGHT_MODE = "nightMode";

    public static final String SIMPLE_MODE = "simpleMode";

    public static final String AUTO_PLAY_VOICE = "autoPlayVoice";

    public static final String GUI_IP = "theGuiIP";

    /**
     * Contact statuses run consecutively from 0 to 7.
     */
    public static final int CONTACT_STATUS_ABSENT=0;
    public static final int CONTACT_STATUS_PRESENT=1;
    public static final int CONTACT_STATUS_ONLINE=2;
    public static final int CONTACT_STATUS_BUSY=3;
    public static final int CONTACT_STATUS_ONCALL=4;
    public static final int CONTACT_STATUS_TRANSFER=5;
    public static final int CONTACT_STATUS_OFFLINE_MODE=6;
    public static final int CONTACT_STATUS_NIGHT_MODE=7;



    /**
     * Configuration keys are case-sensitive and mix styles (camelCase "kioskModePassword" beside
     * capitalized "DaysKeepMessages"), so use the constant rather than retyping the text.
     */
    public static final String CONFIG_KIOSK_MODE_PASSWORD = "kioskModePassword";
    public static final String CONFIG_SETTINGS_PASSWORD = "settingsPassword";
    public static final String CONFIG_SETTINGS_DAYS_TO_KEEP_MESSAGES = "DaysKeepMessages";
    public static final String CONFIG_SETTINGS_MINUTES_AUTO_RETRY = "MinutesAutoRetryOutbound";
    public static final String CONFIG_SETTINGS_NO_SERVICE_ALERT = "SecondsNoServiceAlert";
    public static final String CONFIG_SETTINGS_UNREAD_MESSAGE_ALERT = "SecondsUnreadMessagesAlert";
    public static final String CONFIG_SETTINGS_OFF_NETWORK_ALERT = "OffNetworkAlert";
    public static final String CONFIG_SETTINGS_ALERT_LENGTH = "AlertLength";

    public static final String CONFIG_SETTINGS_SIP_ADDRESS = "sipPBX";
    public static final String CONFIG_SETTINGS_SIP_USER_NAME = "sipUsername";
    public static final String CONFIG_SETTINGS_SIP_PASSWORD = "sipPassword";
    public static final String CONFIG_SETTINGS_SIP_PREFIX = "sipPrefix";

    public static final String CONFIG_DATA = "configData";


    public static final String CONFIG_SOFTLINK_URL = "softLinkUrl";
    public static final String CONFIG_SETTINGS_SIP_PORT = "sipPort";
    public static final String BUILD_TIME = "buildTime";
    /**
     * Broadcast actions share one prefix; a receiver filtering on an action matches only the exact
     * string.
     */
    public static final String BROADCAST_MESSAGES_DELETED = "com.solletia.MESSAGES_DELETED";
    public static final String BROADCAST_IMAGE_DOWNLOADED = "com.solletia.IMAGE_DOWNLOADED";
    public static final String BROADCAST_MESSAGE_PLAYING_STARTED = "com.solletia.MESSAGE_PLAYING_STARTED";
    public static final String BROADCAST_MESSAGE_PLAYING_FINISHED = "com.solletia.MESSAGE_PLAYING_FINISHED";
    public static final String BROADCAST_MESSAGE_ADDED = "com.solletia.MESSAGE_ADDED";
    public static final String BROADCAST_MESSAGE_RESPONDED = "com.solletia.MESSAGE_RESPONDED";
    public static final String REQUEST_LOCATION_ONCE = "requestedLocationOnce";

    public static final String REPORT_DURATION = "reportDuration";
    public static final String NUMBER_OF_REQUESTS_BATTERY = "numberOfRequestsForBattery";


    public static final String PREF_KIOSK_MODE = "pref_kiosk_mode";
    public static final String BROADCAST_TARGET_SYSTEM_CHANGED = "com.solletia.TARGET_SYSTEM_CHANGED";

    public static final String CONTACTS_LAST_UPDATED = "lastUpdatedContacts";
    public static final String CONFIG_CUSTOMER_LOGO = "customerLogo";
    public static final String CONFIG_ROTATION = "currentRotation";
    public static final String CONFIG_NUM_OF_REBOOT = "numOfReboot";

    public static final String CONFIG_OFFLINE_MESSAGE = "offlineMessageConfig";
    public static final String CONFIG_OFFLINE_BK_COLOR = "viewBackColor";

    public static final String CONFIG_T_AND_C = "termsAndConditions";
    public static final String CONFIG_SHOW_USERGUIDE = "showUserGuide";


    /**
     * Numerically BOTH equals TEXT | VOICE (1 | 2 = 3), and SMAP takes the next bit, 4.
     */
    public static final short CONTACT_CAPABILITY_TYPE_NULL = 0;
    public static final short CONTACT_CAPABILITY_TYPE_TEXT = 1;
    public static final short CONTACT_CAPABILITY_TYPE_VOICE = 2;
    public static final short CONTACT_CAPABILITY_TYPE_BOTH = 3;
    public static final short CONTACT_CAPABILITY_TYPE_SMAP = 4;


    /**
     * A sender and a reader of the same extra must use the same key constant.
     */
    public static final String EXTRA_SERVER_MESSAGE_ID = "SERVER_MESSAGE_ID";
    public static final String EXTRA_SPEECH_PLAYING = "SPEECH_PLAYING";
    public static final String EXTRA_WAS_LAST_MESSAGE = "WAS_LAST_MESSAGE";
    public static final String EXTRA_MESSAGE_STATUS = "MESSAGE_STATUS";
    public static final String EXTRA_INBOX_OUTBOX_CLOUD = "INBOX_OUTBOX_CLOUD";
    public static final String EXTRA_DEVICE_MESSAGE_ID = "DEVICE_MESSAGE_ID";
    public static final String EXTRA_CONFIG_VALUE = "CONFIG_VALUE";





    /*MESSAGE STATUS TYPES FOR THE GUI*/
    public static final int MSG_ACK_STATUS_OUTBOX_SENDING = 0;
    /**
     * Outbox progression is SENDING 0, SERVER_ACK 1, then DEVICE_AUTO_ACK_RECEIVED 3, or FAIL 5;
     * inbox and shared states take 2, 4, 6, 8 and 9.
     */
    public static final int MSG_ACK_STATUS_OUTBOX_SERVER_ACK = 1;
    public static final int MSG_ACK_STATUS_OUTBOX_DEVICE_AUTO_ACK_RECEIVED = 3;
    public static final int MSG_ACK_STATUS_OUTBOX_FAIL = 5;

    public static final int MSG_ACK_STATUS_MESSAGE_READ = 4;

    public static final int MSG_ACK_STATUS_DEVICE_AUTO_ACK_SENT = 2;

    public static final int MSG_ACK_STATUS_INBOX_RECEIVED = 6;
    public static final int MSG_ACK_STATUS_INBOX_MANUAL_ACK_SENT = 8;

    /**
     * SIP call statuses reuse 6 and 8, the values of INBOX_RECEIVED and INBOX_MANUAL_ACK_SENT, so
     * a status must be read together with the kind of entry it belongs to.
     */
    public static final int MSG_ACK_STATUS_SIP_CALL_OUTGOING = 6;
    public static final int MSG_ACK_STATUS_SIP_CALL_INCOMING = 7;
    public static final int MSG_ACK_STATUS_SIP_CALL_MISSED = 8;

    public static final int MSG_ACK_STATUS_RECALLED = 9;


    /**
     * A compile-time true, so branches on it are fixed when each reading class is compiled;
     * changing it takes a rebuild of those classes.
     */
    public static final boolean IS_ENCRYPT = true;

    public static final String BROADCAST_ASSET_DATA_RECEIVED = "com.solletia.ASSET_DATA_RECEIVED";

    public static final String CURRENT_AVAILABILITY_STATUS = "currentAvailabilityStatus";
    public static final String CURRENT_AVAILABILITY_EVENT = "currentAvailabilityEvent";
    public static final String CURRENT_AVAILABILITY_IS_OTHER = "currentAvailabilityIsOther";

    public static final String USER_STATUS = "userStatus";




    /**
     * The trailing slash lets DB_NAME be appended directly, giving
     * "/SDCard/data/Solletia/SMAPDB.db".
     */
    public static final String DB_LOCATION = "/SDCard/data/Solletia/" ;
    public static final String DB_NAME = "SMAPDB.db";

    public static final String SIP_MEET_ME = "meetMe";

    public static final String USER_GUIDE_FILENAME = "Userguide.pdf";

    /**
     * Without modifiers this field is still public, static and final, like every interface field.
     */
    static final String UPDATE_AVAILABLE = "UPDATE_AVAILABLE";


    public static final String PIC_ALLOWED = "picAllowed";

    /**
     * Nested interfaces are implicitly public and static, and their fields are public whether or
     * not they are marked, so SECURITY, CREW, SHOPS and iCALLS are as visible as the rest. Flavor
     * strings are case-sensitive: "iCall" and "appearkiosk" start lowercase.
     */
    interface FLAVOR{
        public static final String iCALL = "iCall";
        public static final String APPEAR = "Appear";
        public static final String APPEAR_LITE = "AppearLite";
        public static final String APPEAR_KIOSK = "appearkiosk";
        public static final String SOFTLINK_WEB = "SoftlinkWeb";
        public static final String WORKFLOW = "Workflow";
        static final String SECURITY = "Security";
        static final String CREW = "Crew";
        static final String SHOPS = "iConsole";
        static final String iCALLS = "iCallS";
    }

    /**
     * "Appear" appears both here and in FLAVOR, so a string alone does not show which set it came
     * from.
     */
    interface APP_FAMILY{
        public static final String APPEAR = "Appear";
        public static final String LITE = "Lite";
        public static final String SHOPS = "Shop";
        public static final String SOFTLINK = "SoftLink";
        static final String SECURITY = "Security";
    }

    /**
     * Not every FLAVOR has an APP_ID: iCALL, APPEAR_KIOSK and iCALLS have no entry.
     */
    interface APP_ID{
        public static final String APPEAR = "com.solletia.appearpro";
        public static final String APPEAR_LITE = "com.solletia.nursecall";
        public static final String SOFTLINK_WEB = "com.solletia.softlinkWeb";
        static final String WORKFLOW = "com.solletia.mmessengertask";
        static final String SHOPS = "com.solletia.iconsole";
        static final String CREW = "com.solletia.appearcrew";
        static final String SECURITY = "com.solletia.mmessangersecurity";
    }
}
