/*
 * Lists native action kinds, each paired with the string identifier kept in actionName, such as
 * androidVideoCall for VIDEO_CALL.
 */
package app.jalromex.core;

public enum NativeActionType {

    VIDEO_CALL("androidVideoCall"),
    POLICY("androidPolicy"),
    LINK_NOTIFICATION("androidLinkNotification"),
    SHARE_FEEDBACK("androidShareFeedback"),
    CHAT("androidChat"),
    CLOSURE("androidClosure"),
    RECEPTION("androidReception"),
    PERMISSION("androidPermission"),
    LOBBY("androidLobby"),
    FILE_UPLOAD("androidFileUpload");

    public final String actionName;

    NativeActionType(String name) {
        this.actionName = name;
    }
}
