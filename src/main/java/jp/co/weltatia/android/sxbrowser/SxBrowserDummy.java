package jp.co.weltatia.android.sxbrowser;

/**
 * デフォルトブラウザ設定用のダミーです。<br>
 * 有効・無効は {@link Setting#changeAllowDefault(boolean)} で切り替えます。
 */
public class SxBrowserDummy extends SxBrowser {

}
