/*
 * Gathers named int constants for Win32 system error codes, so emulation code can compare and
 * report numeric results by name instead of by bare number. Each entry is a compile-time constant,
 * so Java copies the value into every class that uses it. A change here only takes effect once
 * those classes are recompiled. The class holds no state and has no methods.
 */
package com.norberen.cobol.lang.win32;

/**
 * A set of Win32 error codes returned by Win32 API.
 */
public class Win32ErrorCodes {
	
	/**
	 * Entries are sorted alphabetically by name, not by value, so codes that are close in number
	 * sit far apart. Search by name before adding one, and keep each name and number matching the
	 * Win32 definition, because the number is what gets compared.
	 */
	public static final int ERROR_ACCESS_DENIED = 5;
	public static final int ERROR_ADAP_HDW_ERR = 57;
	public static final int ERROR_ALREADY_ASSIGNED = 85;
	public static final int ERROR_ALREADY_EXISTS = 183;
	public static final int ERROR_ARENA_TRASHED = 7;
	public static final int ERROR_ATOMIC_LOCKS_NOT_SUPPORTED = 174;
	/**
	 * The lower-case k is part of the identifier, as in ERROR_ITERATED_DATA_EXCEEDS_64k, and
	 * references must spell it exactly.
	 */
	public static final int ERROR_AUTODATASEG_EXCEEDS_64k = 199;
	public static final int ERROR_BAD_ARGUMENTS = 160;
	public static final int ERROR_BAD_COMMAND = 22;
	public static final int ERROR_BAD_DEV_TYPE = 66;
	public static final int ERROR_BAD_DRIVER_LEVEL = 119;
	public static final int ERROR_BAD_ENVIRONMENT = 10;
	public static final int ERROR_BAD_EXE_FORMAT = 193;
	public static final int ERROR_BAD_FILE_TYPE = 222;
	public static final int ERROR_BAD_FORMAT = 11;
	public static final int ERROR_BAD_LENGTH = 24;
	public static final int ERROR_BAD_NET_NAME = 67;
	public static final int ERROR_BAD_NET_RESP = 58;
	public static final int ERROR_BAD_NETPATH = 53;
	public static final int ERROR_BAD_PATHNAME = 161;
	public static final int ERROR_BAD_PIPE = 230;
	public static final int ERROR_BAD_REM_ADAP = 60;
	public static final int ERROR_BAD_THREADID_ADDR = 159;
	public static final int ERROR_BAD_UNIT = 20;
	public static final int ERROR_BROKEN_PIPE = 109;
	public static final int ERROR_BUFFER_OVERFLOW = 111;
	public static final int ERROR_BUSY = 170;
	public static final int ERROR_BUSY_DRIVE = 142;
	public static final int ERROR_CALL_NOT_IMPLEMENTED = 120;
	public static final int ERROR_CANCEL_VIOLATION = 173;
	public static final int ERROR_CANNOT_COPY = 266;
	public static final int ERROR_CANNOT_MAKE = 82;
	public static final int ERROR_CHECKOUT_REQUIRED = 221;
	public static final int ERROR_CHILD_NOT_COMPLETE = 129;
	public static final int ERROR_CRC = 23;
	public static final int ERROR_CURRENT_DIRECTORY = 16;
	public static final int ERROR_DELETE_PENDING = 303;
	public static final int ERROR_DEV_NOT_EXIST = 55;
	public static final int ERROR_DIR_NOT_EMPTY = 145;
	public static final int ERROR_DIR_NOT_ROOT = 144;
	public static final int ERROR_DIRECT_ACCESS_HANDLE = 130;
	public static final int ERROR_DIRECTORY = 267;
	public static final int ERROR_DISCARDED = 157;
	public static final int ERROR_DISK_CHANGE = 107;
	public static final int ERROR_DISK_FULL = 112;
	public static final int ERROR_DISK_TOO_FRAGMENTED = 302;
	public static final int ERROR_DRIVE_LOCKED = 108;
	public static final int ERROR_DUP_NAME = 52;
	public static final int ERROR_DYNLINK_FROM_INVALID_RING = 196;
	public static final int ERROR_EA_FILE_CORRUPT = 276;
	public static final int ERROR_EA_LIST_INCONSISTENT = 255;
	public static final int ERROR_EA_TABLE_FULL = 277;
	public static final int ERROR_EAS_DIDNT_FIT = 275;
	public static final int ERROR_EAS_NOT_SUPPORTED = 282;
	public static final int ERROR_ENVVAR_NOT_FOUND = 203;
	public static final int ERROR_EXCL_SEM_ALREADY_OWNED = 101;
	public static final int ERROR_EXE_CANNOT_MODIFY_SIGNED_BINARY = 217;
	public static final int ERROR_EXE_CANNOT_MODIFY_STRONG_SIGNED_BINARY = 218;
	public static final int ERROR_EXE_MACHINE_TYPE_MISMATCH = 216;
	public static final int ERROR_EXE_MARKED_INVALID = 192;
	public static final int ERROR_FAIL_I24 = 83;
	/**
	 * Because of the name ordering, the run 350 to 353 appears out of order: 350 here, then 352
	 * and 351 below, and 353 under ERROR_MAX_SESSIONS_REACHED.
	 */
	public static final int ERROR_FAIL_NOACTION_REBOOT = 350;
	public static final int ERROR_FAIL_RESTART = 352;
	public static final int ERROR_FAIL_SHUTDOWN = 351;
	public static final int ERROR_FILE_CHECKED_OUT = 220;
	/**
	 * ERROR_FILE_EXISTS (80) and ERROR_ALREADY_EXISTS (183) are separate values, so a check
	 * against one never matches the other.
	 */
	public static final int ERROR_FILE_EXISTS = 80;
	public static final int ERROR_FILE_NOT_FOUND = 2;
	public static final int ERROR_FILE_TOO_LARGE = 223;
	public static final int ERROR_FILENAME_EXCED_RANGE = 206;
	public static final int ERROR_FORMS_AUTH_REQUIRED = 224;
	public static final int ERROR_GEN_FAILURE = 31;
	/**
	 * ERROR_HANDLE_DISK_FULL (39) is distinct from ERROR_DISK_FULL (112); code that tests for a
	 * full disk has to name the one it expects.
	 */
	public static final int ERROR_HANDLE_DISK_FULL = 39;
	public static final int ERROR_HANDLE_EOF = 38;
	public static final int ERROR_IMAGE_SUBSYSTEM_NOT_PRESENT = 308;
	public static final int ERROR_INCOMPATIBLE_WITH_GLOBAL_SHORT_NAME_REGISTRY_SETTING = 304;
	public static final int ERROR_INFLOOP_IN_RELOC_CHAIN = 202;
	public static final int ERROR_INSUFFICIENT_BUFFER = 122;
	public static final int ERROR_INVALID_ACCESS = 12;
	/**
	 * ERROR_INVALID_ADDRESS, at 487, is the largest value in the list. Values run from 0 upward
	 * with gaps, so not every number in between has a name here.
	 */
	public static final int ERROR_INVALID_ADDRESS = 487;
	public static final int ERROR_INVALID_AT_INTERRUPT_TIME = 104;
	public static final int ERROR_INVALID_BLOCK = 9;
	public static final int ERROR_INVALID_CATEGORY = 117;
	public static final int ERROR_INVALID_DATA = 13;
	public static final int ERROR_INVALID_DRIVE = 15;
	public static final int ERROR_INVALID_EA_HANDLE = 278;
	public static final int ERROR_INVALID_EA_NAME = 254;
	public static final int ERROR_INVALID_EVENT_COUNT = 151;
	public static final int ERROR_INVALID_EXE_SIGNATURE = 191;
	public static final int ERROR_INVALID_FLAG_NUMBER = 186;
	public static final int ERROR_INVALID_FUNCTION = 1;
	public static final int ERROR_INVALID_HANDLE = 6;
	public static final int ERROR_INVALID_LEVEL = 124;
	public static final int ERROR_INVALID_LIST_FORMAT = 153;
	public static final int ERROR_INVALID_LOCK_RANGE = 307;
	public static final int ERROR_INVALID_MINALLOCSIZE = 195;
	public static final int ERROR_INVALID_MODULETYPE = 190;
	public static final int ERROR_INVALID_NAME = 123;
	public static final int ERROR_INVALID_OPLOCK_PROTOCOL = 301;
	public static final int ERROR_INVALID_ORDINAL = 182;
	public static final int ERROR_INVALID_PARAMETER = 87;
	public static final int ERROR_INVALID_PASSWORD = 86;
	public static final int ERROR_INVALID_SEGDPL = 198;
	public static final int ERROR_INVALID_SEGMENT_NUMBER = 180;
	public static final int ERROR_INVALID_SIGNAL_NUMBER = 209;
	public static final int ERROR_INVALID_STACKSEG = 189;
	public static final int ERROR_INVALID_STARTING_CODESEG = 188;
	public static final int ERROR_INVALID_TARGET_HANDLE = 114;
	public static final int ERROR_INVALID_VERIFY_SWITCH = 118;
	public static final int ERROR_IOPL_NOT_ENABLED = 197;
	public static final int ERROR_IS_JOIN_PATH = 147;
	public static final int ERROR_IS_JOIN_TARGET = 133;
	public static final int ERROR_IS_JOINED = 134;
	public static final int ERROR_IS_SUBST_PATH = 146;
	public static final int ERROR_IS_SUBST_TARGET = 149;
	public static final int ERROR_IS_SUBSTED = 135;
	public static final int ERROR_ITERATED_DATA_EXCEEDS_64k = 194;
	public static final int ERROR_JOIN_TO_JOIN = 138;
	public static final int ERROR_JOIN_TO_SUBST = 140;
	public static final int ERROR_LABEL_TOO_LONG = 154;
	public static final int ERROR_LOCK_FAILED = 167;
	public static final int ERROR_LOCK_VIOLATION = 33;
	public static final int ERROR_LOCKED = 212;
	public static final int ERROR_MAX_SESSIONS_REACHED = 353;
	public static final int ERROR_MAX_THRDS_REACHED = 164;
	public static final int ERROR_META_EXPANSION_TOO_LONG = 208;
	public static final int ERROR_MOD_NOT_FOUND = 126;
	public static final int ERROR_MORE_DATA = 234;
	public static final int ERROR_MR_MID_NOT_FOUND = 317;
	public static final int ERROR_NEGATIVE_SEEK = 131;
	public static final int ERROR_NESTING_NOT_ALLOWED = 215;
	public static final int ERROR_NET_WRITE_FAULT = 88;
	public static final int ERROR_NETNAME_DELETED = 64;
	/**
	 * ERROR_NETWORK_ACCESS_DENIED (65) and ERROR_ACCESS_DENIED (5) are different codes and are not
	 * interchangeable.
	 */
	public static final int ERROR_NETWORK_ACCESS_DENIED = 65;
	public static final int ERROR_NETWORK_BUSY = 54;
	public static final int ERROR_NO_DATA = 232;
	public static final int ERROR_NO_MORE_FILES = 18;
	/**
	 * ERROR_NO_MORE_ITEMS (259) and ERROR_NO_MORE_FILES (18) are distinct constants, so
	 * end-of-enumeration checks must use the matching one.
	 */
	public static final int ERROR_NO_MORE_ITEMS = 259;
	public static final int ERROR_NO_MORE_SEARCH_HANDLES = 113;
	public static final int ERROR_NO_PROC_SLOTS = 89;
	public static final int ERROR_NO_SIGNAL_SENT = 205;
	public static final int ERROR_NO_SPOOL_SPACE = 62;
	public static final int ERROR_NO_VOLUME_LABEL = 125;
	public static final int ERROR_NOT_DOS_DISK = 26;
	public static final int ERROR_NOT_ENOUGH_MEMORY = 8;
	public static final int ERROR_NOT_JOINED = 136;
	public static final int ERROR_NOT_LOCKED = 158;
	public static final int ERROR_NOT_OWNER = 288;
	public static final int ERROR_NOT_READY = 21;
	public static final int ERROR_NOT_SAME_DEVICE = 17;
	public static final int ERROR_NOT_SUBSTED = 137;
	public static final int ERROR_NOT_SUPPORTED = 50;
	public static final int ERROR_NOTIFICATION_GUID_ALREADY_DEFINED = 309;
	public static final int ERROR_OPEN_FAILED = 110;
	public static final int ERROR_OPLOCK_NOT_GRANTED = 300;
	public static final int ERROR_OUT_OF_PAPER = 28;
	public static final int ERROR_OUT_OF_STRUCTURES = 84;
	/**
	 * ERROR_OUTOFMEMORY (14) and ERROR_NOT_ENOUGH_MEMORY (8) are two separate values, so a
	 * comparison against one does not catch the other.
	 */
	public static final int ERROR_OUTOFMEMORY = 14;
	public static final int ERROR_PARTIAL_COPY = 299;
	public static final int ERROR_PATH_BUSY = 148;
	public static final int ERROR_PATH_NOT_FOUND = 3;
	/**
	 * Values 229 to 233 form a contiguous run spread across the list as ERROR_PIPE_LOCAL,
	 * ERROR_BAD_PIPE, ERROR_PIPE_BUSY, ERROR_NO_DATA and ERROR_PIPE_NOT_CONNECTED.
	 */
	public static final int ERROR_PIPE_BUSY = 231;
	public static final int ERROR_PIPE_LOCAL = 229;
	public static final int ERROR_PIPE_NOT_CONNECTED = 233;
	public static final int ERROR_PRINT_CANCELLED = 63;
	public static final int ERROR_PRINTQ_FULL = 61;
	public static final int ERROR_PROC_NOT_FOUND = 127;
	/**
	 * Together with the two thread-mode entries below, these make the contiguous run 400 to 403.
	 */
	public static final int ERROR_PROCESS_MODE_ALREADY_BACKGROUND = 402;
	public static final int ERROR_PROCESS_MODE_NOT_BACKGROUND = 403;
	public static final int ERROR_READ_FAULT = 30;
	public static final int ERROR_REDIR_PAUSED = 72;
	public static final int ERROR_RELOC_CHAIN_XEEDS_SEGLIM = 201;
	public static final int ERROR_REM_NOT_LIST = 51;
	public static final int ERROR_REQ_NOT_ACCEP = 71;
	public static final int ERROR_RING2_STACK_IN_USE = 207;
	public static final int ERROR_RING2SEG_MUST_BE_MOVABLE = 200;
	public static final int ERROR_SAME_DRIVE = 143;
	public static final int ERROR_SCOPE_NOT_FOUND = 318;
	public static final int ERROR_SECTOR_NOT_FOUND = 27;
	public static final int ERROR_SECURITY_STREAM_IS_INCONSISTENT = 306;
	public static final int ERROR_SEEK = 25;
	public static final int ERROR_SEEK_ON_DEVICE = 132;
	public static final int ERROR_SEM_IS_SET = 102;
	public static final int ERROR_SEM_NOT_FOUND = 187;
	public static final int ERROR_SEM_OWNER_DIED = 105;
	public static final int ERROR_SEM_TIMEOUT = 121;
	public static final int ERROR_SEM_USER_LIMIT = 106;
	public static final int ERROR_SHARING_BUFFER_EXCEEDED = 36;
	public static final int ERROR_SHARING_PAUSED = 70;
	public static final int ERROR_SHARING_VIOLATION = 32;
	public static final int ERROR_SHORT_NAMES_NOT_ENABLED_ON_VOLUME = 305;
	public static final int ERROR_SIGNAL_PENDING = 162;
	public static final int ERROR_SIGNAL_REFUSED = 156;
	public static final int ERROR_SUBST_TO_JOIN = 141;
	public static final int ERROR_SUBST_TO_SUBST = 139;
	/**
	 * ERROR_SUCCESS is 0, the only value here whose name reports no error. Win32Exception's error
	 * code is also 0 when none is passed, which is the same number.
	 */
	public static final int ERROR_SUCCESS = 0;
	public static final int ERROR_SYSTEM_TRACE = 150;
	public static final int ERROR_THREAD_1_INACTIVE = 210; 
	public static final int ERROR_THREAD_MODE_ALREADY_BACKGROUND = 400;
	public static final int ERROR_THREAD_MODE_NOT_BACKGROUND = 401;
	public static final int ERROR_TOO_MANY_CMDS = 56;
	public static final int ERROR_TOO_MANY_MODULES = 214;
	public static final int ERROR_TOO_MANY_MUXWAITERS = 152;
	public static final int ERROR_TOO_MANY_NAMES = 68;
	public static final int ERROR_TOO_MANY_OPEN_FILES = 4;
	public static final int ERROR_TOO_MANY_POSTS = 298;
	public static final int ERROR_TOO_MANY_SEM_REQUESTS = 103;
	public static final int ERROR_TOO_MANY_SEMAPHORES = 100;
	public static final int ERROR_TOO_MANY_SESS = 69;
	public static final int ERROR_TOO_MANY_TCBS = 155;
	public static final int ERROR_UNEXP_NET_ERR = 59;
	public static final int ERROR_VC_DISCONNECTED = 240;
	public static final int ERROR_VIRUS_DELETED = 226;
	public static final int ERROR_VIRUS_INFECTED = 225;
	public static final int ERROR_WAIT_NO_CHILDREN = 128;
	public static final int ERROR_WRITE_FAULT = 29;
	public static final int ERROR_WRITE_PROTECT = 19;
	/**
	 * This is the last alphabetical ERROR_ entry; WAIT_TIMEOUT follows on its own because it has
	 * no ERROR_ prefix.
	 */
	public static final int ERROR_WRONG_DISK = 34;
	
    /**
     * Returned when a wait times out.
     */
	public static final int WAIT_TIMEOUT = 258;

}
