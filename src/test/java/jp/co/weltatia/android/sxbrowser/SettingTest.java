/*
 * Opens the settings activity the way the browser does, changes preferences through the same
 * change listeners the screen uses, and checks both the summaries it shows and what the browser
 * applies when the result comes back. open starts the browser, picks the settings menu item and
 * builds the Setting activity from the captured intent, keeping the browser and that intent in
 * fields for returnResult. The static Setting getters are also checked directly against stored
 * preference values.
 */
package jp.co.weltatia.android.sxbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebViewDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebViewDatabase;

/** The settings screen and what the browser applies on return. */
public class SettingTest extends BrowserTestBase {

	private SxBrowser browser;
	private Intent started;

	private Setting open() {
		browser = startBrowser();
		// Menu.FIRST + 5 is the settings item; the browser starts Setting for a result, and that
		// intent is captured and reused to build the activity.
		shadowOf(browser).clickMenuItem(Menu.FIRST + 5);
		started = shadowOf(browser).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(Setting.class, started).setup().get();
	}

	private static Preference find(Setting setting, String key) {
		return setting.getPreferenceScreen().findPreference(key);
	}

	private static void tick(Setting setting, String key) {
		find(setting, key).performClick(setting.getPreferenceScreen());
	}

	/** Chooses a list entry as the list dialog does. */
	private static void choose(Setting setting, String key, String value) {
		// Calls the change listener first and stores the value only if the listener accepts it, so
		// a rejected value leaves the preference unchanged.
		ListPreference list = (ListPreference) find(setting, key);
		if (list.getOnPreferenceChangeListener().onPreferenceChange(list, value)) {
			list.setValue(value);
		}
	}

	private static void enter(Setting setting, String key, String text) {
		EditTextPreference field = (EditTextPreference) find(setting, key);
		// A field without a change listener is stored directly.
		if (field.getOnPreferenceChangeListener() == null
				|| field.getOnPreferenceChangeListener().onPreferenceChange(field, text)) {
			field.setText(text);
		}
	}

	@Test
	public void changedSettingsApplyOnReturn() {
		Setting setting = open();
		tick(setting, "disableOperationButton");
		tick(setting, "fullScreen");
		tick(setting, "disableSleep");
		choose(setting, "browserType", "PC");
		choose(setting, "fontSize", "1");
		choose(setting, "screenOrientationLock", "3");
		setting.finish();
		// Hands the finished settings activity's result to the browser, which applies the changed
		// values.
		returnResult(browser, started, setting);

		// Ticking disableOperationButton hides the scroll buttons, and fullScreen and disableSleep
		// set the two window flags checked next.
		assertEquals(View.GONE, browser.findViewById(R.id.scroll_button).getVisibility());
		int flags = browser.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals("Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1)",
				current().getSettings().getUserAgentString());
		// fontSize 1 maps to a text zoom of 200, and screenOrientationLock 3 to landscape.
		assertEquals(200, current().getSettings().getTextZoom());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, browser.getRequestedOrientation());
	}

	@Test
	public void everyPreferenceShowsWithItsStoredValue() {
		// Stored before opening so the screen shows it as the summary, while homeUrl with nothing
		// stored shows its default.
		setPref("homeUrlSub3", "http://sub3.example/");
		Setting setting = open();
		String[] keys = {"homeUrl", "homeUrlSub1", "homeUrlSub2", "homeUrlSub3", "homeUrlSub4", "homeUrlSub5",
				"screenOrientationLock", "browserType", "fontSize", "title_tap", "title_tap_long", "userAgent",
				"allowDefault", "cacheClear", "backKeyGoBack", "fullScreen", "bookmarkUrlFull",
				"enableKeyShortcut", "disableSleep", "disableZoomButton", "disableOperationButton",
				"deleteForm", "deletePassword"};
		for (String key : keys) {
			assertTrue(key, find(setting, key) != null);
		}
		assertEquals("http://www.google.com/", find(setting, "homeUrl").getSummary());
		assertEquals("http://sub3.example/", find(setting, "homeUrlSub3").getSummary());
		// These two checkboxes are on by default.
		assertTrue(((CheckBoxPreference) find(setting, "cacheClear")).isChecked());
		assertTrue(((CheckBoxPreference) find(setting, "enableKeyShortcut")).isChecked());
		assertEquals("Page up", find(setting, "title_tap").getSummary());
		assertEquals("Page down", find(setting, "title_tap_long").getSummary());
		assertEquals("Normal", find(setting, "fontSize").getSummary());
	}

	@Test
	public void listSummariesFollowChanges() {
		Setting setting = open();
		choose(setting, "fontSize", "5");
		choose(setting, "title_tap", "6");
		choose(setting, "screenOrientationLock", "2");
		choose(setting, "browserType", "Docomo");
		assertEquals("Smallest", find(setting, "fontSize").getSummary());
		assertEquals("Stop loading", find(setting, "title_tap").getSummary());
		assertEquals("Portrait", find(setting, "screenOrientationLock").getSummary());
		assertEquals("Docomo", find(setting, "browserType").getSummary());
	}

	@Test
	public void blankHomePageTakesTheCurrentPageUrl() {
		Setting setting = open();
		// The browser passes the shown window's URL in the intent; at start that is the default
		// home page.
		assertEquals("http://www.google.com/", started.getStringExtra(Setting.INTENT_CURRENT_URL));
		enter(setting, "homeUrl", "http://typed.example/");
		assertEquals("http://typed.example/", Setting.getHomeUrl(setting));
		current().loadUrl("http://current.example/");
		// A fresh settings screen given the current URL, so a blank entry below has an address to
		// fall back on.
		setting = Robolectric.buildActivity(Setting.class,
				new Intent().putExtra(Setting.INTENT_CURRENT_URL, current().getUrl())).setup().get();
		// A blank entry, here two spaces, stores the intent's current URL instead and shows it as
		// the summary; sub1 is index 0 of getHomeUrlSub.
		enter(setting, "homeUrlSub1", "  ");
		assertEquals("http://current.example/", Setting.getHomeUrlSub(setting).get(0));
		assertEquals("http://current.example/", find(setting, "homeUrlSub1").getSummary());
	}

	@Test
	public void userAgentFieldIsEnabledOnlyForOriginal() {
		Setting setting = open();
		// The custom agent field is disabled unless browserType is Original.
		assertFalse(find(setting, "userAgent").isEnabled());
		choose(setting, "browserType", "Original");
		assertTrue(find(setting, "userAgent").isEnabled());
		enter(setting, "userAgent", "MyAgent/1.0");
		assertEquals("MyAgent/1.0", Setting.getUserAgent(setting));
		choose(setting, "browserType", "iPhone");
		assertFalse(find(setting, "userAgent").isEnabled());

		setPref("browserType", "Original");
		// Started again with Original already stored, the field is enabled from the stored value
		// and not only after a change.
		setting = Robolectric.buildActivity(Setting.class, new Intent()).setup().get();
		assertTrue(find(setting, "userAgent").isEnabled());
	}

	@Test
	public void deleteFormDataAndPasswordsAreOneShot() {
		Setting setting = open();
		tick(setting, "deleteForm");
		tick(setting, "deletePassword");
		setting.finish();
		ShadowWebViewDatabase database = Shadow.extract(WebViewDatabase.getInstance(browser));
		// Clears any earlier clear call so the check below sees only the effect of the return.
		database.resetClearFormData();
		returnResult(browser, started, setting);
		assertTrue(database.wasClearFormDataCalled());
		// After applying, both flags are stored as false, so a second return clears nothing.
		assertFalse(Setting.isClearForm(browser));
		assertFalse(Setting.isClearPassword(browser));

		database.resetClearFormData();
		returnResult(browser, started, setting);
		assertFalse(database.wasClearFormDataCalled());
	}

	@Test
	public void storedValuesMapToUserAgentsAndOrientations() {
		android.content.Context context = RuntimeEnvironment.getApplication();
		assertNull(Setting.getUserAgent(context));
		String[][] agents = {{"iPhone", "iPhone OS 2_0"}, {"PC", "MSIE 7.0"}, {"Docomo", "DoCoMo/2.0"},
				{"au", "KDDI-SA31"}, {"Softbank", "SoftBank/1.0"}};
		// Each browser type maps to an agent string containing the listed marker.
		for (int i = 0; i < agents.length; i++) {
			setPref("browserType", agents[i][0]);
			assertTrue(agents[i][0], Setting.getUserAgent(context).contains(agents[i][1]));
		}
		setPref("browserType", "Default");
		assertNull(Setting.getUserAgent(context));
		// getUserAgentTmp picks an agent by index: 0 gives none and 5 gives the au agent.
		assertNull(Setting.getUserAgentTmp(context, 0));
		assertTrue(Setting.getUserAgentTmp(context, 5).contains("KDDI-SA31"));

		// Orientation is unspecified by default, 2 gives portrait and 3 landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, Setting.getOrientation(context));
		setPref("screenOrientationLock", "2");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, Setting.getOrientation(context));
		setPref("screenOrientationLock", "3");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Setting.getOrientation(context));
	}
}
