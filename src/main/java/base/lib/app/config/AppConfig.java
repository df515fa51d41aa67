package base.lib.app.config;

public class AppConfig {
    // When true, remote config keys get "_debug".
    public static boolean DEBUG = false;
}
