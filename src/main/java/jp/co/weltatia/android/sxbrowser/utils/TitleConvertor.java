/*
 * Chooses the title text the browser shows for a page. An empty page title is replaced by a string
 * resource. When the SxBrowser._debug flag is set, a non-empty title is handed to convertKaito.
 * That method swaps titles for URLs under one fixed host for a fixed prefix plus a label chosen
 * from the URL's path and query. All other URLs keep their title unchanged.
 */
package jp.co.weltatia.android.sxbrowser.utils;

import android.app.Activity;

import jp.co.weltatia.android.sxbrowser.R;
import jp.co.weltatia.android.sxbrowser.SxBrowser;

public class TitleConvertor {

    public static String convert(Activity activity, String url, String title) {
        String result = title;

        // The empty check comes first, so the debug conversion never sees an empty title.
        if (StringUtils.isEmpty(title)) {
            result = activity.getString(R.string.msg_title_empty);
        } else if (SxBrowser._debug) {
            // Only reached when the title is non-empty and the debug flag is set.
            result = convertKaito(url, title);
        }

        return result;
    }

    private static String convertKaito(String url, String title) {
        // URLs outside this host fall straight through and return the original title. URLs under
        // the host that match no branch below return just the prefix, and the page's own title is
        // dropped.
        if (url.startsWith("http://kt.sp.mbga.jp/")) {
            title = "怪盗ロワイヤル ";
            if (url.startsWith("http://kt.sp.mbga.jp/_kaito_my"))
                title += " My page";
            else if (url.startsWith("http://kt.sp.mbga.jp/_kaito_fi_l?"))
                title += " Battle";
            else if (url.startsWith("http://kt.sp.mbga.jp/_kaito_fi_e?"))
                title += " Battle(最終確認)";
            else if (url.startsWith("http://kt.sp.mbga.jp/_kaito_shopm_l")) {
                // Matches the item-type query anywhere in the URL, checked in the order 2, 3, 4. A
                // URL with none of them gets the fallback label, for example "...?itype=1" yields
                // the weapon label.
                if (url.indexOf("itype=2") != -1)
                    title += " Shop(防具)";
                else if (url.indexOf("itype=3") != -1)
                    title += " Shop(乗り物)";
                else if (url.indexOf("itype=4") != -1)
                    title += " Shop(その他)";
                else
                    title += " Shop(武器)";
            }
            else if (url.startsWith("http://kt.sp.mbga.jp/_kaito_mi_l"))
                title += " Mission";
            else if (url.startsWith("http://kt.sp.mbga.jp/_kaito_u?")) {
                // A profile URL gets the battle variant only when "aim=fight" appears somewhere in
                // it.
                if (url.indexOf("aim=fight") != -1)
                    title += " Profile(Battle)";
                else
                    title += " Profile";
            }
            else if (url.startsWith("http://kt.sp.mbga.jp/_kaito_hello_l?")) {
                // The page number is read only from the end of the URL. So "...&p=3" gives (3),
                // but "...p=3&x=1" or "p=6" falls to (1).
                if (url.endsWith("p=2"))
                    title += "ウィンク履歴(2)";
                else if (url.endsWith("p=3"))
                    title += "ウィンク履歴(3)";
                else if (url.endsWith("p=4"))
                    title += "ウィンク履歴(4)";
                else if (url.endsWith("p=5"))
                    title += "ウィンク履歴(5)";
                else
                    title += "ウィンク履歴(1)";
            }
            else if (url.startsWith("http://kt.sp.mbga.jp/_kaito_fi_cl?c=")) {
                title += " お宝指定のバトル相手選択";
            }
            else if (url.startsWith("http://kt.sp.mbga.jp/_kaito_fi_sc?")) {
                title += " シリーズ指定のお宝選択";
            }
            else if (url.startsWith("http://kt.sp.mbga.jp/_kaito_pr_e?")) {
                title += " プレゼント";
            }
            else if (url.startsWith("http://kt.sp.mbga.jp/_kaito_itm_ul?")) {
                if (url.indexOf("itype=2") != -1)
                    title += " 持ち物(防具)";
                else if (url.indexOf("itype=3") != -1)
                    title += " 持ち物(乗り物)";
                else
                    title += " 持ち物(武器)";
            }
            else if (url.startsWith("http://kt.sp.mbga.jp/_kaito_fi_res?")) {
                title += " Battle(結果)";
            }
            else if (url.startsWith("http://kt.sp.mbga.jp/_kaito_hello_cmt?")) {
                title += " ウィンクコメント";
            }
            else if (url.startsWith("http://kt.sp.mbga.jp/_kaito_hello_cmt")) {
                title += " ウィンクコメント(確認-完了)";
            }
        }

        return title;
    }

}
