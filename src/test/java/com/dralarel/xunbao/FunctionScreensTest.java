/*
 * Drives the screens reached from the function menu against the harness's backend: safe areas,
 * alarms, family numbers, positioning mode, pedometer, software update and about. Tests seed
 * server data with post before opening a screen. Afterwards they read it back with post, which
 * shows what the screen really sent rather than only what it displays. Every screen is reached
 * through open, which logs in, launches FunctionActivity, clicks a row and follows the started
 * activity. Loads and saves finish asynchronously, so each assertion on loaded views or toasts
 * waits with waitUntil first.
 */
package com.dralarel.xunbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.TextOptions;
import com.dralarel.xunbao.activity.AboutUsOne;
import com.dralarel.xunbao.activity.AddSafeArea;
import com.dralarel.xunbao.activity.BuarterBell;
import com.dralarel.xunbao.activity.FamilyMembersActivity;
import com.dralarel.xunbao.activity.FunctionActivity;
import com.dralarel.xunbao.activity.Jibuqi;
import com.dralarel.xunbao.activity.SafeArea;
import com.dralarel.xunbao.activity.UpdateSafeArea;
import com.dralarel.xunbao.activity.UserInfoActivity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Inherits the backend field, the login and launch helpers and the view helpers (text, click,
 * type, tap, follow, map) from AppHarness.
 */
public class FunctionScreensTest extends AppHarness {

	// ---- safe areas

	@Test
	public void safeAreaListShowsFenceOnMapAndDeletes() {
		// Both fence slots are filled, one per areaNumber. With no slot free, the add button must
		// be hidden, as asserted below.
		post("ef/setElectFence.action", "areaNumber", "1", "locationInfo", "116.4,39.9", "scope", "500", "mode", "0", "name", "家");
		post("ef/setElectFence.action", "areaNumber", "2", "locationInfo", "116.3,39.95", "scope", "800", "mode", "1", "name", "学校");
		SafeArea s = open(R.id.ib_area, SafeArea.class);
		ListView list = s.findViewById(R.id.arealist);
		waitUntil(() -> list.getChildCount() == 2);
		assertEquals(View.GONE, s.findViewById(R.id.addarea).getVisibility());
		assertEquals("学校", text(list.getChildAt(1), R.id.areaname));
		assertEquals("范围：800米", text(list.getChildAt(1), R.id.areascope));
		list.getChildAt(1).findViewById(R.id.showarea).performClick();
		// Showing a fence adds three overlays in order: circle, text label and marker, all for the
		// clicked row's fence.
		waitUntil(() -> overlays(s).size() == 3);
		CircleOptions circle = (CircleOptions) overlays(s).get(0).getOptions();
		// The radius is the seeded scope 800. locationInfo is "lon,lat", so "116.3,39.95" becomes
		// latitude 39.95 and longitude 116.3.
		assertEquals(800, circle.getRadius());
		assertEquals(39.95, circle.getCenter().latitude, 1e-9);
		assertEquals(116.3, circle.getCenter().longitude, 1e-9);
		assertEquals("学校", ((TextOptions) overlays(s).get(1).getOptions()).getText());
		assertEquals("学校", ((MarkerOptions) overlays(s).get(2).getOptions()).getTitle());
		list.getChildAt(0).findViewById(R.id.deletearea).performClick();
		// The positive button confirms the delete of row 0, slot 1. With a slot free again, the
		// add button returns.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> ShadowToast.showedToast("删除区域成功") && list.getChildCount() == 1
				&& s.findViewById(R.id.addarea).getVisibility() == View.VISIBLE);
		assertEquals("学校", text(list.getChildAt(0), R.id.areaname));
		// Checks the server side too: slot 1 must be gone from the backend, not only from the
		// list.
		assertFalse(post("ef/searchElectFence.action").contains("\"areaNum\":\"1\""));
	}

	@Test
	public void addSafeAreaPostsTappedCentreRadiusModeAndName() {
		SafeArea s = open(R.id.ib_area, SafeArea.class);
		// With no fences the screen toasts instead of listing. Waiting for that toast marks the
		// load as finished before add is clicked.
		waitUntil(() -> "未设置过安全区域".equals(ShadowToast.getTextOfLatestToast()));
		click(s, R.id.addarea);
		AddSafeArea add = follow(s, AddSafeArea.class);
		assertEquals("类型：家", text(add, R.id.tv_flag));
		MapView map = add.findViewById(R.id.bmapView);
		// The tap is off-centre so that it moves the picked point. The shown coordinates are read
		// back and later compared exactly with the posted locationbd.
		tap(map, map.getWidth() / 2 + 60, map.getHeight() / 2 - 40);
		String lon = text(add, R.id.lonText), lat = text(add, R.id.latText);
		assertNotEquals("116.467183", lon);
		((SeekBar) add.findViewById(R.id.seekBar1)).setProgress(300);
		assertEquals("300米", text(add, R.id.tv_scope));
		// radioBtn2 becomes model 1 in the stored fence. The radio index is always the model plus
		// one (radioBtn1 is 0, radioBtn3 is 2).
		click(add, R.id.radioBtn2);
		type(add, R.id.et_name, "外婆家");
		click(add, R.id.addsafearea);
		// Saving finishes AddSafeArea and starts a new SafeArea, which reloads the list from the
		// server.
		waitUntil(() -> add.isFinishing());
		SafeArea back = follow(add, SafeArea.class);
		ListView list = back.findViewById(R.id.arealist);
		waitUntil(() -> list.getChildCount() == 1);
		assertEquals("外婆家", text(list.getChildAt(0), R.id.areaname));
		assertEquals("范围：300米", text(list.getChildAt(0), R.id.areascope));
		// locationbd keeps the lon,lat order of the screen fields. areaNum 1 is the first free
		// slot, since no fence existed.
		assertEquals("[{\"locationbd\":\"" + lon + "," + lat + "\",\"scope\":\"300\",\"model\":\"1\",\"name\":\"外婆家\",\"areaNum\":\"1\"}]",
				post("ef/searchElectFence.action"));
	}

	@Test
	public void updateSafeAreaOpensWithFenceAndPostsChanges() {
		// Mode 2 is seeded so the update screen must check radioBtn3.
		post("ef/setElectFence.action", "areaNumber", "1", "locationInfo", "116.4,39.9", "scope", "500", "mode", "2", "name", "家");
		SafeArea s = open(R.id.ib_area, SafeArea.class);
		ListView list = s.findViewById(R.id.arealist);
		waitUntil(() -> list.getChildCount() == 1);
		list.getChildAt(0).findViewById(R.id.updatearea).performClick();
		UpdateSafeArea u = follow(s, UpdateSafeArea.class);
		// All prefilled fields are joined with "|" in one assertion, so a mismatch prints the
		// whole screen state at once.
		assertEquals("修改安全区域|116.4|39.9|500米|类型：家|家|修改", text(u, R.id.tv_title) + "|" + text(u, R.id.lonText) + "|"
				+ text(u, R.id.latText) + "|" + text(u, R.id.tv_scope) + "|" + text(u, R.id.tv_flag) + "|"
				+ text(u, R.id.et_name) + "|" + text(u, R.id.addsafearea));
		assertEquals(500, ((SeekBar) u.findViewById(R.id.seekBar1)).getProgress());
		assertTrue(((CompoundButton) u.findViewById(R.id.radioBtn3)).isChecked());
		((SeekBar) u.findViewById(R.id.seekBar1)).setProgress(650);
		click(u, R.id.radioBtn1);
		type(u, R.id.et_name, "新家");
		click(u, R.id.addsafearea);
		waitUntil(() -> u.isFinishing());
		SafeArea back = follow(u, SafeArea.class);
		ListView list2 = back.findViewById(R.id.arealist);
		waitUntil(() -> list2.getChildCount() == 1);
		assertEquals("新家|范围：650米", text(list2.getChildAt(0), R.id.areaname) + "|" + text(list2.getChildAt(0), R.id.areascope));
		// The location is unchanged because the map was never tapped. The same areaNum 1 shows the
		// fence was replaced, not added: scope 650, model 0 from radioBtn1, new name.
		assertEquals("[{\"locationbd\":\"116.4,39.9\",\"scope\":\"650\",\"model\":\"0\",\"name\":\"新家\",\"areaNum\":\"1\"}]",
				post("ef/searchElectFence.action"));
	}

	/** With the server down, the add and update posts and the list's load close their dialogs and say so. */
	@Test
	public void safeAreaFailuresCloseTheDialogs() {
		// Both editors are opened while the backend is still up. After the stop, only their saves
		// and the final list load meet a dead server.
		post("ef/setElectFence.action", "areaNumber", "1", "locationInfo", "116.4,39.9", "scope", "500", "mode", "0", "name", "家");
		SafeArea s = open(R.id.ib_area, SafeArea.class);
		ListView list = s.findViewById(R.id.arealist);
		waitUntil(() -> list.getChildCount() == 1);
		list.getChildAt(0).findViewById(R.id.updatearea).performClick();
		UpdateSafeArea u = follow(s, UpdateSafeArea.class);
		click(s, R.id.addarea);
		AddSafeArea add = follow(s, AddSafeArea.class);
		backend.stop();
		click(add, R.id.addsafearea);
		waitUntil(() -> noDialogShowing() && ShadowToast.showedToast("未增加成功，请重试"));
		// Clears the toast record so the second wait cannot pass on the first save's failure
		// toast.
		ShadowToast.reset();
		click(u, R.id.addsafearea); // no field holds focus
		waitUntil(() -> noDialogShowing() && ShadowToast.showedToast("未增加成功，请重试"));
		// A failed save leaves each editor open so the user can retry.
		assertFalse(add.isFinishing() || u.isFinishing());
		open(R.id.ib_area, SafeArea.class);
		// The list load reports failure with its own text, different from the save failure text.
		waitUntil(() -> noDialogShowing() && ShadowToast.showedToast("网络异常，请稍候重试"));
	}

	/** The free slot follows the existing fence; a slot-2 add is "学校"; seek bar before a tap keeps the radius. */
	@Test
	public void safeAreaSlotFollowsExistingFence() {
		// Only slot 2 is taken, so the add screen must choose slot 1 and its first type.
		post("ef/setElectFence.action", "areaNumber", "2", "locationInfo", "116.4,39.9", "scope", "500", "mode", "0", "name", "b");
		SafeArea s = open(R.id.ib_area, SafeArea.class);
		waitUntil(() -> ((ListView) s.findViewById(R.id.arealist)).getChildCount() == 1);
		click(s, R.id.addarea);
		assertEquals("类型：家", text(follow(s, AddSafeArea.class), R.id.tv_flag));
		// The fences are swapped through direct posts so that only slot 1 is taken for the second
		// pass.
		post("ef/deleteElectFence.action", "areaNumber", "2");
		post("ef/setElectFence.action", "areaNumber", "1", "locationInfo", "116.4,39.9", "scope", "500", "mode", "0", "name", "a");
		SafeArea s2 = open(R.id.ib_area, SafeArea.class);
		waitUntil(() -> ((ListView) s2.findViewById(R.id.arealist)).getChildCount() == 1);
		click(s2, R.id.addarea);
		AddSafeArea add = follow(s2, AddSafeArea.class);
		// Slot 2 selects the second type, and that type's label also prefills the name field.
		assertEquals("类型：学校|学校", text(add, R.id.tv_flag) + "|" + text(add, R.id.et_name));
		// One overlay exists before any tap, so the circle drawn on the tap is the second overlay.
		assertEquals(1, overlays(add).size());
		((SeekBar) add.findViewById(R.id.seekBar1)).setProgress(250);
		MapView map = add.findViewById(R.id.bmapView);
		tap(map, map.getWidth() / 2 - 50, map.getHeight() / 2 + 30);
		CircleOptions c = (CircleOptions) overlays(add).get(1).getOptions();
		assertEquals(250, c.getRadius());
		// The circle's centre is the tapped point, the same one shown in the latitude field.
		assertEquals(Double.parseDouble(text(add, R.id.latText)), c.getCenter().latitude, 1e-9);
		click(add, R.id.radioBtn3);
		click(add, R.id.addsafearea);
		waitUntil(() -> add.isFinishing());
		String fences = post("ef/searchElectFence.action");
		// endsWith is used because the slot-1 fence is listed first. The new fence has model 2
		// from radioBtn3 and areaNum 2.
		assertTrue(fences, fences.endsWith("\"scope\":\"250\",\"model\":\"2\",\"name\":\"学校\",\"areaNum\":\"2\"}]"));
	}

	// ---- alarms

	@Test
	public void alarmsLoadAndSaveFromTimePicker() {
		// Alarms are three comma-separated slots, each "HH:mm" followed by ".1" when switched on
		// or ".0" when off. Here the middle slot is off.
		post("alarm/setAlarm.action", "alarm", "06:30.1,12:00.0,21:15.1");
		BuarterBell b = open(R.id.ib_bellset, BuarterBell.class);
		// The third slot's text is set last, so waiting for it means the whole load is shown.
		waitUntil(() -> text(b, R.id.quarterBell_text3).equals("21:15"));
		// alarms() gives slot 1's time and then the three switch states, so slot 2 shows false.
		assertEquals("06:30 true false true", alarms(b));
		// Switching slot 2 on enables its time text. Clicking that text then opens the picker, and
		// pickTime sets 07:05.
		click(b, R.id.setting_time_btn22);
		click(b, R.id.quarterBell_text2);
		pickTime(7, 5);
		click(b, R.id.sure_btn2);
		waitUntil(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
		// Only slot 2 changed: 7 and 5 are zero-padded to "07:05", and its flag became ".1".
		assertEquals("06:30.1,07:05.1,21:15.1", post("alarm/searchAlarm.action"));
		BuarterBell again = open(R.id.ib_bellset, BuarterBell.class);
		waitUntil(() -> text(again, R.id.quarterBell_text2).equals("07:05"));
		assertEquals("06:30 true true true", alarms(again));
	}

	/** No alarm yet: toast, slots off; a switch that is off sends ".0" even with a time; no padding from 10 up. */
	@Test
	public void alarmWithoutSavedTimesAndSwitchedOffSlot() {
		BuarterBell b = open(R.id.ib_bellset, BuarterBell.class);
		waitUntil(() -> "本用户尚未设置闹铃".equals(ShadowToast.getTextOfLatestToast()));
		// Without a saved alarm every slot shows 00:00 switched off, and its time text is
		// disabled.
		assertEquals("00:00 false false false", alarms(b));
		assertFalse(b.findViewById(R.id.quarterBell_text1).isEnabled());
		click(b, R.id.setting_time_btn21);
		click(b, R.id.quarterBell_text1);
		pickTime(12, 30);
		// Switching slot 1 off after picking 12:30 keeps the time but sends ".0". Slot 3 is
		// switched on with no time picked, so it sends "00:00.1".
		click(b, R.id.setting_time_btn21);
		assertFalse(b.findViewById(R.id.quarterBell_text1).isEnabled());
		click(b, R.id.setting_time_btn23);
		click(b, R.id.sure_btn2);
		waitUntil(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("12:30.0,00:00.0,00:00.1", post("alarm/searchAlarm.action"));
	}

	// ---- family numbers

	@Test
	public void familyNumbersLoadSaveAndReload() {
		// sos holds the three extra numbers as "sos_numN=value" pairs for N from 2 to 4. listenNo
		// is empty, so the monitor field loads blank.
		post("bindPhone/addBindPhone.action", "masterNo", "13800000000", "listenNo", "", "sos", "sos_num2=13500000001,sos_num3=,sos_num4=");
		FamilyMembersActivity f = open(R.id.ib_family_member, FamilyMembersActivity.class);
		waitUntil(() -> text(f, R.id.main_number).equals("13800000000"));
		// family() joins the five fields as main|monitor|first|second|third.
		assertEquals("13800000000||13500000001||", family(f));
		type(f, R.id.Monitor_number, "13800000009");
		// An area-coded landline, 0755-12345678, passes the number check.
		type(f, R.id.second_number, "0755-12345678");
		click(f, R.id.save);
		waitUntil(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
		// Save posts sos_num3 from second_number and listenNo from Monitor_number. The unchanged
		// numbers go back as loaded.
		assertEquals("{\"state\":\"1\",\"masterNo\":\"13800000000\",\"sos\":\"sos_num2=13500000001,sos_num3=0755-12345678,sos_num4=\",\"listenNo\":\"13800000009\"}",
				post("bindPhone/searchBindPhone.action"));
		FamilyMembersActivity again = open(R.id.ib_family_member, FamilyMembersActivity.class);
		waitUntil(() -> text(again, R.id.main_number).equals("13800000000"));
		assertEquals("13800000000|13800000009|13500000001|0755-12345678|", family(again));
	}

	/** A malformed number is cleared with the hint when focus leaves it, also by save's own focus walk. */
	@Test
	public void familyNumberPatternClearsMalformedWithHint() {
		post("bindPhone/addBindPhone.action", "masterNo", "13800000000");
		FamilyMembersActivity f = open(R.id.ib_family_member, FamilyMembersActivity.class);
		waitUntil(() -> text(f, R.id.main_number).equals("13800000000"));
		// Typing into the next field takes focus from main_number, which triggers its check:
		// "12345" is cleared and the hint replaces it.
		type(f, R.id.main_number, "12345");
		type(f, R.id.Monitor_number, "1381234567a");
		assertEquals("", text(f, R.id.main_number));
		assertEquals("手机号码格式不正确", ((TextView) f.findViewById(R.id.main_number)).getHint().toString());
		type(f, R.id.first_number, "13912345678");
		type(f, R.id.second_number, "12345678");
		// A 13-digit number stays while the field keeps focus. Only save's focus walk checks and
		// clears it, as shown after save_main.
		type(f, R.id.three_number, "1234567890123");
		assertEquals("||13912345678|12345678|1234567890123", family(f));
		click(f, R.id.save_main);
		waitUntil(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("||13912345678|12345678|", family(f));
		assertEquals("手机号码格式不正确", ((TextView) f.findViewById(R.id.three_number)).getHint().toString());
		// The cleared monitor number is posted as an empty listenNo. The 8-digit number and the
		// 11-digit mobile number are both kept.
		assertTrue(post("bindPhone/searchBindPhone.action").contains("\"sos\":\"sos_num2=13912345678,sos_num3=12345678,sos_num4=\",\"listenNo\":\"\""));
	}

	// ---- positioning mode

	@Test
	public void positioningIntervalIsSetWithCountdown() {
		UserInfoActivity u = open(R.id.ib_loca_setting, UserInfoActivity.class);
		// The header shows the logged-in user name and the product serial from the harness.
		assertEquals("demo|" + DEMO_SERIAL, text(u, R.id.user_name) + "|" + text(u, R.id.product_serialNumber));
		// The screen's own load dialog must close before controls are clicked, or the later dialog
		// check could see it.
		waitUntil(AppHarness::noDialogShowing);
		assertEquals(View.GONE, u.findViewById(R.id.lay_anquan).getVisibility());
		click(u, R.id.radioBtn3);
		// Setting shows a progress dialog whose message counts down in seconds. The wait looks for
		// any showing dialog with that suffix.
		click(u, R.id.gps_set);
		waitUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
				&& String.valueOf(shadowOf((ProgressDialog) d).getMessage()).endsWith("秒⋯⋯")));
		// radioBtn3 posts gps 600 and leaves lbs at 1.
		waitUntil(() -> post("gps/searchLbs.action").equals("{\"state\":\"1\",\"lbs\":\"1\",\"gps\":\"600\"}"));
		waitUntil(AppHarness::noDialogShowing);
		assertTrue(((CompoundButton) u.findViewById(R.id.radioBtn3)).isChecked());
	}

	/** lbs 0/1 and gps 10/300/600 map to the controls; the mode button flips lbs; an unknown watch gives "设置失败". */
	@Test
	public void positioningModeMapping() {
		// lbs 0 shows the lay_anquan panel with anquan on and gps off. gps 300 checks radioBtn2.
		post("gps/setLbs.action", "lbs", "0", "gps", "300");
		UserInfoActivity u = open(R.id.ib_loca_setting, UserInfoActivity.class);
		View lay = u.findViewById(R.id.lay_anquan);
		waitUntil(() -> lay.getVisibility() == View.VISIBLE);
		assertTrue(((CompoundButton) u.findViewById(R.id.radioBtn2)).isChecked());
		assertEquals(R.drawable.ji_on, bg(u, R.id.anquan_contral));
		assertEquals(R.drawable.ji_off, bg(u, R.id.gps_contral));
		// The gps control sets lbs to 1, hides the panel and keeps the interval at 300.
		click(u, R.id.gps_contral);
		waitUntil(() -> lay.getVisibility() == View.GONE);
		assertEquals(R.drawable.ji_on, bg(u, R.id.gps_contral));
		assertEquals("{\"state\":\"1\",\"lbs\":\"1\",\"gps\":\"300\"}", post("gps/searchLbs.action"));
		waitUntil(AppHarness::noDialogShowing);
		// Pointing the stored product at a serial the backend does not know makes the screen's
		// load fail.
		prefs().edit().putString("user_product", "86000000000009").commit();
		launch(UserInfoActivity.class);
		waitUntil(() -> "设置失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	// ---- pedometer

	@Test
	public void pedometerShowsTodayAndPickedDay() {
		Jibuqi j = open(R.id.ib_jibuqi, Jibuqi.class);
		// Today's count comes from the backend's demo data. The mileage is kilometres with three
		// decimals, so 2.468 is 2468 metres.
		waitUntil(() -> text(j, R.id.steps).equals("3456"));
		assertEquals("2.468", text(j, R.id.mileage));
		// pickDate chooses yesterday in the date dialog, which starts a search for that day.
		pickDate(j, LocalDate.now().minusDays(1));
		waitUntil(() -> text(j, R.id.steps).equals("8021"));
		assertEquals("5.610", text(j, R.id.mileage));
	}

	/** Metres under 1000 show as "0.xxx"; each date pick searches its own day; no data toasts and shows zero. */
	@Test
	public void pedometerKilometresEachPickAndNoData() {
		Jibuqi j = open(R.id.ib_jibuqi, Jibuqi.class);
		waitUntil(() -> text(j, R.id.steps).equals("3456"));
		pickDate(j, LocalDate.now().minusDays(4));
		waitUntil(() -> text(j, R.id.steps).equals("560"));
		assertEquals("0.390", text(j, R.id.mileage));
		pickDate(j, LocalDate.now().minusDays(2));
		waitUntil(() -> text(j, R.id.steps).equals("12034"));
		assertEquals("8.420", text(j, R.id.mileage));
		pickDate(j, LocalDate.now().minusDays(3));
		waitUntil(() -> "当天没有数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0|0.000", text(j, R.id.steps) + "|" + text(j, R.id.mileage));
		// With the backend stopped, the same kind of pick closes its dialog and shows the network
		// failure toast.
		backend.stop();
		pickDate(j, LocalDate.now().minusDays(2));
		waitUntil(() -> noDialogShowing() && "网络异常，请稍候重试".equals(ShadowToast.getTextOfLatestToast()));
	}

	// ---- software update and about

	@Test
	public void softwareUpdateOpensDownloadPageOnlyForNewerVersion() {
		loggedInAsDemo();
		FunctionActivity f = launch(FunctionActivity.class);
		click(f, R.id.ib_software_update);
		// At the current version the check finds nothing and starts no activity.
		waitUntil(() -> "没有更新".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(f).peekNextStartedActivity());
		// setVersion(2) makes the backend report a newer version, so the next check opens an
		// ACTION_VIEW intent for the download page.
		backend.setVersion(2);
		click(f, R.id.ib_software_update);
		Intent view = waitForStart(f);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.pgyer.com/childLocation-Android", view.getDataString());
	}

	@Test
	public void aboutShowsStyledHeadingsAndLinks() {
		AboutUsOne a = open(R.id.ib_about_us, AboutUsOne.class);
		TextView t1 = a.findViewById(R.id.tv_content), t2 = a.findViewById(R.id.tv_content2);
		// Each heading carries both a size span and a style span. spans() lists the trimmed text
		// each one covers.
		assertEquals("[公司简介, 经营理念, 公司产品]", spans(t1, RelativeSizeSpan.class).toString());
		assertEquals("[公司简介, 经营理念, 公司产品]", spans(t1, StyleSpan.class).toString());
		assertEquals("[用人理念, 联系我们]", spans(t2, RelativeSizeSpan.class).toString());
		// t2 has one extra StyleSpan that has no size span over the same text.
		assertEquals("[用人理念, 联系我们, 示例城星海云创电子科技控股集团]", spans(t2, StyleSpan.class).toString());
		// URL spans are checked as visible text plus target. Phone numbers use tel: targets.
		assertEquals("[0000-00000000 tel:0000-00000000, 400-0000-000 tel:400-0000-000, http://www.sample.example http://www.sample.example]",
				spans(t2, URLSpan.class).toString());
		// The links only react to taps when the view uses LinkMovementMethod.
		assertTrue(t2.getMovementMethod() instanceof LinkMovementMethod);
	}

	// ---- helpers

	private <T extends Activity> T open(int row, Class<T> type) {
		// Logs in before every launch so the menu has a user. follow then takes the activity that
		// the row click started.
		loggedInAsDemo();
		FunctionActivity f = launch(FunctionActivity.class);
		click(f, row);
		return follow(f, type);
	}

	private static List<Overlay> overlays(Activity a) {
		return map(a).getOverlays();
	}

	/**
	 * Gives slot 1's time followed by all three switch states. The other slots' times are read
	 * directly by the tests.
	 */
	private static String alarms(Activity b) {
		return text(b, R.id.quarterBell_text1) + " " + ((CompoundButton) b.findViewById(R.id.setting_time_btn21)).isChecked()
				+ " " + ((CompoundButton) b.findViewById(R.id.setting_time_btn22)).isChecked()
				+ " " + ((CompoundButton) b.findViewById(R.id.setting_time_btn23)).isChecked();
	}

	private void pickTime(int hour, int minute) {
		// Takes the latest alert dialog, which must be the time picker opened by the click just
		// before. Idling afterwards runs the updates that the positive button posts.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		TimePicker p = d.findViewById(R.id.time_picker);
		p.setHour(hour);
		p.setMinute(minute);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void pickDate(Jibuqi j, LocalDate date) {
		// Each call reopens the dialog from search_history, so every pick searches its own day.
		click(j, R.id.search_history);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months run from 0 to 11 and LocalDate months from 1 to 12, hence the
		// minus one.
		d.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String family(Activity f) {
		return text(f, R.id.main_number) + "|" + text(f, R.id.Monitor_number) + "|" + text(f, R.id.first_number) + "|"
				+ text(f, R.id.second_number) + "|" + text(f, R.id.three_number);
	}

	/**
	 * Returns the resource id the background drawable was created from, via the Robolectric
	 * shadow, so it can be compared with R.drawable ids.
	 */
	private static int bg(Activity a, int id) {
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/**
	 * Collects the trimmed text under each span of the given type. URL spans add their URL after a
	 * space, so the text and the target are checked together.
	 */
	private static List<String> spans(TextView t, Class<?> type) {
		// Throws ClassCastException if the view holds plain text without spans.
		Spanned s = (Spanned) t.getText();
		List<String> out = new ArrayList<>();
		for (Object span : s.getSpans(0, s.length(), type)) {
			String covered = s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString().trim();
			out.add(span instanceof URLSpan ? covered + " " + ((URLSpan) span).getURL() : covered);
		}
		return out;
	}
}
