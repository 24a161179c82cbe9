/*
 * Saves the page shown in an SxWebView to local files. saveWeb fetches the page again with the
 * WebView's user agent and cookie, retrying once with stored HTTP auth on a 401, and decodes the
 * bytes in convertHtml. It then walks the HTML line by line: downloadItem fetches each image, CSS
 * or JS reference found by REGEX_URL into a hidden directory and rewrites it to the local path,
 * and convertLink makes the remaining href and action links absolute. The two lists keep
 * downloaded and failed file names for the life of the instance, so a name is fetched at most once
 * per instance.
 */
package jp.co.weltatia.android.sxbrowser;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.weltatia.android.sxbrowser.utils.CookieUtils;
import jp.co.weltatia.android.sxbrowser.utils.FileUtils;
import jp.co.weltatia.android.sxbrowser.utils.HttpUtils;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.mozilla.universalchardet.UniversalDetector;

public class HtmlDownloader {
	
	/**
	 * Prepended only when the rewritten page holds no "charset" text at all; it declares UTF-8,
	 * the name convertHtml writes over the charset names it finds.
	 */
	private static final String META_CHARSET = "<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">\n";
	/**
	 * HTTP Header：Cookie
	 */
	private static final String HEADER_COOKIE = "Cookie";
	/**
	 * CSS拡張子
	 */
	private static final String EXT_CSS = ".css";
	/**
	 * UTF-8
	 */
	private static final String ENCODE_UTF_8 = "utf-8";
	/**
	 * SHIFT_JIS
	 */
	private static final String ENCODE_SHIFT_JIS = "shift_jis";
	/**
	 * EUC_JP
	 */
	private static final String ENCODE_EUC_JP = "euc-jp";
	/**
	 * ISO_2022
	 */
	private static final String ENCODE_ISO_2022 = "iso-2022-jp";
	/**
	 * ISO_8859
	 */
	private static final String ENCODE_ISO_8859 = "iso-8859-1";
	/**
	 * WIN_31J
	 */
	private static final String ENCODE_WIN31J = "Windows-31J";
	/**
	 * 保存HTMLファイル拡張子
	 */
	protected static final String EXT_HTML_FILE = ".html";
	/**
	 * 保存項目フォルダ拡張子
	 */
	protected static final String EXT_ITEM_DIR = ".files";
	/**
	 * リンク判定用正規表現
	 */
    private static final Pattern REGEX_URL = Pattern.compile("[^\"=(){},]+[.]([jJ][pP][gG]|[gG][iI][fF]|[pP][nN][gG]|[cC][sS][sS]|[jJ][sS])\\b");
    /**
     * リンク(href)判定用正規表現
     */
	private static final Pattern REGEX_HREF = Pattern.compile("href=\"([^\"]+)\"");
    /**
     * リンク(action)判定用正規表現
     */
	private static final Pattern REGEX_ACTION = Pattern.compile("action=\"([^\"]+)\"");
	/**
	 * ダウンロード済みファイル一覧
	 */
	private List<String> _downloadFileList = new ArrayList<String>();
	/**
	 * ダウンロード失敗ファイル一覧
	 */
	private List<String> _errorFileList = new ArrayList<String>();
	
	/**
	 * WebView上のWebページを指定のパスへ保存します。
	 * @param webView
	 * @param parentDir WebPage親ディレクトリパス
	 * @param fileName ファイル名
	 * @throws IOException 保存失敗
	 */
	public void saveWeb(SxWebView webView, File parentDir, String fileName) throws IOException {
		// The page is requested again outside the WebView, so the server sees the same user agent
		// and session cookie as in the WebView.
		String targetUrl = webView.getUrl();
		String userAgent = webView.getSettings().getUserAgentString();
		String cookie = CookieUtils.getCookie(targetUrl);
		
		// One client serves the page and every resource; its connection manager is shut down in
		// the finally block, so it can't outlive this call.
		DefaultHttpClient httpClient = HttpUtils.createClient();
		// mkdir creates just this one directory level.
		if (!parentDir.exists()) {
			parentDir.mkdir();
		}
		try {
			HttpUriRequest request = HttpUtils.createRequest(targetUrl, userAgent);
			request.setHeader(HEADER_COOKIE, cookie);
			HttpResponse response = httpClient.execute(request);
			// On 401 the realm from the response selects the username and password the WebView
			// stored for this host; with none stored the save fails. The credentials are scoped to
			// the host and the URL's port, which is -1 when the URL has none, and AuthScope treats
			// -1 as any port.
			if (response.getStatusLine().getStatusCode() == 401) {
				Uri targetUri = Uri.parse(targetUrl);
				String realm = HttpUtils.getRealm(response);
				String[] userInfo = webView.getHttpAuthUsernamePassword(targetUri.getHost(), realm);
				if (userInfo == null) { throw new IOException("Auth failed."); }
				AuthScope authscope = new AuthScope(targetUri.getHost(), targetUri.getPort());
				UsernamePasswordCredentials creds = new UsernamePasswordCredentials(userInfo[0], userInfo[1]);
				httpClient.getCredentialsProvider().setCredentials(authscope, creds);
				// the 401 body is read off first, so the client can send the request again
				EntityUtils.consume(response.getEntity());
				response = httpClient.execute(request);
			}
			
			byte[] byteArray = HttpUtils.parseByteResponse(response);
			// An empty body counts as a failure, the same as a missing one.
			if (byteArray == null || byteArray.length == 0) { throw new IOException("data is null."); }
			
			// 画像ファイル(http://...jpg)形式かチェック
			if (targetUrl.toLowerCase().endsWith(".jpg")) {
				// Only the .jpg extension is caught here; the image is saved as fileName.jpg with
				// no resource directory.
				File file = new File(parentDir, fileName + ".jpg");
				FileUtils.save(byteArray, file);
				return;
			}
			
			//データをエンコード変換します。
			String contentType = HttpUtils.getContentType(response);
			String html = convertHtml(byteArray, contentType);
			if (html == null || html.length() == 0) { throw new IOException("html is null."); }
            // Resources go into a hidden sibling directory: fileName "page" gives ".page.files"
            // under parentDir.
            File htmlDir = new File(parentDir, "." + fileName + EXT_ITEM_DIR);
            String htmlUrlBase = targetUrl.substring(0, targetUrl.lastIndexOf("/"));
            String htmlUrlHost = getHostUrl(htmlUrlBase);
    		// 保存したhtml格納用変数 
    		StringBuffer buff = new StringBuffer();
			
    		// 行ごとにリソースをダウンロードし、リンクを変換して再度連結
            for (String line : html.split("\n")) {
		        line = downloadItem(line, htmlUrlBase, htmlUrlHost, userAgent,
		        		htmlDir, httpClient, false);
		        line = convertLink(line, htmlUrlHost, htmlUrlBase);
        		buff.append(line + "\n");
            }
            // The check covers the whole rewritten page, so "charset" anywhere, even in body text,
            // suppresses the added meta tag.
            if (buff.indexOf("charset") == -1) {
            	// 検出できなかった場合
            	html = META_CHARSET + buff.toString();
            } else {
            	html = buff.toString();
            }
            
            File htmlFile = new File(parentDir, fileName + EXT_HTML_FILE);
            FileUtils.saveTextFile( htmlFile , html);
            
		} catch (ClientProtocolException cpe) {
			// Protocol and I/O failures are logged and rethrown unchanged.
			Log.e(getClass().getName(), cpe.getMessage(), cpe);
			throw cpe;
		} catch (IOException ioe) {
			Log.e(getClass().getName(), ioe.getMessage(), ioe);
			throw ioe;
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
			// Any other failure is wrapped, with the page URL, user agent and device model in the
			// message to help trace it.
			throw new RuntimeException(e.getMessage() + "\n" + targetUrl + "\n" + userAgent + "\n" + Build.MODEL, e);
		} finally {
			// Runs on every exit, including the early .jpg return.
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * 対象行にリンクのパス(画像、CSS、JS)が含まれている場合、ファイルをダウンロードします。
	 * また取得された対象パスは保存先の絶対パス（file://...)に置換されます。
	 * @param line ファイル保存対象文字列
	 * @param htmlUrlBase HTMLリンクパス
	 * @param htmlUrlHost HTMLホストパス
	 * @param userAgent ユーザーエージェント
	 * @param htmlDir 格納先ディレクトリパス
	 * @param httpClient インターネット接続クライアント
	 * @param isCSS CSSファイルかどうか
	 * @return 変換後の文字列
	 * @throws IOException 例外
	 */
    private String downloadItem(String line, String htmlUrlBase, String htmlUrlHost, String userAgent, File htmlDir, HttpClient httpClient, boolean isCSS) throws IOException {
        Matcher matcher = REGEX_URL.matcher(line);
        // Only the first match is taken here; the rest of the line after it goes through the
        // recursive call first, so each match is handled right to left, one recursion level per
        // match. For <img src="img/a.png"> the match is img/a.png, because quotes, =, parentheses,
        // braces and commas can't be part of it; targetWord is <img src="img/a.png and the tail is
        // ">.
        if (matcher.find()) {
        	String replaceWord = line.substring(matcher.end(), line.length());
        	replaceWord = downloadItem(replaceWord, htmlUrlBase, htmlUrlHost, userAgent , htmlDir, httpClient, isCSS);
            String targetWord = line.substring(0, matcher.end());
            String url = matcher.group();
            String urlPass = url;
            if (!url.startsWith("http")) {
	            if (url.startsWith("//")) {
	            	// a protocol-relative URL takes the page's scheme
	            	urlPass = htmlUrlHost.substring(0, htmlUrlHost.indexOf(":") + 1) + url;
	            } else if (url.startsWith("/")) {
	            	urlPass = htmlUrlHost + url;
	            } else {
	            	urlPass = htmlUrlBase + "/" + url;
	            }
            }
            
            // Files are named by the reference's last path segment alone, so img/a.png and
            // css/a.png share one local file and only the first is fetched.
            String targetFileName = url.substring(url.lastIndexOf("/") + 1, url.length()); 
            File saveFile = new File(htmlDir, targetFileName); 	// 保存ファイルパス
            // The name is recorded before fetching, so a CSS file that refers back to the same
            // name during its recursive scan doesn't fetch it again.
            if (!_downloadFileList.contains(targetFileName)) {
            	// 未ダウンロードの場合
            	_downloadFileList.add(targetFileName);
            	try {
	            	HttpResponse response = httpClient.execute(HttpUtils.createRequest(urlPass, userAgent));
	            	byte[] byteArray = HttpUtils.parseByteResponse(response);
	            	if (byteArray == null || byteArray.length == 0) { throw new IOException("data is null."); }
	    	        // CSS is decoded and scanned for its own resources, resolved against the CSS
	    	        // file's directory and host rather than the page's.
	    	        if (targetFileName.toLowerCase().endsWith(EXT_CSS)) {
		    			//データをエンコード変換します。
		    			String contentType = HttpUtils.getContentType(response);
		    			String css = convertHtml(byteArray, contentType);
		    			if (css == null || css.length() == 0) { throw new IOException("css is null."); }
	    	        	// References inside CSS resolve against the CSS file's own directory and
	    	        	// host, not the page's.
	    	        	String cssUrlBase = urlPass.substring(0, urlPass.lastIndexOf("/"));
	    	        	StringBuffer buff = new StringBuffer();
	    	            for (String cssLine : css.split("\n")) {
	    			        // With isCSS true, replacePath writes bare file names, which resolve
	    			        // because the CSS is saved in the same directory as its resources.
	    			        cssLine = downloadItem(cssLine, cssUrlBase, getHostUrl(cssUrlBase), userAgent,
	    			        		htmlDir, httpClient, true);
	    	        		buff.append(cssLine + "\n");
	    	            }
	    	            FileUtils.saveTextFile(saveFile, buff.toString());
	    	        } else {
	    	            if (byteArray != null) {
	    	                FileUtils.save(byteArray, saveFile);
	    	            }
	    			}
	    	        // Reached only after the file has been saved.
	    	        line = replacePath(isCSS, targetWord, url, saveFile, replaceWord);
	            } catch (IOException ioe) {
	        		// On failure the original reference is kept and the name is marked failed, so
	        		// later references to it keep their original form too.
	        		line = targetWord + replaceWord;
	            	_errorFileList.add(targetFileName);
	            } catch (IllegalStateException ise) {
	        		line = targetWord + replaceWord;
	            	_errorFileList.add(targetFileName);
	            }
            	
            } else {
            	// 既にダウンロード済みの場合
            	if (!_errorFileList.contains(targetFileName)) {
	                // Already fetched and not failed, so the same local path is reused; a name
	                // still being fetched further up the recursion also lands here.
	                line = replacePath(isCSS, targetWord, url, saveFile, replaceWord);
            	} else {
	        		line = targetWord + replaceWord;
            	}
            }
        }
        return line;
    }

    /**
     * 対象文字列中のリンクパスを保存ファイルのパスに置換します。
     * @param isCSS CSSファイルかどうか
     * @param targetWord 変換対象文字列
     * @param url 実際のリンクパス
     * @param saveFile 保存ファイル情報
     * @param tailWord 対象文字列後文
     * @return表示パス文字列
     */
	private String replacePath(boolean isCSS, String targetWord, String url, File saveFile, String tailWord) {
		String retStr;
		if (isCSS) {
            // String.replace swaps every occurrence of url within targetWord, not only the matched
            // one; the tail is appended unchanged because it was already processed.
            retStr = targetWord.replace(url, saveFile.getName()) + tailWord;
		} else {
            retStr = targetWord.replace(url, "file://" + saveFile.getAbsolutePath()) + tailWord;
		}
		return retStr;
	}

    /**
     * エンコードに合わせて文字列を復号化します。
     * また、文字コード指定はUTF-8に置換します。
     * @param byteArray HTMLまたはCSSのデータ
     * @param contentType Content-Type
     * @return 変換後txtデータ
     * @throws UnsupportedEncodingException 例外
     */
    private String convertHtml(byte[] byteArray, String contentType) throws UnsupportedEncodingException {
    	// The Content-Type header is tried first, then the declarations in the bytes themselves,
    	// then charset detection; the first test that matches picks the decoding.
    	String html = null;
    	if (contentType != null) {
    		// ContentTypeヘッダーに文字コードが含まれる場合
    		contentType = contentType.toLowerCase();
            // Tests run in a fixed order, so text that mentions several names is decoded with the
            // first of them in this list.
            if (isEncode(ENCODE_UTF_8, contentType)) {
            	html = new String(byteArray, ENCODE_UTF_8);	//UTF-8
            } else if (isEncode(ENCODE_SHIFT_JIS, contentType)) {
            	html = new String(byteArray, ENCODE_SHIFT_JIS);	//Shift_JIS
            	// The declared name is rewritten to utf-8 in three spellings; replaceAll works on
            	// the whole text, body included.
            	html = html.replaceAll(ENCODE_SHIFT_JIS, ENCODE_UTF_8);
            	html = html.replaceAll("Shift_JIS", ENCODE_UTF_8);
            	html = html.replaceAll(ENCODE_SHIFT_JIS.toUpperCase(), ENCODE_UTF_8);
            } else if (isEncode(ENCODE_EUC_JP, contentType)) {
            	html = new String(byteArray, ENCODE_EUC_JP);	//EUC-JP
            	html = html.replaceAll(ENCODE_EUC_JP, ENCODE_UTF_8);	//EUC-JP
            	html = html.replaceAll("EUC-JP", ENCODE_UTF_8);	//EUC-JP
            } else if (isEncode(ENCODE_ISO_2022, contentType)) {
            	html = new String(byteArray, ENCODE_ISO_2022);	//ISO-2022-JP
            	html = html.replaceAll(ENCODE_ISO_2022.toLowerCase(), ENCODE_UTF_8);	//ISO-2022-JP
            	html = html.replaceAll(ENCODE_ISO_2022.toUpperCase(), ENCODE_UTF_8);	//ISO-2022-JP
            } else if (isEncode(ENCODE_ISO_8859, contentType)) {
            	html = new String(byteArray, ENCODE_ISO_8859);	//iso-8859-1
            	html = html.replaceAll(ENCODE_ISO_8859.toLowerCase(), ENCODE_UTF_8);	//iso-8859-1
            	html = html.replaceAll(ENCODE_ISO_8859.toUpperCase(), ENCODE_UTF_8);	//iso-8859-1
            } else if (isEncode(ENCODE_WIN31J.toLowerCase(), contentType.toLowerCase())) {
            	html = new String(byteArray, ENCODE_WIN31J);	// Windows-31j
            	html = html.replaceAll(ENCODE_WIN31J, ENCODE_UTF_8);	// Windows-31j
            	html = html.replaceAll(ENCODE_WIN31J.toLowerCase(), ENCODE_UTF_8);	// Windows-31j
            	html = html.replaceAll(ENCODE_WIN31J.toUpperCase(), ENCODE_UTF_8);	// Windows-31j
            }
    	}
    	if (html == null) {
    		// エンコードが検出出来なかった場合
    		// byte→Stringに直接変換して、HTML中から文字コードを探す
    		String htmlText = new String(byteArray).toLowerCase();
    		if (isEncode(ENCODE_UTF_8, htmlText)) {
            	html = new String(byteArray, ENCODE_UTF_8);	//UTF-8
            } else if (isEncode(ENCODE_SHIFT_JIS, htmlText)) {
            	html = new String(byteArray, ENCODE_SHIFT_JIS);	//Shift_JIS
            	html = html.replaceAll(ENCODE_SHIFT_JIS, ENCODE_UTF_8);
            	html = html.replaceAll("Shift_JIS", ENCODE_UTF_8);
            	html = html.replaceAll(ENCODE_SHIFT_JIS.toUpperCase(), ENCODE_UTF_8);
            } else if (isEncode(ENCODE_EUC_JP, htmlText)) {
            	html = new String(byteArray, ENCODE_EUC_JP);	//EUC-JP
            	html = html.replaceAll(ENCODE_EUC_JP, ENCODE_UTF_8);	//EUC-JP
            	html = html.replaceAll("EUC-JP", ENCODE_UTF_8);	//EUC-JP
            } else if (isEncode(ENCODE_ISO_2022, htmlText)) {
            	html = new String(byteArray, ENCODE_ISO_2022);	//ISO-2022-JP
            	html = html.replaceAll(ENCODE_ISO_2022.toLowerCase(), ENCODE_UTF_8);	//ISO-2022-JP
            	html = html.replaceAll(ENCODE_ISO_2022.toUpperCase(), ENCODE_UTF_8);	//ISO-2022-JP
            } else if (isEncode(ENCODE_ISO_8859, htmlText)) {
            	html = new String(byteArray, ENCODE_ISO_8859);	//iso-8859-1
            	html = html.replaceAll(ENCODE_ISO_8859.toLowerCase(), ENCODE_UTF_8);	//iso-8859-1
            	html = html.replaceAll(ENCODE_ISO_8859.toUpperCase(), ENCODE_UTF_8);	//iso-8859-1
            } else if (isEncode(ENCODE_WIN31J.toLowerCase(), htmlText)) {
            	html = new String(byteArray, ENCODE_WIN31J);	// Windows-31j
            	html = html.replaceAll(ENCODE_WIN31J, ENCODE_UTF_8);	// Windows-31j
            	html = html.replaceAll(ENCODE_WIN31J.toLowerCase(), ENCODE_UTF_8);	// Windows-31j
            	html = html.replaceAll(ENCODE_WIN31J.toUpperCase(), ENCODE_UTF_8);	// Windows-31j
            } else {
            	// 全て解析に失敗した場合は文字コード推定ライブラリ(juniversalchardet)を使用しエンコーディングを推定します
    			UniversalDetector detector = new UniversalDetector(null);
    			// juniversalchardet guesses from the byte statistics; when it returns no name, the
    			// platform default charset is used.
    			detector.handleData(byteArray, 0, byteArray.length);
    			detector.dataEnd();
    			String encode = detector.getDetectedCharset();
                if (encode != null) {
                	html = new String(byteArray, encode);
                } else {
                	html = new String(byteArray);
                }
            }
    	}
    	return html;
    }
    
    /**
     * エンコーディングの種類が含まれているか判定します。
     * @param encode エンコード文字列
     * @param targetStr 判定対象文字列
     * @return true => 一致, false => 不一致
     */
    private boolean isEncode(String encode, String targetStr){
        // Three forms count: charset=<name> as in a header or meta tag, encoding="<name> as in an
        // XML declaration, or @charset anywhere together with the name anywhere. For "text/html;
        // charset=utf-8" the first form matches; a quoted value such as charset="utf-8" matches
        // none of the three.
        int charsetIndex = targetStr.indexOf("charset=" + encode);
        if (charsetIndex != -1) {
        	// metaタグGET
        	return true;
        }
        charsetIndex = targetStr.indexOf("encoding=\"" + encode);
        if (charsetIndex != -1) {
        	// xmlタグGET
        	return true;
        }
        charsetIndex = targetStr.indexOf("@charset");
        if (charsetIndex != -1 && targetStr.indexOf(encode) != -1) {
        	// css GET
        	return true;
        }
    	return false;
    }
    
    private String getHostUrl(String url) {
        int endIndex = url.indexOf("/", url.indexOf("://") + 3);
        String host;
        if(endIndex == -1) {
        	host = url;
        } else {
            host = url.substring(0, endIndex);
        }
    	return host;
    }

    private String convertLink(String line, String htmlUrlHost, String htmlUrlBase) {
        // Root-relative values ("/x") in any attribute are prefixed with the host URL first, so
        // the href pass below sees them starting with http and skips them.
        line = line.replaceAll("=\"/", "=\"" + htmlUrlHost + "/");
        
        // 相対パスのhrefを絶対パスに変換
        Matcher matcher = REGEX_HREF.matcher(line);
        String hrefStr;
        String linkPath;
        // The matcher keeps scanning the line as it was before the loop, while each rewrite
        // replaces every identical href in the current line.
        while (matcher.find()) {
        	hrefStr = matcher.group();
        	linkPath = matcher.group(1);
        	if (!linkPath.startsWith("http") && !linkPath.startsWith("file://") && !linkPath.startsWith("#")
        			&& !linkPath.startsWith("mailto:") && !linkPath.startsWith("javascript:")) {
        		// A relative href such as page2.html becomes the base plus "/page2.html"; anchors,
        		// mailto: and javascript: links are left as they are.
        		line = line.replace(hrefStr, hrefStr.replace("href=\"", "href=\"" + htmlUrlBase + "/"));
        	}
        }

        // 相対パスのactionを絶対パスに変換
        matcher = REGEX_ACTION.matcher(line);
        while (matcher.find()) {
        	hrefStr = matcher.group();
        	linkPath = matcher.group(1);
        	if (!linkPath.startsWith("http") && !linkPath.startsWith("file://")) {
        		line = line.replace(hrefStr, hrefStr.replace("action=\"", "action=\"" + htmlUrlBase + "/"));
        	}
        }
        
    	return line;
    }
}
