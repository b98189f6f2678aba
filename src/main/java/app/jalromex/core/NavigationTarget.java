package app.jalromex.core;

/**
 * Where EntryActivity goes once the entry flow is done. EntryActivity dispatches on the ordinal:
 * MainApplication (0) closes the SDK with an error, ASTCordova (1) opens the web view flow, and
 * VideoCall (2) and C2cAgent (3) start the native flows at the permission screen. Keep this order.
 */
public enum NavigationTarget {
    MainApplication,
    ASTCordova,
    VideoCall,
    C2cAgent
}
