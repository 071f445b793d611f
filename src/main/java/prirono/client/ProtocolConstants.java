/*
 * Gathers the fixed strings used as node names, command names, attribute keys and attribute values
 * in the client's message protocol, grouped by the feature they serve. Because they are declared
 * in an interface, every field is implicitly public, static and final. A class can read them by
 * qualified name or by implementing the interface. Several constants hold equal strings, some by
 * referring to another constant and some by repeating the literal, so a plain string comparison
 * cannot tell them apart. They are compile-time constants, copied into the code that uses them, so
 * changing one means rebuilding its users.
 */
package prirono.client;

/**
 * Declares no methods, so implementing it only brings these names into scope.
 */
public interface ProtocolConstants {

    static final String EXCLUSIVE_NAME = "exclusivename";
    static final String UNTRUSTED = "untrusted";

    static final String PRELOADER = "preloader";

    /**
     * The connect, accept and deny node names share the "prirono-" prefix, as does the EULA
     * node.
     */
    static final String CONNECT_NODE_NAME = "prirono-connect";
    static final String ACCEPT_NODE_NAME = "prirono-accept";
    static final String DENY_NODE_NAME = "prirono-deny";

    static final String SUPPORTED_VERSIONS_ATTR_NAME = "versionssupported";
    static final String SELECTED_VERSION_ATTR_NAME = "versionselected";
    /**
     * Holds "variant", the same string as PM_INIT_VARIANT, PM_OPEN_VARIANT and PULL2_VARIANT.
     */
    static final String VARIANT_ATTR = "variant";
    /**
     * Reused by WP_IS_OPEN_SUAVERSION, and equal in value to the separate literal in
     * PM_INIT_SUAVERSION.
     */
    static final String SUAVERSION_ATTR = "suaversion";

    static final String SUPPORTS_COMMA_HOSTS = "commahost";
    
    static final String EULA_NODE_NAME = "prirono-eula";
    static final String EULA_SUPPORTED_ATTR = "eula";
    /**
     * The command name and the attribute name below are both "status", so only their position in a
     * message tells which one is meant.
     */
    static final String EULA_CMD_STATUS = "status";
    static final String EULA_ATTR_STATUS = "status";
    /**
     * The four status values are distinct strings and can be told apart by equality alone.
     */
    static final String EULA_STATUS_SHOWING = "showing";
    static final String EULA_STATUS_ACCEPTED = "accepted";
    static final String EULA_STATUS_REJECTED = "rejected";
    static final String EULA_STATUS_CONTINUE = "continue";
    static final String EULA_CMD_GIVEULA = "giveeula";
    static final String EULA_DIALOG_NODE = "euladialog";
    static final String EULA_OPH_ATTR = "oph";
    static final String EULA_CMD_CHECKACCEPT = "checkaccept";
    static final String EULA_CMD_SHOWBUILDIN = "showbuildin";
    
    /**
     * Generic keys: TYPE_KEY has the same value as PULL_STREAM_TYPE, and ID_KEY the same as
     * PULL2_PLAYERTYPE_ID.
     */
    static final String CMD_KEY = "cmd";
    static final String ID_KEY = "id";
    static final String TYPE_KEY = "type";

    /**
     * Ends in a dot so that appending a name gives a dotted control command.
     */
    static final String CMD_CONTROL = "ctrl.";
    /**
     * Unlike the unknown-command name below, this key carries no "ctrl." prefix.
     */
    static final String CMD_CONTROL_MSGID = "msgid";
    /**
     * "ctrl." joined with "unknowncmd" gives "ctrl.unknowncmd". Because both parts are constants,
     * the result is still a constant expression and can be used as a switch case label.
     */
    static final String CMD_CONTROL_UNKNOWNCMD = CMD_CONTROL + "unknowncmd";
    static final String CMD_CONTROL_UNKNOWNCMD_ORGCMD = "orgcmd";

    static final String CMD_OPEN = "open";
    static final String CMD_CLOSE = "close";
    static final String CMD_ISOPEN = "isopen";
    /**
     * The explicit public changes nothing inside an interface. Despite the name, the value is the
     * plain string "status", shared with several other status constants.
     */
    public static final String CMD_BEFORE_ISOPEN_PREFIX = "status";

    /**
     * Holds "osa", the same string as PULL2_OPEN_OSA and WP_TYPE.
     */
    static final String CMD_OPEN_OSA = "osa";

    static final String CMD_LOGSUA = "logsua";
    static final String CMD_LOGPM = "logpm";

    /**
     * These names use a dotted "pm." prefix, like the "ctrl." command above.
     */
    static final String EMBED_NAME = "pm.embed";
    static final String CONTAINER_NAMES = "pm.container";
    static final String DOWNLOAD = "pm.download";

    static final String PM_INIT_NODE = "init";
    static final String PM_INIT_TEMPID = "tempid";
    static final String PM_INIT_DEBUG = "debug";
    static final String PM_INIT_PIDMUTEX = "pidmutex";
    static final String PM_INIT_VARIANT = "variant";
    static final String PM_INIT_CONNECT = "ipcconnect";
    /**
     * Differs from the key above only by its trailing "2", so the two are separate keys.
     */
    static final String PM_INIT_CONNECT2 = "ipcconnect2";
    static final String PM_INIT_INIT_NODE = "pminit";
    static final String PM_INIT_IPC_ATTR = "ipc";
    static final String PM_INIT_IPC_STDINOUT = "stdinout";
    static final String PM_INIT_IPC_HTTP = "http";
    static final String PM_INIT_DOPING = "doping";
    static final String PM_INIT_SUACONFIG = "suaconfig";

    static final String PM_INIT_PROXY_HINT = "proxyhint";
    static final String PM_INIT_LOCALIPP = "localipp";

    /**
     * Repeats the literal instead of referring to SUAVERSION_ATTR, so changing one of the two
     * leaves the other unchanged.
     */
    static final String PM_INIT_SUAVERSION = "suaversion";
    static final String PM_INIT_TMPDIR = "tmpdir";
    static final String PM_INIT_LOGDIR = "logdir";
    
    static final String PM_SUA_INSTANTCE_ID = "suainstanceid";
    static final String PM_PM_INSTANCE = "pmloads";
    static final String PM_PM_CRASHES = "pmcrashes";
    static final String PM_PM_CRASHES_LAST = "pmcrasheslast";
    
    static final String PM_TYPE = "pm";

    static final String PM_OPEN_BASEURL_PUB = "baseurlpub";
    /**
     * Holds "baseurl", equal to PULL_SETUPURL_BASEURL, while the public variant above holds
     * "baseurlpub".
     */
    static final String PM_OPEN_BASEURL_PRV = "baseurl";
    static final String PM_OPEN_LEAF = "leaf";
    static final String PM_OPEN_LOGCOUNTERS = "logcounters";
    static final String PM_OPEN_AUTHID = "authid";
    static final String PM_OPEN_KURT = "kurt";
    static final String PM_OPEN_SECRET = "secret";
    static final String PM_OPEN_BINDTO = "bindto";
    static final String PM_OPEN_SUABOUND = "suabound";
    static final String PM_OPEN_MODULEDIR = "moduledir";    
    static final String PM_OPEN_BASEFILE = "basefile";
    static final String PM_OPEN_RETRIED = "retried";
    static final String PM_OPEN_VARIANT = "variant";

    // Android flags
    static final String PM_OPEN_ANDROID_BRAND = "devicetype";
    static final String PM_OPEN_ANDROID_DEVICE = "androiddevice";
    static final String PM_OPEN_ANDROID_DISPLAY = "androiddisplay";
    static final String PM_OPEN_ANDROID_FINGERPRINT = "androidfingerprint";
    static final String PM_OPEN_ANDROID_HARDWARE = "androidhardware";
    static final String PM_OPEN_ANDROID_ID = "androidid";
    static final String PM_OPEN_ANDROID_MANUFACTURER = "androidmanufacturer";
    static final String PM_OPEN_ANDROID_MODEL = "androidmodel";
    static final String PM_OPEN_ANDROID_PRODUCT = "androidproduct";
    static final String PM_OPEN_ANDROID_TAGS = "androidtags";

    /**
     * This is the only Android key that contains dots.
     */
    static final String PM_OPEN_ANDROID_SOC = "androidsystem.ro.board.platform";

    /**
     * A different key from PM_OPEN_KURT, which holds "kurt".
     */
    static final String PM_ISOPEN_KURT = "kurturl";
    static final String PM_ISOPEN_PMC = "pmc";

    static final String PM_PING_CMD = "ping";
    static final String PM_PONG_CMD = "pong";

    static final String PM_PINGPONG_ID = "ppid";

    static final String PM_PREVENTUNLOAD =  "preventunload";
    static final String PM_ALLOWUNLOAD =  "allowunload";
    
    /**
     * The add and remove commands share the dotted "traymenu." prefix. The URL key holds "url",
     * and the id key holds "mid", which is also the value of PULL_MESAURE_MID.
     */
    static final String PM_TRAY_MENU_ADD_CMD = "traymenu.add";
    static final String PM_TRAY_MENU_ADD_TEXT = "text";
    static final String PM_TRAY_MENU_ADD_URL = "url";
    static final String PM_TRAY_MENU_ID = "mid";
    static final String PM_TRAY_MENU_REMOVE_CMD = "traymenu.remove";

    // Settings and caching
    static final String CACHE_PUT = "cacheput";
    static final String CACHE_FLUSH = "cacheflush";
    static final String CACHE_PUT_EXPIRESIN = "expiresin";
    static final String CACHE_IN_INDEXFILE = "inindexfile";
    static final String CACHE_ISPUT = "isput";
    static final String CACHE_NAME = "name";

    static final String CACHE_GET = "cacheget";
    static final String CACHE_ISGOT = "isgot";
    /**
     * "pid" is also the value of SETTINGS_PID, PULL_PLAYER_ID, PM_GETXML_PID, PM_GIVEXML_PID and
     * PM_REFRESH_LINK_PID.
     */
    static final String CACHE_PID = "pid";

    static final String SETTINGS_PUT = "settingsput";
    static final String SETTINGS_PUT_ROOT = "root";
    static final String SETTINGS_GET = "settingsget";
    static final String SETTINGS_PID = "pid";

    static final String CHECKED_SIGNATURE = "checkedsig";

    static final String GENERIC_LINK_KEY = "unexpandedoctolink";
    static final String OCTOLINK_SRC = "octolinksrc";
    static final String GENERIC_LINK_DOMAIN = "linkdomain";
    static final String TOTAL_REFRESH = "totalrefresh";
    /**
     * This node name is distinct from the "unexpandedoctolink" key in GENERIC_LINK_KEY.
     */
    static final String GENERIC_LINK_NODE = "octolink";
    static final String CHILD_EXTRA_LINK_OPTIONS = "extralinkoptions";

    static final String PULL_TYPE = "pull";

    static final String PULL_OPEN_USEEXCLUSIVENAME = "useexclusivename";
    /**
     * Holds "nettime", the same as PM_GETXML_NETTIME and PM_REFRESH_NETTIME.
     */
    static final String PULL_OPEN_NETSTARTAT = "nettime";
    static final String PULL_OPEN_STATID = "statid";

    static final String PULL_OPEN_LISTEN_BITRATE = "listenbitrate";

    static final String PULL_ISOPEN_COUNTERNAME = "countername";
    /**
     * An alias whose value is "authid", taken from PM_OPEN_AUTHID.
     */
    static final String PULL_ISOPEN_AUTHID = PM_OPEN_AUTHID;

    static final String PULL_SETUPURL_CMD = "setupurl";
    static final String PULL_SETUPURL_BASEURL = "baseurl";
    static final String PULL_SETUPURL_STARTTIME = "starttime";
    static final String PULL_SETUPURL_EXTRALATENCY = "extralatency";
    static final String PULL_SETUPURL_EXTERNAL = "external";
    static final String PULL_SETUPURL_RTMPDEFAULT = "rtmpdefault";

    static final String PULL_SETOPTIONS_CMD = "setoptions";
    static final String PULL_SETOPTIONS_AUTHINFO = "authinfo";
    static final String PULL_SETOPTIONS_AUTHHASH = "authhash";

    static final String PULL_URLISSETUP_CMD = "urlissetup";
    static final String PULL_URLISSETUP_PLAYERURL = "playerurl";

    static final String PULL_PREPARE_CMD = "prepare";
    /**
     * Differs from PULL2_PLAY_NO_MP_TIMEOUT, which holds "playertimeout2".
     */
    static final String PULL_PREPARE_AUTO_TIMEOUT = "playertimeout";
    /**
     * Holds "stream", the same as PULL_STATUS_STREAM_STREAM, PULL_PLAYBYOSA_STREAM and
     * PULL2_SWITCHTO_STREAM.
     */
    static final String PULL_STARTSTREAM_CMD = "stream";
    static final String PULL_STOPSTREAM_CMD = "stop";
    static final String PULL_SEEK_CMD = "seek";

    static final String PULL_PREPARES_CMD = "ispreparing";
    /**
     * Kept separate from the "isstopped2" and "stop2" commands of protocol 2.
     */
    static final String PULL_ISSTOPPED_CMD = "isstopped";
    /**
     * Aliased by PULL2_PLAY_SEQ, so both hold "pid".
     */
    static final String PULL_PLAYER_ID = "pid";

    // Status
    static final String PULL_STATUS_UPDATE = "statusupdate";
    static final String PULL_STATUS_UPDATE_PERMILLE = "permille";

    static final String PULL_STATUS_WARNING = "statuswarning";
    static final String PULL_STATUS_WARNING_MSG = "msg";
    static final String PULL_STATUS_WARNING_DOMAIN = "domain";
    static final String PULL_STATUS_WARNING_DOMAIN_CDN = "cdn";

    static final String PULL_STREAM_TYPE_NEEDED = "typeneeded";
    /**
     * Holds "type", equal to TYPE_KEY. The live and ond values below are its two listed values.
     */
    static final String PULL_STREAM_TYPE = "type";
    static final String PULL_STREAM_TYPE_LIVE = "live";
    static final String PULL_STREAM_TYPE_OND = "ond";

    static final String PULL_URL_CMD = "url";
    static final String PULL_URL_PLAYBACKHINTS = "playbackhints";
    static final String PULL_URL_PLAYWHENIDLE = "playwhenidle";

    static final String PULL_SUPPORTNEWURLS = "supportnewurls";
    
    static final String PULL_NOINITIALURL = "noinitialurl";

    static final String PULL_STATUS_STREAM = "statusstream";

    static final String PULL_STATUS_STREAM_STREAM = "stream";
    static final String PULL_STATUS_STREAM_RATESET = "rateset";
    static final String PULL_STATUS_STREAM_STARTINGSLOWLY = "startingslowly";

    static final String PULL_STATUS_STREAM_SOURCE = "source";
    /**
     * The three source values are distinct strings.
     */
    static final String PULL_STATUS_STREAM_SOURCE_GRID = "grid";
    static final String PULL_STATUS_STREAM_SOURCE_UNICAST = "unicast";
    static final String PULL_STATUS_STREAM_SOURCE_ENTERPRISE = "enterprise";
    
    static final String PULL_STATUS_STREAM_MULTICAST_STATUS = "mcaststatus";

    static final String PULL_STATUS_BITRATE = "statusbitrate";

    /**
     * The command value "measure" is also the attribute name in PULL_ISMESAURED_MEASURE.
     */
    static final String PULL_MESAURE_CMD = "measure";

    static final String PULL_MESAURE_MID = "mid";
    static final String PULL_MESAURE_TARGET = "target";

    static final String PULL_ISMESAURED_CMD = "ismeasured";
    static final String PULL_ISMESAURED_MEASURE = "measure";

    static final String PULL_PLAYBYOSA_CMD = "playbyosa";
    static final String PULL_PLAYBYOSA_STREAM = "stream";
    static final String PULL_PLAYBYOSA_PAR = "par";

    static final String PULL_NOINITREFRESH = "noinitrefresh";

    // Ask for player token...
    static final String PULL_REQPLAYERAUTH_CMD = "reqplayerauth";
    static final String PULL_REQPLAYERAUTH_URL = "url";
    /**
     * Holds "tid", the same as TIME_TID_ATTR.
     */
    static final String PULL_REQPLAYERAUTH_TID = "tid";
    static final String PULL_REQPLAYERAUTH_DOMAINS = "domains";

    static final String PULL_DOPLAYERAITH_CMD = "doplayerauth";

    static final String PULL_OSAID = "osaid";

    // Protocol 2
    static final String PULL2_OPEN_PROTOCOL2 = "protocol2";
    static final String PULL2_OPEN_TUNNEL = "tunnel";
    static final String PULL2_OPEN_USEEXCLUSIVENAME2 = "useexclusivename2";
    static final String PULL2_OPEN_OSA = "osa";
    static final String PULL2_OPEN_ONOCTOSHAPESWITCH = "onoctoshapeswitch";
    static final String PULL2_DELAYEDOPEN = "delayedopen";
    static final String PULL2_ISDELAYEDOPEN = "isdelayedopen";
    
    static final String PULL2_ISOPEN_ALWAYSONOCTOSHAPESEEK = "alwaysonoctoshapeseek";

    static final String PULL2_REQPLAYERTYPE_CMD = "reqplayertype";
    static final String PULL2_PLAYERTYPE_CMD = "playertype";
    static final String PULL2_PLAYERTYPE_ID = "id";

    static final String PULL2_SETUPURL_COMPATIBILITY_CMD = "setupurlcompatibility";

    /**
     * Holds "duration", the same as PULL2_URL_DURATION.
     */
    static final String PULL2_LISTENINFO_DURATION = "duration";

    static final String PULL2_SELPLAYERTYPE_CMD = "selplayertype";
    static final String PULL2_SELPLAYERTYPE_PLAYER = "player";
    static final String PULL2_SELPLAYERTYPE_NATIVESEEK = "nativeseek";
    static final String PULL2_SELPLAYERTYPE_OSA_SEEK = "osaseek";
    static final String PULL2_SELPLAYERTYPE_CUEPOINTS = "cuepoints";

    static final String PULL2_PLAY_CMD = "play";
    static final String PULL2_PLAY_LIVESEEK = "liveseek";
    static final String PULL2_PLAY_ONDSEEK = "ondseek";

    static final String PULL2_PLAY_NEWURLS = "newurls";
    static final String PULL2_PLAY_MANUALSTART = "manualstart";
    static final String PULL2_PLAY_INITIALURL = "initialurl";

    static final String PULL2_PLAY_SWF_LC = "lc";
    static final String PULL2_PLAY_SWF_LCID = "lcid";
    /**
     * Distinct from PULL_PREPARE_AUTO_TIMEOUT by its trailing "2".
     */
    static final String PULL2_PLAY_NO_MP_TIMEOUT = "playertimeout2";

    static final String PULL2_PLAY_PAUSE = "pause";

    static final String PULL2_PLAY_RESUME_CMD = "resume";
    static final String PULL2_PLAY_RESUME_MSINPLAYER = "msinplayer";

    /**
     * An alias of PULL_PLAYER_ID, so the sequence key is sent as "pid".
     */
    static final String PULL2_PLAY_SEQ = PULL_PLAYER_ID;
    static final String PULL2_PLAY_START = "start";

    static final String PULL2_REQSTATICURL_CMD = "reqstaticurl";
    static final String PULL2_STATICURL_CMD = "staticurl";

    static final String PULL2_PLAYERREQ_CMD = "playerreq";
    static final String PULL2_PLAYERREL_CMD = "playerrel";
    static final String PULL2_PLAYERREL_DISCARD = "discard";

    /**
     * Distinct from PULL_ISSTOPPED_CMD and PULL_STOPSTREAM_CMD by their trailing "2".
     */
    static final String PULL2_ISSTOPPED_CMD = "isstopped2";
    static final String PULL2_STOPSTREAM_CMD = "stop2";
    static final String PULL2_STOPSTREAM_KEEPSTAT = "keepstat";

    static final String PULL2_SWITCHTO_CMD = "switchto";
    static final String PULL2_SWITCHTO_STREAM = "stream";
    static final String PULL2_SWITCHTO_FORCE = "force";

    static final String PULL2_URL_PLAY_AFTER_BUFFER = "playafterbuffer";
    static final String PULL2_URL_SEEK_OFFSET = "seekoffset";
    static final String PULL2_URL_DURATION = "duration";
    static final String PULL2_URL_ISLIVE = "islive";

    /**
     * Holds "variant", equal to VARIANT_ATTR.
     */
    static final String PULL2_VARIANT = "variant";

    static final String PULL_LISTEN_CMD = "listen";
    static final String PULL_LISTEN_PERSISTENT = "persistent";

    static final String PULL_UNLISTEN_CMD = "unlisten";

    static final String PULL_LISTENINFO_CMD = "listeninfo";
    static final String PULL_LISTENINFO_MINLATENCY = "minlatency";
    static final String PULL_LISTENINFO_MAXLATENCY = "maxlatency";

    static final String PULL_LISTENINFO_SMOOTHSTREAMSWITCH = "smoothstreamswitch";

    static final String PULL_OPEN_CANGETXML = "cangetxml";

    // Get complete octolink xml.
    static final String PM_GETXML = "getxml";
    static final String PM_GETXML_URL = "url";
    static final String PM_GETXML_PID = "pid";
    static final String PM_GETXML_LINKSIGN = "linksign";
    static final String PM_GETXML_REFRESH = "refresh";
    static final String PM_GETXML_NETTIME = "nettime";

    /**
     * "givexml" and "xml" here are the same strings as WP_GIVEXML_CMD and WP_GIVEXML_XML.
     */
    static final String PM_GIVEXML = "givexml";
    static final String PM_GIVEXML_PID = "pid";
    static final String PM_GIVEXML_XML = "xml";

    static final String PM_REFRESH_LINK = "refreshlink";
    static final String PM_REFRESH_LINK_PID = "pid";
    static final String PM_REFRESH_REFRESH = "refresh";
    static final String PM_REFRESH_NETTIME = "nettime";

    /**
     * This is a separate command from the "refreshlink" command above.
     */
    static final String PM_REFRESH_LINK_REFRESHED = "linkrefreshed";
    static final String PM_REFRESH_NEWPM = "newpm";

    // Time control
    static final String TIME_PROBE_CMD = "probetime";

    /**
     * A separate command from TIME_PROBE_CMD, which holds "probetime".
     */
    static final String TIME_INFO_CMD = "timeinfo";
    static final String TIME_TID_ATTR = "tid";
    static final String TIME_WALLCLOCK = "wallclock";
    static final String TIME_FRAME = "lastframe";
    static final String TIME_CURRENT = "current";

    static final String TIME_MAXLIVE = "maxlive";
    static final String TIME_CURRENTDOWNLOADED = "currentdownloaded";
    /**
     * The name suggests automatic updates, but the value is "sendtime".
     */
    static final String TIME_AUTOUPDATE_ATTR = "sendtime";

    // Metadata
    static final String CMD_UMETA = "umeta";

    static final String UMETA_PAYLOAD64 = "payload64";

    // StreamUI
    static final String STREAMUI_ATTR_AUTOSTARTED = "autostarted";
    /**
     * "probestatus" differs from STREAMUI_STATUS_CMD, whose value "status" is shared with the EULA
     * and FLV metadata constants.
     */
    static final String STREAMUI_STATUS_PROBECMD = "probestatus";
    static final String STREAMUI_STATUS_CMD = "status";
    static final String STREAMUI_STATUS_USER = "user";
    static final String STREAMUI_STATUS_STATE = "userstate";
    static final String STREAMUI_STATUS_DESCRIPTION = "userdescription";
    static final String STREAMUI_STATUS_IS_SHUTDOWN = "isshutdown";

    /**
     * PUSH_ATTR_LOCALPUT is aliased by STRING_ATTR_LOCALPUT, and PUSH_ATTR_URL holds "url" like
     * several other keys.
     */
    static final String PUSH_TYPE = "push";
    static final String PUSH_ATTR_PASSWD = "ppsw";
    static final String PUSH_ATTR_URL = "url";
    static final String PUSH_ATTR_FILEWRITE = "filewrite";
    static final String PUSH_PRIRONO_INGEST_OPTIONS = "ingest";
    static final String PUSH_ATTR_LOCALPUT = "localput";

    // The osa protocol
    static final String WP_TYPE = "osa";

    static final String WP_TYPE_DEPRECATED = "wp";

    /**
     * An alias of SUAVERSION_ATTR, so it holds "suaversion".
     */
    static final String WP_IS_OPEN_SUAVERSION = SUAVERSION_ATTR;
    /**
     * Equal in value to PM_GIVEXML, PM_GETXML_URL and PM_GIVEXML_XML, so the URL and XML keys are
     * the same strings in both groups.
     */
    static final String WP_GIVEXML_CMD = "givexml";
    static final String WP_GIVEXML_URL = "url";
    static final String WP_GIVEXML_XML = "xml";
    static final String WP_SETLOG = "setlog";
    static final String WP_SETLOG_ENABLE = "enable";

    // stat
    static final String STAT_TYPE = "stat";
    static final String STAT_SET = "set";
    static final String STAT_KEY = "key";
    static final String STAT_VALUE = "value";
    static final String STAT_OSADATA = "osadata";

    /**
     * Together with the other *_TYPE constants, these type values are distinct strings.
     */
    static final String UICTL_TYPE = "uictl";
    static final String HUGIN_TYPE = "hugin";
    static final String MEDIAPULL_TYPE = "mediapull";

    /**
     * An alias of PUSH_ATTR_LOCALPUT, while the get counterpart is its own literal.
     */
    static final String STRING_ATTR_LOCALPUT = PUSH_ATTR_LOCALPUT;
    static final String STRING_ATTR_LOCALGET = "localget";
    static final String ATTR_AGE_MEDIA = "agemedia";
    /**
     * Holds "status", one of several constants sharing that value.
     */
    static final String ATTR_STATUS = "status";

    /**
     * The type and the command are both "flvmeta". The data node "data" equals GIVE_SOCKET_DATA,
     * and the status node "status" equals ATTR_STATUS.
     */
    static final String FLVMETA_TYPE="flvmeta";
    static final String FLVMETA_CMD="flvmeta";
    static final String FLVMETA_DATANODE="data";
    static final String FLVMETA_ATTR_NAME="name";
    static final String FLVMETA_ATTR_EVENT_HANDLER = "eventhandler";
    static final String FLVMETA_STATUSNODE="status";
    
    static final String FORWARD_TYPE="forward";
    static final String TEST_TYPE="test";
    static final String FW_TYPE="fw";

    /**
     * "givesocket" and "gotsocket" are separate command names, and the socket id keys differ from
     * the generic ID_KEY.
     */
    static final String GIVE_SOCKET_CMD = "givesocket";
    static final String GIVE_SOCKET_DATA = "data";
    static final String GIVE_SOCKET_ID = "socketid";
    static final String GIVE_SOCKET_PROCESS_ID = "socketprocessid";
    static final String GOT_SOCKET_CMD = "gotsocket";

    /**
     * The three kind values are distinct strings.
     */
    static final String SYSTRAY_HAS_CMD = "has";
    static final String SYSTRAY_HAS_KIND = "kind";
    static final String SYSTRAY_HAS_KIND_PUSHER = "pusher";
    static final String SYSTRAY_HAS_KIND_PULLER = "puller";
    static final String SYSTRAY_HAS_KIND_ENABLED = "enabled";

    static final String SYSTRAY_ICON_CMD = "icon";
    /**
     * The standard and error icon name keys are distinct.
     */
    static final String SYSTRAY_ICON_NAME_STD = "namestd";
    static final String SYSTRAY_ICON_NAME_ERR = "nameerr";

    /**
     * The pmc.* command names and msg.* attribute names are dotted, while the pmid attribute is
     * not.
     */
    static final String PMCOM_ATTR_PMID = "pmid";
    static final String PMCOM_CMD_PM_ADD = "pmc.add";
    static final String PMCOM_CMD_PM_DEL = "pmc.del";
    static final String PMCOM_CMD_PM_MSG = "pmc.msg";
    static final String PMCOM_ATTR_MSG_TYPE = "msg.type";
    static final String PMCOM_ATTR_MSG_ID = "msg.id";
    static final String PMCOM_ATTR_MSG_SRC_PMID = "msg.src";
}
