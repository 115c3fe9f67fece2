package com.cylara.mobiaudit;

/** Build-wide settings: the screen the office chooser and notifications lead to. */
public class AppConfig extends AppContext {
    public static Class<?> MAIN_ACTIVITY = MobiAudit.class;
    public static Class<?> NEXT_ACTIVITY = MobiAudit.class;
}
