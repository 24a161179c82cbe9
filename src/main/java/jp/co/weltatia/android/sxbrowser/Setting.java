/*
 * Shows the preference screen built from the settings XML and offers static readers that turn
 * values in the default SharedPreferences into runtime settings such as the home URLs, screen
 * orientation, user agent, text size and several flags. onCreate applies the stored orientation
 * before it inflates the screen. initialize then wires summaries and change listeners so the
 * screen reflects stored values and edits. The static getters and writers use the same keys as the
 * screen, so keys declared here must match the XML. Two flags are one-shot: reading one as true
 * resets it to false.
 */
package jp.co.weltatia.android.sxbrowser;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltatia.android.sxbrowser.utils.PreferenceUtils;

/**
 * Androidの標準設定を利用したさまざまな設定
 */
public class Setting extends PreferenceActivity {

    /**
     * 現在のページのURLを渡すインテントのキー<br>
     * ホームページに空文字が入力された場合、このURLが設定されます。
     */
    public static final String INTENT_CURRENT_URL = "currentUrl";

    /**
     * Fixed agent strings for the non-custom browser types; getUserAgent picks one by the stored
     * type string and getUserAgentTmp by a number from 1 to 6.
     */
    private static final String USER_AGENT_IPHONE = "Mozilla/5.0 (iPhone; U; CPU iPhone OS 2_0 like Mac OS X; ja-jp) AppleWebKit/525.18.1 (KHTML, like Gecko) Version/3.1.1 Mobile/5A347 Safari/525.20"; //$NON-NLS-1$
    private static final String USER_AGENT_PC = "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1)"; //$NON-NLS-1$
    private static final String USER_AGENT_DOCOMO = "DoCoMo/2.0 F904i(c100;TB;W24H17;ser123456789012345;icc12345678901234567890)"; //$NON-NLS-1$
    private static final String USER_AGENT_AU = "KDDI-SA31 UP.Browser/6.2.0.7.3.129 (GUI) MMP/2.0"; //$NON-NLS-1$
    private static final String USER_AGENT_SOFTBANK = "SoftBank/1.0/910T/TJ001/SN123456789012345 Browser/NetFront/3.3 Profile/MIDP-2.0 Configuration/CLDC-1.1"; //$NON-NLS-1$

    /**
     * Values stored by the orientation list, kept as strings and parsed by getOrientation; any
     * value other than 2 or 3 falls back to unspecified.
     */
    private static final int ORIENTATION_UNSPECIFIED = 1;
    private static final int ORIENTATION_PORTRAIT = 2;
    private static final int ORIENTATION_LANDSCAPE = 3;

    /**
     * Keys shared by the settings XML and the static accessors; initialize casts whatever
     * findPreference returns for them, so each must exist in the XML with the matching preference
     * type.
     */
    private static final String KEY_HOME_URL = "homeUrl"; //$NON-NLS-1$
    private static final String KEY_USER_AGENT = "userAgent"; //$NON-NLS-1$
    private static final String KEY_BROWSER_TYPE = "browserType"; //$NON-NLS-1$
    private static final String KEY_SCREEN_ORIENTATION_LOCK = "screenOrientationLock"; //$NON-NLS-1$
    private static final String KEY_CACHE_CLEAR = "cacheClear"; //$NON-NLS-1$
    /** ブラウザ種別で「Original」選択時の値 */
    private static final String VAL_BROWSER_TYPE_ORIGINAL = "Original"; //$NON-NLS-1$
    /**
     * Fallback that getHomeUrl returns only when the main home key has never been stored.
     */
    private static final String DEFAULT_URL = "http://www.google.com/"; //$NON-NLS-1$

    /** ホームURL(複数)登録されているホームURLのキー */
    private static final String[] KEY_HOME_URL_SUB = new String[] {"homeUrlSub1", "homeUrlSub2", "homeUrlSub3", "homeUrlSub4", "homeUrlSub5"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    /** 文字の大きさのキー */
    private static final String KEY_FONT_SIZE = "fontSize"; //$NON-NLS-1$

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // トップページのオリエンテーションを適用
        setRequestedOrientation(getOrientation(this));

        // The preferences must be inflated before initialize, because initialize looks up every
        // preference by key and calls methods on it right away.
        addPreferencesFromResource(R.xml.settings);

        initialize();
    }

    /**
     * 初期化を実施します。
     */
    private void initialize() {

        // 初期表示にホームページを設定
        initHomepagePref(KEY_HOME_URL);

        // サブのホームページを設定
        for (String key : KEY_HOME_URL_SUB) {
            // The main entry and the five sub entries all get the same summary and blank-input
            // handling.
            initHomepagePref(key);
        }

        // アプリを開いた時の回転ロック
        PreferenceUtils.initListPref(this, KEY_SCREEN_ORIENTATION_LOCK);

        // Both are looked up once and captured by the listener, so choosing a browser type can
        // enable or disable the custom agent field at once.
        final EditTextPreference userAgentPref = (EditTextPreference) getPreferenceScreen().findPreference(KEY_USER_AGENT);
        final ListPreference listPref = (ListPreference) getPreferenceScreen().findPreference(KEY_BROWSER_TYPE);
        // ブラウザ種別の設定
        listPref.setSummary(listPref.getEntry());
        // The summary is built from newValue because the stored value changes only after this
        // returns true; the custom agent field stays editable only while the Original type is
        // chosen.
        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                resetSummary(((ListPreference) preference), newValue);
                userAgentPref.setEnabled(VAL_BROWSER_TYPE_ORIGINAL.equals(newValue));
                return true;
            }
        });
        // 選択されたものがオリジナルのみユーザーエージェントを有効にします。
        if (!VAL_BROWSER_TYPE_ORIGINAL.equals(listPref.getValue())) {
            userAgentPref.setEnabled(false);
        }

        // Toggling this check box switches the dummy browser component at once through
        // changeAllowDefault; returning true lets the check box store its own boolean as usual.
        final CheckBoxPreference checkbox = (CheckBoxPreference) getPreferenceScreen().findPreference("allowDefault");
        checkbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                changeAllowDefault((Boolean) newValue);
                return true;
            }
        });

        // Font size and the two title-bar tap actions are plain list preferences set up by the
        // shared helper.
        PreferenceUtils.initListPref(this, KEY_FONT_SIZE);

        PreferenceUtils.initListPref(this, "title_tap");
        PreferenceUtils.initListPref(this, "title_tap_long");
    }

    /**
     * Maps the chosen value to its display text: the value's index in the values array selects the
     * entry at the same index, e.g. a value at index 2 shows entries[2].
     */
    private void resetSummary(ListPreference listPref, Object newValue) {
        CharSequence summary = listPref.getEntries()[listPref.findIndexOfValue((String) newValue)];
        listPref.setSummary(summary);
    }

    /**
     * トップページのＵＲＬを返します。
     * @param context {@link Context}
     * @return トップページのＵＲＬ
     * @see #getHomeUrlSub(Context)
     */
    public static String getHomeUrl(final Context context) {
        // The default is used only when the key is absent; any stored string, including one
        // written through registHome, is returned as it is.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(KEY_HOME_URL, DEFAULT_URL);
    }

    /**
     * Collects only the sub URLs that have been stored, in key order, so the list holds 0 to 5
     * items and an index need not match a key number; e.g. with only homeUrlSub2 and homeUrlSub4
     * stored, index 0 holds sub 2.
     */
    public static List<String> getHomeUrlSub(final Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final List<String> urlList = new ArrayList<String>();
        for (String key : KEY_HOME_URL_SUB) {
            final String url = pref.getString(key, null);
            if (url != null) {
                urlList.add(url);
            }
        }
        return urlList;
    }

    /**
     * 起動時のオリエンテーションを返します。
     * @param context {@link Context}
     * @return {@link ActivityInfo#SCREEN_ORIENTATION_LANDSCAPE SCREEN_ORIENTATION_LANDSCAPE}
     * {@link ActivityInfo#SCREEN_ORIENTATION_PORTRAIT SCREEN_ORIENTATION_PORTRAIT}
     * {@link ActivityInfo#SCREEN_ORIENTATION_UNSPECIFIED SCREEN_ORIENTATION_UNSPECIFIED}
     */
    public static int getOrientation(final Context context) {
        // The list preference stores its choice as a string, so it is parsed here; with nothing
        // stored, the default "1" yields unspecified, while a stored "3" yields landscape.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final int selected = Integer.parseInt(pref.getString(
                KEY_SCREEN_ORIENTATION_LOCK, String.valueOf(ORIENTATION_UNSPECIFIED)));
        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        switch (selected) {
        case ORIENTATION_LANDSCAPE: orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; break;
        case ORIENTATION_PORTRAIT: orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; break;
        default: orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        return orientation;
    }

    /**
     * ユーザーエージェントを返します。
     * @param context {@link Context}
     * @return ユーザーエージェント
     */
    public static String getUserAgent(final Context context) {
        // Maps the stored type string to an agent; an empty or unknown type leaves null, which
        // SxWebView treats as keeping the WebView's original agent. The Original type returns the
        // custom text even when it is empty, since only null triggers that fallback.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final String type = pref.getString(KEY_BROWSER_TYPE, ""); //$NON-NLS-1$
        String userAgent = null;
        if ("iPhone".equals(type)) { //$NON-NLS-1$
            userAgent = USER_AGENT_IPHONE;
        } else if ("PC".equals(type)) { //$NON-NLS-1$
            userAgent = USER_AGENT_PC;
        } else if (VAL_BROWSER_TYPE_ORIGINAL.equals(type)) {
            userAgent = pref.getString(KEY_USER_AGENT, ""); //$NON-NLS-1$
        } else if ("Docomo".equals(type)) { //$NON-NLS-1$
            userAgent = USER_AGENT_DOCOMO;
        } else if ("au".equals(type)) { //$NON-NLS-1$
            userAgent = USER_AGENT_AU;
        } else if ("Softbank".equals(type)) { //$NON-NLS-1$
            userAgent = USER_AGENT_SOFTBANK;
        }
        return userAgent;
    }

    /**
     * 指定されたテンポラリユーザーエージェントを返します。<br>
     * ユーザーエージェントのテンポラリ変更に利用できます。
     * @param context {@link Context}
     * @param selected ユーザーエージェントの選択番号
     * @return ユーザーエージェント
     */
    public static String getUserAgentTmp(final Context context, final int selected) {
        // Offers the same choices as getUserAgent but by number: 1 to 6 follow the order of the
        // constants, 3 reads the custom agent, and any other number returns null.
        String userAgent = null;
        switch (selected) {
        case 1: userAgent = USER_AGENT_IPHONE; break;
        case 2: userAgent = USER_AGENT_PC; break;
        case 3: {
            // オリジナル
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            userAgent = pref.getString(KEY_USER_AGENT, ""); //$NON-NLS-1$
            break;
            }
        case 4: userAgent = USER_AGENT_DOCOMO; break;
        case 5: userAgent = USER_AGENT_AU; break;
        case 6: userAgent = USER_AGENT_SOFTBANK; break;
        default: userAgent = null;
        }
        return userAgent;
    }

    /**
     * キャッシュを削除するかを返します。
     * @param context {@link Context}
     * @return true 削除する
     */
    public static boolean isCacheClear(final Context context) {
        // Defaults to true, so the cache is cleared unless the user turns the option off.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(KEY_CACHE_CLEAR, true);
    }

    /**
     * 戻るキーを履歴の「戻る」機能として利用するかを返します。
     * @param context {@link Context}
     * @return true:「戻る」として利用する。
     */
    public static boolean isBackKeyGoBack(final Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("backKeyGoBack", false); //$NON-NLS-1$
    }

    /**
     * フルスクリーンで実行するかを返します。
     * @param context {@link Context}
     * @return true:フルスクリーン
     */
    public static boolean isFullScreen(final Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("fullScreen", false); //$NON-NLS-1$
    }

    public static boolean isUrlShowFull(final Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("bookmarkUrlFull", false); //$NON-NLS-1$
    }

    /**
     * Defaults to true, unlike the other flags here, so shortcuts work until they are disabled.
     */
    public static boolean isEnableKeyShortcut(final Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("enableKeyShortcut", true); //$NON-NLS-1$
    }

    /**
     * デフォルトブラウザ用のダミーコンポーネントを有効・無効にします。
     * @param allowDefault true:有効にする
     */
    public void changeAllowDefault(final boolean allowDefault) {
        // Switches the dummy subclass of the browser activity on or off; DONT_KILL_APP keeps the
        // process, and so this settings screen, running after the change.
        final PackageManager pm = super.getPackageManager();
        if (allowDefault) {
            pm.setComponentEnabledSetting(new ComponentName(this, SxBrowserDummy.class)
            , PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } else {
            pm.setComponentEnabledSetting(new ComponentName(this, SxBrowserDummy.class)
            , PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Shows the stored URL as the summary and replaces blank input with the current page's URL.
     */
    private void initHomepagePref(final String key) {
        final EditTextPreference pref = (EditTextPreference) getPreferenceScreen().findPreference(key);
        pref.setSummary(pref.getText());
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String val = (String) newValue;
                boolean result = false;
                // A blank entry is refused by returning false, so the typed text is not saved;
                // instead the URL from the INTENT_CURRENT_URL extra is written through setText and
                // shown as the summary. For example, input of "  " trims to length 0, so the
                // current page URL takes its place.
                if (val.trim().length() == 0) {
                    val = Setting.this.getIntent().getStringExtra(INTENT_CURRENT_URL);
                    pref.setText(val);
                    preference.setSummary(val);
                } else {
                    preference.setSummary(val);
                    result = true;
                }
                return result;
            }
        });
    }

    /**
     * ホームページを登録します。
     * @param context {@link Context}
     * @param homepageType {@link #getHomepageList(Context)}の配列番号
     * @param url 登録するＵＲＬ
     */
    public static void registHome(final Context context, final int homepageType, final String url) {
        // homepageType 0 writes the main key and 1 to 5 write homeUrlSub1 to homeUrlSub5, matching
        // the row order of getHomepageList; e.g. 2 stores under homeUrlSub2.
        String key = KEY_HOME_URL;
        if (0 < homepageType) {
            key = KEY_HOME_URL_SUB[homepageType - 1];
        }
        update(context, key, url);
    }

    /**
     * commit writes synchronously, so a read made right after registHome sees the new value.
     */
    private static void update(final Context context, final String key, final String value) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = pref.edit();
        // キーを更新
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * ホームページリストを返します。
     * @param context {@link Context}
     * @return ホームページリスト
     */
    public static String[] getHomepageList(final Context context) {
        // Always builds six rows, the main row first and then each sub in key order. A row is its
        // label, a newline and the URL, or only the label when that sub is unset, so each row
        // index equals the homepageType that registHome takes.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final List<String> list = new ArrayList<String>();
        list.add(context.getResources().getString(R.string.setting_homepage) + '\n' + getHomeUrl(context));
        final int[] msgIdArray = new int[] {R.string.setting_homepage_sub1, R.string.setting_homepage_sub2,
                R.string.setting_homepage_sub3, R.string.setting_homepage_sub4, R.string.setting_homepage_sub5};
        for (int i = 0; i < KEY_HOME_URL_SUB.length; i++) {
            final String key = KEY_HOME_URL_SUB[i];
            final String url = pref.getString(key, null);
            if (url != null) {
                list.add(context.getResources().getString(msgIdArray[i]) + '\n' + url);
            } else {
                list.add(context.getResources().getString(msgIdArray[i]));
            }
        }
        return list.toArray(new String[list.size()]);
    }

    public static WebSettings.TextSize getFontSize(final Context context) {
        // Stored choice 1 is the largest text and 5 the smallest; when nothing is stored the
        // reader returns 3, and any number outside 1 to 5 also yields normal.
        final int selected = PreferenceUtils.getInt(context, KEY_FONT_SIZE, 3);
        WebSettings.TextSize size;
        switch (selected) {
        case 1: size = WebSettings.TextSize.LARGEST; break;
        case 2: size = WebSettings.TextSize.LARGER; break;
        case 3: size = WebSettings.TextSize.NORMAL; break;
        case 4: size = WebSettings.TextSize.SMALLER; break;
        case 5: size = WebSettings.TextSize.SMALLEST; break;
        default: size = WebSettings.TextSize.NORMAL;
        }
        return size;
    }

    /**
     * フォームをクリアするかを返します。<br>
     * trueの場合は設定をfalseに戻すため、次回以降はfalseを返します。
     *
     * @param context {@link Context}
     * @return true 削除する。
     */
    public static boolean isClearForm(final Context context) {
        // The flag is already reset by the time this returns, so the caller must act on the true
        // it receives; the next call reports false unless the user sets the option again.
        final boolean clear = PreferenceUtils.getBoolean(context, "deleteForm", false); //$NON-NLS-1$
        if (clear) {
            PreferenceUtils.update(context, "deleteForm", false); //$NON-NLS-1$
        }
        return clear;
    }

    /**
     * パスワードをクリアするかを返します。<br>
     * trueの場合は設定をfalseに戻すため、次回以降はfalseを返します。
     *
     * @param context {@link Context}
     * @return true 削除する。
     */
    public static boolean isClearPassword(final Context context) {
        // Uses the same read-and-reset pattern as isClearForm, here for saved passwords.
        final boolean clear = PreferenceUtils.getBoolean(context, "deletePassword", false); //$NON-NLS-1$
        if (clear) {
            PreferenceUtils.update(context, "deletePassword", false); //$NON-NLS-1$
        }
        return clear;
    }

    /**
     * 画面スリープを無効化するかを返します。
     * @param context {@link Context}
     * @return true 画面スリープを無効
     */
    public static boolean isDisableSleep(final Context context) {
        return PreferenceUtils.getBoolean(context, "disableSleep", false); //$NON-NLS-1$
    }

    /**
     * ズームボタンを無効化するかを返します。
     * @param context {@link Context}
     * @return true ズームボタン無効
     */
    public static boolean isDisableZoomButton(final Context context) {
        return PreferenceUtils.getBoolean(context, "disableZoomButton", false); //$NON-NLS-1$
    }

    /**
     * 処理ボタンを無効化するかを返します。
     * @param context {@link Context}
     * @return true 処理ボタン無効
     */
    public static boolean isDisableOperationButton(final Context context) {
        return PreferenceUtils.getBoolean(context, "disableOperationButton", false); //$NON-NLS-1$
    }

    /**
     * タイトルバークリック時の実行メニューを返します。
     * @param context {@link Context}
     * @return 実行メニューの番号
     */
    public static int getTitlebarTap(final Context context) {
        // When unset, a tap selects menu number 1; the long-tap reader below defaults to 2
        // instead.
        return PreferenceUtils.getInt(context, "title_tap", 1); //$NON-NLS-1$
    }

    /**
     * タイトルバー長時間クリック時の実行メニューを返します。
     * @param context {@link Context}
     * @return 実行メニューの番号
     */
    public static int getTitlebarTapLong(final Context context) {
        return PreferenceUtils.getInt(context, "title_tap_long", 2); //$NON-NLS-1$
    }

}
