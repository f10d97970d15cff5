package jp.calbelix.Hanako;

/**
 * デバッグモードか否かを提供するクラス。
 *
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
