/*
 * Defines fixed string keys as compile-time constants, split into three nested holder classes:
 * Events for event names, UserProperties for property names and Params for parameter names.
 * Nothing here holds state or runs code, and callers read the strings directly. Each field is a
 * static final String initialised with a literal, so Java inlines its value into every class that
 * reads it. A changed value therefore only takes effect in a caller once that caller is
 * recompiled.
 */
package com.lanvino.common.analytics;

/**
 * Declared final so it cannot be subclassed; it only groups the nested classes.
 */
public final class Constants {

    /**
     * Event names. Most values repeat the constant name in lowercase snake case, but several do
     * not, so match stored keys by value rather than by constant name.
     */
    public static final class Events {

        public static final String DIALOG_OPEN = "dialog_open";
        public static final String DIALOG_CLOSED = "dialog_closed";
        public static final String UI_INTERACTION = "ui_interaction";
        public static final String FILE_TRANSFER = "file_transfer";
        /**
         * These are two distinct keys: APP_LOGOUT_USER stores "user_logout" while LOGOUT stores
         * "logout", and one cannot stand in for the other.
         */
        public static final String APP_LOGOUT_USER = "user_logout";
        public static final String LOGOUT = "logout";
        public static final String IM_ACCOUNTS = "im_accounts";
        public static final String SMARTWATCH_COUNT = "smartwatch_count";

        public static final String OUTGOING_CALL = "outgoing_call";
        public static final String COLOR_THEME = "color_theme";

        public static final String PERMISSION_REQUEST = "permission_request";
        public static final String PERMISSION_RESULT = "permission_result";
        public static final String PERMISSION_EXPLANATION_OUTCOME = "permission_explanation_outcome";

        public static final String DIALER_CALL_ATTEMPT = "dialer_call_attempt";
        public static final String DIALER_REDIAL = "dialer_redial";
        public static final String DECLINE_PUBLIC_PUSH_SERVICE = "decline_public_push_service";
        public static final String ACCEPT_PUBLIC_PUSH_SERVICE = "accept_public_push_service";
        public static final String BACKGROUND_FOREGROUND_TRANSITION = "background_foreground_transition";

        /**
         * Here the values differ from the names: CONNECTION_OK is "connection_established" and
         * CONNECTION_LOST is "connection_fail".
         */
        public static final String CONNECTION_OK = "connection_established";
        public static final String CONNECTION_LOST = "connection_fail";
        public static final String CONNECTION_CHANGED = "connection_changed";
        public static final String ACTIVITY_CREATED = "activity_created";

        public static final String MEMORY_LOW = "memory_low";
        public static final String APP_CLOSE = "app_close";
        public static final String APP_EXIT_USER = "user_exit";
        public static final String APP_INVALID_INSTALL = "app_invalid_install";

        /**
         * As with APP_EXIT_USER above, these values put "user_" first: APP_PUSH_CANCEL is
         * "user_push_cancel" and APP_PUSH_OK is "user_push_ok".
         */
        public static final String APP_PUSH_CANCEL = "user_push_cancel";
        public static final String APP_PUSH_OK = "user_push_ok";
        public static final String APP_STANDBY_BUCKET = "app_standby_bucket";
        public static final String KEY_PRESSED = "key_pressed";
        public static final String UP_PRESSED = "up_pressed";
        public static final String BACK_PRESSED = "back_pressed";
        public static final String APPLICATION_ENTRY_POINT = "application_entry_point";

        public static final String HARD_BUTTON = "hard_button";
        public static final String USES_TELECOM_FRAMEWORK = "uses_telecom_framework";
        public static final String USES_TELECOM_NATIVE_DIALER = "uses_telecom_native_dialer";

        public static final String SUBSCRIPTION_STARTED = "subscription_started";
        public static final String SUBSCRIPTION_FLOW = "subscription_flow";

        /**
         * The four lifecycle keys cover late or normal crossed with destroy or stop, and each of
         * those combinations has its own string.
         */
        public static final String LIFECYCLE_LATE_DESTROY = "lifecycle_late_destroy";
        public static final String LIFECYCLE_LATE_STOP = "lifecycle_late_stop";
        public static final String LIFECYCLE_NORMAL_DESTROY = "lifecycle_normal_destroy";
        public static final String LIFECYCLE_NORMAL_STOP = "lifecycle_normal_stop";

        public static final String VIDEO_RESOLUTION = "video_resolution";
        public static final String SMART_DIAL_MATCH_CLICKED = "smart_dial_match_clicked";
        public static final String PREFERENCE_CHANGED = "preference_changed";
        public static final String TURN_LETTERS_TO_NUMBERS = "turn_letters_to_numbers";
        /**
         * The value ends in "_click", which the constant name leaves out.
         */
        public static final String IM_UNREAD_NOTIFICATION = "im_unread_notification_click";
        public static final String WHATS_NEW_SKIP_ONE = "whats_new_skip_one";

        public static final String WHATS_NEW_SKIP_ALL = "whats_new_skip_all";
        public static final String FINGERPRINT_CAPABILITY = "fingerprint_capability";
        public static final String FINGERPRINT_AUTHENTICATION = "fingerprint_authentication";
        public static final String CALL_NETWORK_HANDOVER = "call_network_handover";
        public static final String PRESENCE_STATUS_CHANGED = "presence_status_changed";
        public static final String EMERGENCY_CALL = "emergency_call";
        public static final String PROCESS_EXIT_REASON = "process_exit_reason";
        /**
         * The "TOGGLE_" prefix of these two names is not part of their values, which start at
         * "use_push_notification".
         */
        public static final String TOGGLE_USE_PUSH_NOTIFICATION_ON = "use_push_notification_on";
        public static final String TOGGLE_USE_PUSH_NOTIFICATION_OFF = "use_push_notification_off";


    }

    /**
     * Property names. The values are snake case except for the two subscription status keys below.
     */
    public static final class UserProperties {

        public static final String HAS_IM_ACCOUNT = "has_im_account";
        public static final String LOCATION = "location";
        /**
         * These two values contain spaces and capital letters, "Subscription Status 1" and
         * "Subscription Status 2", unlike every other key in this class, so any comparison must
         * use that exact text.
         */
        public static final String SUBSCRIPTION_STATUS_1 = "Subscription Status 1";
        public static final String SUBSCRIPTION_STATUS_2 = "Subscription Status 2";
        public static final String TELECOM_NATIVE_DIALER = "telecom_native_dialer";
        public static final String TELECOM_INTEGRATION = "telecom_integration";
    }

    /**
     * Parameter names, all lowercase snake case. Some share a prefix, such as IM_ACCOUNTS_ and
     * HANDOVER_, while others, such as MODE, STATE and KIND, carry none.
     */
    public static final class Params {
        public static final String SCREEN_NAME = "screen_name";
        /**
         * The IM_ACCOUNTS_ and IM_ACCOUNTS_HAS_ keys come in pairs: XMPP, SIP and SMS_API each
         * have one of each.
         */
        public static final String IM_ACCOUNTS_XMPP = "im_accounts_xmpp";
        public static final String IM_ACCOUNTS_SIP = "im_accounts_sip";
        public static final String IM_ACCOUNTS_SMS_API = "im_accounts_sms_api";
        public static final String IM_ACCOUNTS_HAS_XMPP = "im_accounts_has_xmpp";
        public static final String IM_ACCOUNTS_HAS_SIP = "im_accounts_has_sip";
        public static final String IM_ACCOUNTS_HAS_SMS_API = "im_accounts_has_sms_api";
        public static final String PERMISSION_NAME = "permission_name";
        public static final String ACTION_OUTCOME = "action_outcome";
        public static final String DIALOG_NAME = "dialog_name";
        public static final String HANDOVER_CALL_TYPE = "handover_call_type";
        public static final String HANDOVER_DURATION = "handover_duration";
        public static final String HANDOVER_SUCCESS = "handover_success";
        public static final String HANDOVER_FAILURE_LOG = "handover_failure_log";
        public static final String HANDOVER_RESPONSE_RECEIVED = "handover_response_received";
        public static final String CONNECTION_TYPE = "connection_type";
        public static final String COLLABORATION = "collaboration";
        public static final String SECONDS_SPENT_IN_FOREGROUND = "seconds_spent_in_foreground";
        public static final String SECONDS_SPENT_IN_BACKGROUND = "seconds_spent_in_background";
        public static final String IN_VIDEO_SIZE = "in_video_size";
        public static final String OUT_VIDEO_SIZE = "out_video_size";
        public static final String NETWORK_QUALITY = "network_quality";
        public static final String PRESENCE_NOTE = "presence_note";
        public static final String MODE = "mode";
        public static final String MODE_TURN_LETTERS_TO_NUMBERS = "mode_turn_letters_to_numbers";
        public static final String DEVICE_TYPE = "device_type";
        public static final String KEYCODE = "keycode";
        public static final String DATE_TIME = "date_time";
        public static final String STATE = "state";
        public static final String PRESENCE_STATUS = "presence_status";
        public static final String ERROR = "error";
        /**
         * The value is "current_page", not "whats_new_page", so the constant name does not appear
         * in the stored key.
         */
        public static final String WHATS_NEW_PAGE = "current_page";
        public static final String WIDGET_STATE = "widget_state";
        public static final String VIDEO_CODEC_NAME = "video_codec_name";
        public static final String NUMBER_TO_SENT_NATIVE = "number_to_sent_native";
        public static final String CALL_SOURCE = "call_source";
        public static final String NUMBER_DIALED = "number_dialed";
        public static final String CALL_KIND = "call_kind";
        public static final String DURATION = "duration";
        public static final String KIND = "kind";
        public static final String SUB_KIND = "sub_kind";

    }
}
