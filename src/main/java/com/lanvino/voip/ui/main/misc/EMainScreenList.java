/*
 * Maps each screen key the coordinator navigates by to the screen class it shows, and carries a
 * mutable up-target per key. The class is fixed per constant at construction; the parent starts
 * null and changes only through setParent. An enum constant exists once, so a parent written by
 * one caller is what every later reader of that constant sees. The shown openers of CONVERSATION
 * and CHAT_ROOM_MEMBERS each set it just before navigating.
 */
package com.lanvino.voip.ui.main.misc;

import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.ui.call.CallCoordinatorScreen;
import com.lanvino.voip.ui.login.LoginScreen;
import com.lanvino.voip.ui.main.calllog.callloglist.CallLogListScreen;
import com.lanvino.voip.ui.main.contacts.ContactDisplayScreen;
import com.lanvino.voip.ui.main.contacts.FavoriteTabScreen;
import com.lanvino.voip.ui.main.contacts.tabscreen.BroadworksTabScreen;
import com.lanvino.voip.ui.main.contacts.tabscreen.ContactRootScreen;
import com.lanvino.voip.ui.main.contacts.tabscreen.ContactTabScreen;
import com.lanvino.voip.ui.main.contacts.tabscreen.RosterTabScreen;
import com.lanvino.voip.ui.main.coordinator.MainCoordinatorScreen;
import com.lanvino.voip.ui.main.coordinator.TabletCoordinatorScreen;
import com.lanvino.voip.ui.main.dialer.DialerScreen;
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartScreen;
import com.lanvino.voip.ui.main.dialer.quickstart.StarCodesScreen;
import com.lanvino.voip.ui.main.im.ConvScreen;
import com.lanvino.voip.ui.main.im.ConversationListScreen;
import com.lanvino.voip.ui.main.im.PresenceChangeScreen;
import com.lanvino.voip.ui.main.im.chatroom.ChatRoomMembersScreen;
import com.lanvino.voip.ui.main.im.chatroom.RoomDetailsScreen;
import com.lanvino.voip.ui.main.settings.SettingsScreen;
import com.lanvino.voip.ui.main.settings.about.AboutScreen;
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectScreen;
import com.lanvino.voip.ui.main.settings.bw.BwSettingsScreen;
import com.lanvino.voip.ui.main.settings.colorpicker.ColorPickerScreen;
import com.lanvino.voip.ui.main.settings.developer.DeveloperScreen;
import com.lanvino.voip.ui.main.settings.developer.settings.DeveloperSettingsScreen;
import com.lanvino.voip.ui.main.settings.developer.settings2.SettingsViewerScreen;
import com.lanvino.voip.ui.main.settings.preferences.CallReminderDelayScreen;
import com.lanvino.voip.ui.main.settings.preferences.QuickResponsePreferenceScreen;
import com.lanvino.voip.ui.main.settings.singlecolorpicker.SingleColorPickerScreen;
import com.lanvino.voip.ui.main.webview.WebViewScreen;
import com.lanvino.voip.ui.ptt.PttCallScreen;
import com.lanvino.voip.ui.ptt.PttDebugScreen;
import com.lanvino.voip.ui.shared.pickers.FavoritePickerScreen;

/**
 * The app's screens. Each names the AbstractScreen shown for it; a screen that is not written yet has none, and the
 * coordinator does not go to it. The parent ("up") is set where the code decides it.
 */
public enum EMainScreenList implements IScreenEnum {
    /**
     * Declaration order fixes ordinal() and values(); inserting a constant shifts the ordinals of
     * those after it.
     */
    MAIN_COORDINATOR(MainCoordinatorScreen.class),
    TABLET_COORDINATOR(TabletCoordinatorScreen.class),
    DIALER(DialerScreen.class),
    CALL_COORDINATOR(CallCoordinatorScreen.class),
    WIZARD_COORDINATOR(LoginScreen.class),
    ACCOUNT_SELECT(AccountSelectScreen.class),
    BROADWORKS_TAB_SCREEN(BroadworksTabScreen.class),
    CALL_LOG_TAB_SCREEN(CallLogListScreen.class),
    CALL_REMINDER_DELAY_SCREEN(CallReminderDelayScreen.class),
    /**
     * RoomDetailsScreen sets this parent to its own descriptor before opening.
     */
    CHAT_ROOM_MEMBERS(ChatRoomMembersScreen.class),
    CONTACT_DISPLAY(ContactDisplayScreen.class),
    CONTACT_ROOT(ContactRootScreen.class),
    CONTACT_TAB_SCREEN(ContactTabScreen.class),
    /**
     * ConversationListScreen and ChatRoomMembersScreen both set this parent to CONVERSATION_LIST
     * before going here.
     */
    CONVERSATION(ConvScreen.class),
    CONVERSATION_LIST(ConversationListScreen.class),
    FAVORITE_PICKER(FavoritePickerScreen.class),
    FAVORITE_TAB_SCREEN(FavoriteTabScreen.class),
    /**
     * This constant, the two below it and TEAMS_TAB_SCREEN are built with a null class, which
     * getScreenClass then returns.
     */
    FRIEND_TAB_SCREEN(null),
    GENBAND_DIRECTORY_TAB_SCREEN(null),
    LDAP_TAB_SCREEN(null),
    PRESENCE_CHANGE(PresenceChangeScreen.class),
    PTT_CALL(PttCallScreen.class),
    QUICK_START(QuickStartScreen.class),
    ROOM_DETAILS(RoomDetailsScreen.class),
    ROSTER_TAB_SCREEN(RosterTabScreen.class),
    SETTINGS(SettingsScreen.class),
    SINGLE_COLOR_PICKER(SingleColorPickerScreen.class),
    STAR_CODES(StarCodesScreen.class),
    TEAMS_TAB_SCREEN(null),
    WEBVIEW(WebViewScreen.class),
    // settings screens
    ABOUT(AboutScreen.class),
    BROADWORKS_SETTINGS(BwSettingsScreen.class),
    COLOR_PICKER(ColorPickerScreen.class),
    DEVELOPER(DeveloperScreen.class),
    DEVELOPER_SETTINGS(DeveloperSettingsScreen.class),
    PTT_DEBUG(PttDebugScreen.class),
    QUICK_RESPONSES(QuickResponsePreferenceScreen.class),
    SETTINGS_VIEWER(SettingsViewerScreen.class);

    /**
     * Final and possibly null; set once by the constructor.
     */
    private final Class<?> screenClass;
    /**
     * Neither final nor set by the constructor, so it reads null until some caller sets it.
     */
    private IScreenEnum parent;

    EMainScreenList(Class<?> screenClass) {
        this.screenClass = screenClass;
    }

    @Override
    public Class<?> getScreenClass() {
        return screenClass;
    }

    @Override
    public IScreenEnum getParent() {
        // Null for any constant never given a parent.
        return parent;
    }

    @Override
    public void setParent(IScreenEnum parent) {
        // Overwrites without checks, and the last write wins, so a parent set for one navigation
        // stays for the next unless reset.
        this.parent = parent;
    }
}
