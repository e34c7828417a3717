/*
 * Tests the map screen: the saved last position as a goal marker with its address line, battery,
 * following and real-time locating of the watch, listening, map and list toggles, the route screen
 * and request failures. open writes the login, the watch serial and the last latitude and
 * longitude into preferences before launching MainActivity. The test therefore fixes the screen's
 * whole starting state. goal treats the newest marker as the watch position. backend.report moves
 * the watch on the server, so the test can check that following updates the map.
 */
package com.dralarel.xunbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.dralarel.xunbao.activity.FamilyMembersActivity;
import com.dralarel.xunbao.activity.FunctionActivity;
import com.dralarel.xunbao.activity.MainActivity;
import com.dralarel.xunbao.activity.SpeechActivity;
import com.dralarel.xunbao.activity.ToHereActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppHarness {
	/**
	 * A serial with no position or battery data on the backend, which drives the failure toasts.
	 */
	private static final String NO_DATA_SERIAL = "86000000000003";
	/**
	 * A serial the backend does not know, so real-time locating fails on it.
	 */
	private static final String UNKNOWN_SERIAL = "86000000000009";
	/**
	 * The position the backend holds for DEMO_SERIAL before any report. It is what following shows
	 * first.
	 */
	private static final LatLng DEMO_LATEST = new LatLng(39.9110, 116.4012);

	@Test
	public void lastPositionShowsGoalMarkerAndAddress() {
		MainActivity main = open(DEMO_SERIAL, "39.9", "116.4");
		// The seeded strings "39.9" and "116.4" become the goal marker's position, with the goal
		// icon.
		assertEquals(new LatLng(39.9, 116.4), goal(main));
		assertEquals(R.drawable.goal, ((MarkerOptions) markers(main).get(0).getOptions()).getIcon().getResourceId());
		assertEquals(17f, map(main).getZoom(), 0);
		// The address line shows latitude then longitude to five decimals: 39.9 becomes 39.90000.
		waitUntil(() -> text(main, R.id.tv_adress).equals("北纬39.90000 东经116.40000附近"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_adress).getVisibility());
	}

	@Test
	public void withoutLastPositionOnlyTheZoomIsSet() throws Exception {
		MainActivity main = open(DEMO_SERIAL, "", "");
		// Lets startup work run first, so the empty checks cannot pass before the screen has
		// finished loading.
		settle();
		assertTrue(map(main).getOverlays().isEmpty());
		// With no last position, neither a marker nor a map centre is set. Only the zoom level is.
		assertNull(map(main).getCenter());
		assertEquals(17f, map(main).getZoom(), 0);
		assertEquals(View.GONE, main.findViewById(R.id.tv_adress).getVisibility());
	}

	@Test
	public void batteryShowsPercent() {
		MainActivity main = open(DEMO_SERIAL, "", "");
		waitUntil(() -> text(main, R.id.electric_text).equals("76%"));
		assertEquals(main.getResources().getColor(R.color.black), color(main, R.id.electric_text));
	}

	@Test
	public void batteryIsRedUnder20AndAMissingReportToasts() {
		MainActivity low = open(LISI_SERIAL, "", "");
		// The LISI_SERIAL watch reports 15%, under 20, so the text turns red.
		waitUntil(() -> text(low, R.id.electric_text).equals("15%"));
		assertEquals(low.getResources().getColor(R.color.red), color(low, R.id.electric_text));
		MainActivity none = open(NO_DATA_SERIAL, "", "");
		waitUntil(() -> ShadowToast.showedToast("电量查询失败"));
		// When the battery query fails, the label keeps its plain text with no percentage.
		assertEquals("电量", text(none, R.id.electric_text));
	}

	@Test
	public void followMovesTheMarkerUntilStopped() {
		MainActivity main = open(DEMO_SERIAL, "", "");
		click(main, R.id.gpsloca);
		waitUntil(() -> DEMO_LATEST.equals(goal(main)));
		// report takes longitude before latitude, while LatLng takes latitude first: (116.42,
		// 39.93) becomes LatLng(39.93, 116.42).
		backend.report(DEMO_SERIAL, 116.42, 39.93);
		waitUntil(() -> new LatLng(39.93, 116.42).equals(goal(main)));
		// to the voice screen and back: following and the own location go on
		Instrumentation system = ShadowInstrumentation.getInstrumentation();
		click(main, R.id.function_yuyin);
		system.callActivityOnPause(main);
		system.callActivityOnStop(main);
		follow(main, SpeechActivity.class).finish();
		system.callActivityOnRestart(main);
		system.callActivityOnStart(main);
		system.callActivityOnResume(main);
		backend.report(DEMO_SERIAL, 116.43, 39.94);
		waitUntil(() -> new LatLng(39.94, 116.43).equals(goal(main)));
		// The location set here becomes the route start, as the startlat extra of the next started
		// activity shows.
		simulateOwnLocation(39.88, 116.38);
		click(main, R.id.tv_adress);
		assertEquals(39.88, shadowOf(main).getNextStartedActivity().getDoubleExtra("startlat", 0), 0);
		click(main, R.id.gpsloca);
		// Stopping follow must end the polling thread, which is found by its "$searchThread"
		// class-name suffix. Afterwards exactly one marker is left.
		waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().endsWith("$searchThread")));
		assertEquals(1, markers(main).size());
	}

	@Test
	public void followWithoutPositionToasts() {
		MainActivity main = open(NO_DATA_SERIAL, "", "");
		click(main, R.id.gpsloca);
		waitUntil(() -> ShadowToast.showedToast("没有查询到相关信息"));
		// The second click stops following, and no marker was ever added.
		click(main, R.id.gpsloca);
		assertTrue(markers(main).isEmpty());
	}

	@Test
	public void realTimeLocateMovesTheMarkerAndClosesTheCountdown() {
		MainActivity main = open(DEMO_SERIAL, "", "");
		backend.report(DEMO_SERIAL, 116.45, 39.95);
		click(main, R.id.ib_loca);
		// The latest dialog right after the click is the countdown.
		ProgressDialog countdown = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The reported position arrives, and the countdown is dismissed while its message still
		// shows the starting 30 seconds.
		waitUntil(() -> new LatLng(39.95, 116.45).equals(goal(main)) && !countdown.isShowing());
		assertTrue(shadowOf(countdown).hasBeenDismissed());
		assertEquals("30秒！", shadowOf(countdown).getMessage().toString());
	}

	@Test
	public void realTimeLocateOfUnknownWatchToasts() {
		MainActivity main = open(UNKNOWN_SERIAL, "", "");
		click(main, R.id.ib_loca);
		waitUntil(() -> ShadowToast.showedToast("实时查询失败，请重试"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(markers(main).isEmpty());
	}

	@Test
	public void listenWithNumberAsksTheWatchToCall() {
		post("bindPhone/addBindPhone.action", "listenNo", "13800000000");
		MainActivity main = open(DEMO_SERIAL, "", "");
		click(main, R.id.monitor_switch);
		waitUntil(() -> ShadowToast.showedToast("监听成功，请等待电话"));
		// The backend counts listen requests per serial, so exactly one call request reached it.
		assertEquals(1, backend.listenRequests(DEMO_SERIAL));
	}

	@Test
	public void listenWithoutNumberOpensFamilyMembers() throws Exception {
		MainActivity main = open(DEMO_SERIAL, "", "");
		click(main, R.id.monitor_switch);
		waitUntil(() -> ShadowToast.showedToast("你还为设置监听号码，请到亲情号页面进行设置"));
		follow(main, FamilyMembersActivity.class);
		// Without a listen number, the screen opens the family page and sends no request.
		assertEquals(0, backend.listenRequests(DEMO_SERIAL));
	}

	@Test
	public void togglesSwitchMapTypeToolsAndShortcuts() throws Exception {
		MainActivity main = open(DEMO_SERIAL, "", "");
		click(main, R.id.ib_sate);
		assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map(main).getMapType());
		// The satellite button's background shows the type that a click switches to next.
		assertEquals(R.drawable.normal, shadowOf(main.findViewById(R.id.ib_sate).getBackground()).getCreatedFromResId());
		click(main, R.id.ib_sate);
		assertEquals(BaiduMap.MAP_TYPE_NORMAL, map(main).getMapType());
		assertEquals(R.drawable.sate, shadowOf(main.findViewById(R.id.ib_sate).getBackground()).getCreatedFromResId());
		int[] tools = { R.id.gpsloca, R.id.monitor_switch, R.id.ib_loca };
		// list_switch hides the three tool buttons and shows them again on the second click.
		click(main, R.id.list_switch);
		for (int id : tools) assertEquals(View.GONE, main.findViewById(id).getVisibility());
		click(main, R.id.list_switch);
		for (int id : tools) assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
		waitUntil(() -> ShadowToast.showedToast("尚未有关联账户"));
		click(main, R.id.list_guanlian);
		// The linked account is added between two clicks, so only the later click's load can show
		// "lisi".
		post("assAccount/addAccount.action", "userName", "lisi", "password", "abc123");
		click(main, R.id.list_guanlian);
		waitUntil(() -> text(main, R.id.guanlian_name1).equals("lisi"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.guanlian_1).getVisibility());
		// A further click hides both the linked entry and its name.
		click(main, R.id.list_guanlian);
		assertEquals(View.GONE, main.findViewById(R.id.guanlian_1).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.guanlian_name1).getVisibility());
	}

	@Test
	public void routeFromAddressOrMarkerOpensToHere() throws Exception {
		// The own location is set before launch so the route has a start point.
		simulateOwnLocation(39.88, 116.38);
		MainActivity main = open(DEMO_SERIAL, "39.9", "116.4");
		waitUntil(() -> main.findViewById(R.id.tv_adress).getVisibility() == View.VISIBLE);
		click(main, R.id.tv_adress);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ToHereActivity.class.getName(), intent.getComponent().getClassName());
		// The extras carry the own location as the start and the watch's last position as the end.
		assertEquals(Arrays.asList(39.88, 116.38, 39.9, 116.4), Arrays.asList(intent.getDoubleExtra("startlat", 0),
				intent.getDoubleExtra("startlon", 0), intent.getDoubleExtra("endlat", 0), intent.getDoubleExtra("endlon", 0)));

		MapView mapView = main.findViewById(R.id.bmapView);
		// The map projection turns the marker's position into a screen point, so the tap hits the
		// marker wherever the map is laid out.
		Point marker = map(main).getProjection().toScreenLocation(goal(main));
		tap(mapView, marker.x, marker.y);
		// Tapping the marker opens an info window whose text repeats the address line.
		assertEquals(text(main, R.id.tv_adress), ((TextView) infoWindowView(main).findViewById(R.id.the_child_loc)).getText().toString());
		Point window = map(main).getProjection().toScreenLocation(map(main).getInfoWindow().getPosition());
		// Tapping 5 px above the window's anchor hits the window itself, which closes it and
		// starts the route screen.
		tap(mapView, window.x, window.y - 5);
		assertNull(map(main).getInfoWindow());
		ToHereActivity route = follow(main, ToHereActivity.class);
		List<Overlay> overlays = map(route).getOverlays();
		// The route screen draws a start marker, an end marker and a straight polyline between
		// them, in that order.
		assertEquals(3, overlays.size());
		MarkerOptions start = (MarkerOptions) overlays.get(0).getOptions();
		MarkerOptions end = (MarkerOptions) overlays.get(1).getOptions();
		assertEquals(new LatLng(39.88, 116.38), start.getPosition());
		assertEquals(R.drawable.icon_st, start.getIcon().getResourceId());
		assertEquals(new LatLng(39.9, 116.4), end.getPosition());
		assertEquals(R.drawable.icon_en, end.getIcon().getResourceId());
		assertEquals(Arrays.asList(start.getPosition(), end.getPosition()),
				((PolylineOptions) overlays.get(2).getOptions()).getPoints());
	}

	@Test
	public void functionListKeepsTheLastPositionAndReturnsToTheMap() {
		MainActivity main = open(DEMO_SERIAL, "", "");
		click(main, R.id.gpsloca);
		waitUntil(() -> DEMO_LATEST.equals(goal(main)));
		// Leaving for the function list saves the position as strings with four decimals (39.911
		// becomes "39.9110") and finishes the map.
		click(main, R.id.function_list);
		assertEquals("39.9110", prefs().getString("latLast", ""));
		assertEquals("116.4012", prefs().getString("lonLast", ""));
		assertTrue(main.isFinishing());
		FunctionActivity functions = follow(main, FunctionActivity.class);
		// location_show2 starts a new MainActivity, which reads the saved position back into its
		// goal marker.
		click(functions, R.id.location_show2);
		assertTrue(functions.isFinishing());
		MainActivity back = follow(functions, MainActivity.class);
		assertEquals(DEMO_LATEST, goal(back));
		FunctionActivity again = launch(FunctionActivity.class);
		click(again, R.id.function_yuyin2);
		follow(again, SpeechActivity.class);
	}

	/** With the server down, each request's dialog closes and a toast tells of the failure. */
	@Test
	public void failedRequestsCloseTheirDialogs() {
		// The backend is stopped before launch, so the screen's own startup requests fail too.
		backend.stop();
		MainActivity main = open(DEMO_SERIAL, "", "");
		// 0 means no click: the first round checks the failures of the launch's own requests.
		int[] buttons = { 0, R.id.monitor_switch, R.id.ib_loca, R.id.gpsloca };
		for (int button : buttons) {
			if (button != 0) {
				click(main, button);
			}
			// Real-time locating has its own failure text, and every other request shows the
			// network failure text.
			String toast = button == R.id.ib_loca ? "实时查询失败，请重试" : "网络异常，请稍候重试";
			waitUntil(() -> noDialogShowing() && toast.equals(ShadowToast.getTextOfLatestToast()));
			// Resetting the toasts makes each round's wait see only its own toast.
			ShadowToast.reset();
		}
		click(main, R.id.gpsloca);
	}

	private void simulateOwnLocation(double lat, double lon) {
		// Builds a GPS location stamped with the current wall-clock and elapsed-realtime times.
		// The shadow LocationManager delivers it to listeners when the main looper idles.
		Location own = new Location(LocationManager.GPS_PROVIDER);
		own.setLatitude(lat);
		own.setLongitude(lon);
		own.setTime(System.currentTimeMillis());
		own.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(own);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MainActivity open(String serial, String lat, String lon) {
		loggedInAsDemo();
		// commit writes the values synchronously before the launch.
		prefs().edit().putString("user_product", serial).putString("latLast", lat).putString("lonLast", lon).commit();
		return launch(MainActivity.class);
	}

	private static List<Overlay> markers(Activity activity) {
		List<Overlay> overlays = map(activity).getOverlays();
		// Keeps only Marker overlays, dropping circles, text and polylines.
		overlays.removeIf(o -> !(o instanceof Marker));
		return overlays;
	}

	private static LatLng goal(Activity activity) {
		List<Overlay> markers = markers(activity);
		// The newest marker is the watch position. It returns null when there is none, which
		// equals comparisons handle.
		return markers.isEmpty() ? null : ((Marker) markers.get(markers.size() - 1)).getPosition();
	}

	private static int color(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getCurrentTextColor();
	}

	private static View infoWindowView(Activity activity) throws Exception {
		// The info window's view sits behind BitmapDescriptor's non-public getView, which is
		// reached by reflection. This throws if the map has no info window.
		java.lang.reflect.Method getView = BitmapDescriptor.class.getDeclaredMethod("getView");
		getView.setAccessible(true);
		return (View) getView.invoke(map(activity).getInfoWindow().getBitmapDescriptor());
	}

}
