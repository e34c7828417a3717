/*
 * Drives the account screens end to end against a live backend: login, remembered login,
 * registration, password recovery and change, associated accounts, change user, log out and exit.
 * The first group follows whole user journeys; the second checks the field rules and server
 * replies those journeys rest on. Each test launches a screen, acts through type and click, waits
 * with waitUntil for work done on other threads, and opens the next screen with follow. Results
 * are checked in the childLocation prefs, in toasts and dialogs, and in backend.isOnline for the
 * watch's online state.
 */
package com.dralarel.xunbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dralarel.xunbao.activity.ChangePasswordActivity;
import com.dralarel.xunbao.activity.ForgotPasswordActivity;
import com.dralarel.xunbao.activity.FunctionActivity;
import com.dralarel.xunbao.activity.Guanlian;
import com.dralarel.xunbao.activity.LoginActivity;
import com.dralarel.xunbao.activity.MainActivity;
import com.dralarel.xunbao.activity.RegisterActivity;
import com.dralarel.xunbao.network.ClientSendThread;
import com.dralarel.xunbao.network.NetworkService;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

public class AccountTest extends AppHarness {

	/**
	 * A successful login stores the watch serial and isOut "true", brings the watch online on the
	 * socket server, starts MainActivity and finishes the login screen.
	 */
	@Test
	public void logInOpensMainScreenAndTellsTheWatch() {
		// a Wi-Fi-only device: no mobile network info
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.account, "demo");
		type(login, R.id.password, "123456");
		click(login, R.id.login);
		// Peek leaves the intent queued, so follow can still take it below.
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		SharedPreferences sp = prefs();
		assertEquals(DEMO_SERIAL, sp.getString("user_product", ""));
		// loggedInAsDemo writes this same value when a test skips the real login.
		assertEquals("true", sp.getString("isOut", ""));
		waitUntil(() -> backend.isOnline(DEMO_SERIAL));
		follow(login, MainActivity.class);
		assertTrue(login.isFinishing());
	}

	/**
	 * After the user leaves with back twice, the serial is blanked and the watch goes offline. A
	 * new login screen then finds the box still ticked and starts MainActivity with no click,
	 * which restores the serial and the online state.
	 */
	@Test
	public void rememberedAccountLogsInByItselfAtTheNextStart() {
		LoginActivity login = launch(LoginActivity.class);
		click(login, R.id.choice_remember);
		MainActivity main = logIn(login, "demo", "123456");
		// the user leaves the app (back twice), which ends the session on the socket server
		back(main);
		back(main);
		assertTrue(main.isFinishing());
		// The default "?" shows that the key is still present and holds the empty string, rather
		// than having been removed.
		assertEquals("", prefs().getString("user_product", "?"));
		waitUntil(() -> !backend.isOnline(DEMO_SERIAL));
		LoginActivity next = launch(LoginActivity.class);
		assertTrue(((CheckBox) next.findViewById(R.id.choice_remember)).isChecked());
		// No click here: the remembered account must log in on its own.
		waitForStart(next);
		follow(next, MainActivity.class);
		assertEquals(DEMO_SERIAL, prefs().getString("user_product", ""));
		waitUntil(() -> backend.isOnline(DEMO_SERIAL));
	}

	/**
	 * A new account registers with serial 86000000000003, shows the success toast, and the
	 * register screen finishes into LoginActivity; logging in then stores that serial.
	 */
	@Test
	public void registeredAccountLogsIn() {
		LoginActivity login = launch(LoginActivity.class);
		click(login, R.id.register);
		RegisterActivity register = follow(login, RegisterActivity.class);
		register(register, "wangwu", "wang123", "wang123", "86000000000003", "13700000000");
		waitForStart(register);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		assertTrue(register.isFinishing());
		logIn(follow(register, LoginActivity.class), "wangwu", "wang123");
		assertEquals("86000000000003", prefs().getString("user_product", ""));
	}

	@Test
	public void forgottenPasswordIsShown() {
		LoginActivity login = launch(LoginActivity.class);
		click(login, R.id.forgot_password);
		ForgotPasswordActivity forgot = follow(login, ForgotPasswordActivity.class);
		assertEquals("您密码是：123456", askPassword(forgot, "demo", "13800000000"));
	}

	/**
	 * Changing the password while logged in shows a success dialog; confirming it clears the prefs
	 * and opens login, where only the new password is used.
	 */
	@Test
	public void changedPasswordLogsInAfterwards() {
		// the phone's own session on the socket server stays open; it does not lock the phone out
		logIn(launch(LoginActivity.class), "demo", "123456");
		waitUntil(() -> backend.isOnline(DEMO_SERIAL));
		ChangePasswordActivity change = openFromFunctions(R.id.ib_change_password,
				ChangePasswordActivity.class);
		// The dialog showing now is taken as the loading one, so the wait below ends only when a
		// result dialog replaces it.
		AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
		changePassword(change, "123456", "demo789", "demo789");
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != loading);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("密码修改成功，请点击确认到登录界面再次登录", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(change::isFinishing);
		// Confirming clears every saved pref, not just the password.
		assertTrue(prefs().getAll().isEmpty());
		logIn(follow(change, LoginActivity.class), "demo", "demo789");
	}

	/**
	 * With no links yet, opening the list toasts first. After lisi is added, one row shows that
	 * name, and its switch button starts MainActivity with lisi's serial and name in the prefs.
	 */
	@Test
	public void associatedAccountIsAddedListedAndSwitchedTo() {
		loggedInAsDemo();
		Guanlian guanlian = openFromFunctions(R.id.ib_relation_user, Guanlian.class);
		waitUntil(() -> "尚未有关联账户".equals(ShadowToast.getTextOfLatestToast()));
		addAssociated(guanlian, "lisi", "abc123");
		waitUntil(() -> "关联成功".equals(ShadowToast.getTextOfLatestToast()));
		ListView list = guanlian.findViewById(R.id.guanlianlist);
		waitUntil(() -> list.getChildCount() == 1);
		assertEquals("lisi", text(list.getChildAt(0), R.id.guanlian_name));
		list.getChildAt(0).findViewById(R.id.guanlian_qiehuan).performClick();
		waitForStart(guanlian);
		follow(guanlian, MainActivity.class);
		assertEquals(LISI_SERIAL, prefs().getString("user_product", ""));
		assertEquals("lisi", prefs().getString("user_name", ""));
	}

	@Test
	public void mainScreenShortcutSwitchesToAssociatedAccount() {
		// The link is made over HTTP before any screen opens, so MainActivity must load it into
		// the first shortcut slot by itself.
		assertEquals("success", post("assAccount/addAccount.action", "userName", "lisi", "password", "abc123"));
		loggedInAsDemo();
		MainActivity main = launch(MainActivity.class);
		TextView name1 = main.findViewById(R.id.guanlian_name1);
		waitUntil(() -> "lisi".equals(name1.getText().toString()));
		click(main, R.id.guanlian_1);
		waitForStart(main);
		follow(main, MainActivity.class);
		// Switching opens a fresh MainActivity and finishes the old one.
		assertTrue(main.isFinishing());
		assertEquals(LISI_SERIAL, prefs().getString("user_product", ""));
	}

	/**
	 * Log out from the second session's function list finishes that list and the first session's
	 * list too, and takes lisi's watch offline.
	 */
	@Test
	public void logOutTellsTheWatchAndClosesEveryScreen() {
		MainActivity main = logIn(launch(LoginActivity.class), "demo", "123456");
		click(main, R.id.function_list);
		FunctionActivity first = follow(main, FunctionActivity.class);
		// change user leaves the first function list open below the new session's screens
		click(first, R.id.ib_change_user);
		// A second session, as lisi, runs on top of the first function list, which stays open.
		main = logIn(follow(first, LoginActivity.class), "lisi", "abc123");
		waitUntil(() -> backend.isOnline(LISI_SERIAL));
		click(main, R.id.function_list);
		FunctionActivity functions = follow(main, FunctionActivity.class);
		click(functions, R.id.outLine);
		assertTrue(functions.isFinishing());
		assertTrue(first.isFinishing());
		waitUntil(() -> !backend.isOnline(LISI_SERIAL));
	}

	/**
	 * The first back press only warns with a toast; the second finishes the screen, blanks the
	 * serial and ends the watch's session on the socket server.
	 */
	@Test
	public void backTwiceOnFunctionListExits() {
		MainActivity main = logIn(launch(LoginActivity.class), "demo", "123456");
		waitUntil(() -> backend.isOnline(DEMO_SERIAL));
		click(main, R.id.function_list);
		FunctionActivity functions = follow(main, FunctionActivity.class);
		back(functions);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(functions.isFinishing());
		back(functions);
		assertTrue(functions.isFinishing());
		assertEquals("", prefs().getString("user_product", "?"));
		waitUntil(() -> !backend.isOnline(DEMO_SERIAL));
	}

	/**
	 * isCheck is set to true beforehand, so the assertion proves that change user turns it off.
	 * The login screen then keeps the account name and, after settling, has started nothing by
	 * itself.
	 */
	@Test
	public void changeUserOpensLoginThatWaits() throws InterruptedException {
		loggedInAsDemo();
		prefs().edit().putBoolean("isCheck", true).commit();
		FunctionActivity functions = launch(FunctionActivity.class);
		click(functions, R.id.ib_change_user);
		assertFalse(prefs().getBoolean("isCheck", true));
		LoginActivity login = follow(functions, LoginActivity.class);
		settle();
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("demo", text(login, R.id.account));
	}

	// ---------------------------------------------------------------- rules the jobs rest on

	@Test
	public void loginFieldChecksShowRedHintsAndSendNothing() throws InterruptedException {
		// Each field is checked when focus leaves it or on the login click, and an invalid value
		// is cleared and replaced by a red hint. Typing into password rejects "a"; moving back to
		// account rejects "12345"; returning to password flags the empty account; clicking login
		// with it still empty gives the format hint again; and a two-character password fails on
		// click. The final checks prove that nothing started and no wrong-password toast appeared.
		LoginActivity login = launch(LoginActivity.class);
		EditText name = login.findViewById(R.id.account), pwd = login.findViewById(R.id.password);
		click(login, R.id.login); // no field holds focus
		assertRedHint(name, "用户名必须为2-12位字母，数字或汉字！");
		type(login, R.id.account, "a");
		type(login, R.id.password, "12345");
		assertRedHint(name, "用户名必须为2-12位字母，数字或汉字！");
		type(login, R.id.account, "");
		assertRedHint(pwd, "密码必须6-11位字母或数字");
		type(login, R.id.password, "123456");
		assertRedHint(name, "账户号码不能为空");
		click(login, R.id.login);
		assertRedHint(name, "用户名必须为2-12位字母，数字或汉字！");
		type(login, R.id.account, "demo");
		type(login, R.id.password, "12");
		click(login, R.id.login);
		assertRedHint(pwd, "密码必须6-11位字母或数字");
		settle();
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(ShadowToast.showedToast("账户或密码错误，请从新输入"));
	}

	/**
	 * Three server outcomes, each shown as a toast on a screen that then starts nothing: a wrong
	 * password, an account whose watch another connection already holds online, and a socket
	 * server that no longer accepts connections.
	 */
	@Test
	public void loginServerRepliesShowToasts() throws Exception {
		LoginActivity login = launch(LoginActivity.class);
		tryLogIn(login, "demo", "654321");
		waitForToast("账户或密码错误，请从新输入");
		// another phone holds demo's watch online
		LoginActivity again = launch(LoginActivity.class);
		try (Socket otherPhone = new Socket("127.0.0.1", NetworkService.PORT, InetAddress.getByName("127.0.0.2"), 0)) {
			new ClientSendThread().start(otherPhone, 1, DEMO_SERIAL, "0000");
			waitUntil(() -> backend.isOnline(DEMO_SERIAL));
			tryLogIn(again, "demo", "123456");
			waitForToast("该账户已登录，请核对账户");
		}
		// only the socket side goes down: its listener is closed, the HTTP side keeps answering
		Field server = Backend.class.getDeclaredField("server");
		server.setAccessible(true);
		((Closeable) server.get(backend)).close();
		LoginActivity down = launch(LoginActivity.class);
		tryLogIn(down, "lisi", "abc123");
		waitForToast("连接不上服务器");
		assertNull(shadowOf(down).getNextStartedActivity());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	/**
	 * The tip names only the first invalid field, in the order name, password, confirmation,
	 * serial, phone, while every invalid field is cleared and gets its own red hint.
	 */
	@Test
	public void registerFieldChecksNameTheFirstInvalidField() throws InterruptedException {
		RegisterActivity r = launch(RegisterActivity.class);
		TextView tip = r.findViewById(R.id.tip);
		click(r, R.id.register); // no field holds focus
		assertEquals("用户名不合法", tip.getText().toString());
		// Every value here is invalid; the confirmation also differs from the password.
		register(r, "a", "12345", "abc124", "86-1", "12345678901");
		assertRedHint(r.findViewById(R.id.name), "用户名必须为2-12位字母，数字或汉字！");
		assertRedHint(r.findViewById(R.id.password), "密码必须6-11位字母或数字");
		assertRedHint(r.findViewById(R.id.pwdagain), "两次密码不一致");
		assertRedHint(r.findViewById(R.id.product), "产品编号格式不正确");
		assertRedHint(r.findViewById(R.id.phone), "手机号码格式不正确");
		assertEquals("用户名不合法", tip.getText().toString());
		// mending the fields one by one, the tip names the next invalid one
		int[] fields = { R.id.name, R.id.password, R.id.pwdagain, R.id.product };
		String[] values = { "wangwu", "wang123", "wang123", "86000000000003" };
		String[] tips = { "密码不合法", "确认密码不合法", "产品编号不合法", "电话号码不合法" };
		// Each round fixes one field and clicks register. For example, once the name is fixed, the
		// tip moves on to the password.
		for (int i = 0; i < fields.length; i++) {
			type(r, fields[i], values[i]);
			click(r, R.id.register);
			assertEquals(tips[i], tip.getText().toString());
		}
		// The phone was cleared and never retyped, so the tip stays on it and nothing starts.
		settle();
		assertEquals("电话号码不合法", tip.getText().toString());
		assertNull(shadowOf(r).getNextStartedActivity());
	}

	/**
	 * The local checks pass here, so each tip comes from the server: an unknown serial, then
	 * DEMO_SERIAL already registered, then a free serial with the taken name lisi.
	 */
	@Test
	public void registerServerRepliesShowInTip() {
		RegisterActivity r = launch(RegisterActivity.class);
		TextView tip = r.findViewById(R.id.tip);
		register(r, "wangwu", "wang123", "wang123", "86000000000009", "13700000000");
		waitUntil(() -> "您输入的序列号不存在，请确定后输入".equals(tip.getText().toString()));
		type(r, R.id.product, DEMO_SERIAL);
		click(r, R.id.register);
		waitUntil(() -> "序列号已被注册，请更换正确的序列号".equals(tip.getText().toString()));
		type(r, R.id.product, "86000000000003");
		type(r, R.id.name, "lisi");
		click(r, R.id.register);
		waitUntil(() -> "用户名已存在，请重新输入".equals(tip.getText().toString()));
		assertNull(shadowOf(r).getNextStartedActivity());
	}

	/**
	 * With no focused field, the forgot-password screen asks nothing; otherwise it reports a name
	 * and phone mismatch. A wrong old password is reported by the server, while differing new
	 * passwords are caught at once. The final login with the old password proves that neither
	 * attempt changed it.
	 */
	@Test
	public void passwordMismatchesAndWrongOldPasswordAreShown() {
		ForgotPasswordActivity forgot = launch(ForgotPasswordActivity.class);
		click(forgot, R.id.getpsw_sure); // no field holds focus: nothing is asked
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("您输入的信息不匹配，请确认后再次输入", askPassword(forgot, "demo", "13900000000"));
		loggedInAsDemo();
		ChangePasswordActivity change = launch(ChangePasswordActivity.class);
		TextView point = change.findViewById(R.id.point_text);
		changePassword(change, "654321", "demo789", "demo789");
		waitUntil(() -> "旧密码输入不正确，请确认后再输入".equals(point.getText().toString()));
		changePassword(change, "123456", "demo789", "demo780");
		// Checked without waitUntil, because this rule runs locally before any request.
		assertEquals("新密码两次输入不一致，请重新输入", point.getText().toString());
		tryLogIn(launch(LoginActivity.class), "demo", "123456");
		waitForToast("登录成功");
	}

	/**
	 * The add dialog stays open and shows a hint for an invalid name; a valid but unknown name
	 * closes it with a toast. The table then walks the server replies in order: wrong password,
	 * the logged-in account itself, a success, and the same link again. Deleting the one row after
	 * confirming unlinks it. With the backend stopped, opening the screen gives a network toast
	 * and leaves no dialog showing.
	 */
	@Test
	public void associatedAccountRepliesShowToastsAndDeleteUnlinks() throws InterruptedException {
		loggedInAsDemo();
		Guanlian guanlian = launch(Guanlian.class);
		addAssociated(guanlian, "a", "abc123");
		settle();
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(add.isShowing());
		assertEquals("用户名必须为2-12位字母，数字或汉字！", ((TextView) add.findViewById(R.id.gl_name)).getHint().toString());
		((TextView) add.findViewById(R.id.gl_name)).setText("zhaoliu");
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("用户不存在");
		assertFalse(add.isShowing());
		String[][] tries = { { "lisi", "abc999", "密码错误" },
				{ "demo", "123456", "此用户已关联" }, { "lisi", "abc123", "关联成功" },
				{ "lisi", "abc123", "此用户已关联" } };
		for (String[] t : tries) {
			addAssociated(guanlian, t[0], t[1]);
			waitForToast(t[2]);
		}
		ListView list = guanlian.findViewById(R.id.guanlianlist);
		waitUntil(() -> list.getChildCount() == 1);
		list.getChildAt(0).findViewById(R.id.guanlian_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> ShadowToast.showedToast("解除关联成功"));
		waitUntil(() -> list.getChildCount() == 0);
		backend.stop();
		launch(Guanlian.class);
		waitForToast("网络异常，请稍候重试");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	// ---------------------------------------------------------------- helpers

	private void tryLogIn(LoginActivity login, String name, String password) {
		// Only acts; unlike logIn it does not wait for a screen to start, for tests that expect a
		// refusal.
		type(login, R.id.account, name);
		type(login, R.id.password, password);
		click(login, R.id.login);
	}

	private MainActivity logIn(LoginActivity login, String name, String password) {
		tryLogIn(login, name, password);
		// Waits first, since the login reply comes from another thread, then takes the started
		// intent.
		waitForStart(login);
		return follow(login, MainActivity.class);
	}

	private void waitForToast(String text) {
		// Compares only with the latest toast, so an earlier toast with the same text does not
		// satisfy it.
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void assertRedHint(EditText field, String hint) {
		// An invalid field is expected to be emptied, so only its hint shows, in red.
		assertEquals("", field.getText().toString());
		assertEquals(hint, field.getHint().toString());
		assertEquals(Color.RED, field.getCurrentHintTextColor());
	}

	private void back(Activity screen) {
		// Only a key-down is sent, straight to onKeyDown, so each call counts as one back press.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private <T extends Activity> T openFromFunctions(int item, Class<T> type) {
		// Launches a fresh function list rather than reaching it from MainActivity.
		FunctionActivity functions = launch(FunctionActivity.class);
		click(functions, item);
		return follow(functions, type);
	}

	private void register(RegisterActivity register, String name, String pwd, String again,
			String serial, String phone) {
		type(register, R.id.name, name);
		type(register, R.id.password, pwd);
		type(register, R.id.pwdagain, again);
		type(register, R.id.product, serial);
		type(register, R.id.phone, phone);
		click(register, R.id.register);
	}

	private String askPassword(ForgotPasswordActivity forgot, String name, String phone) {
		// The dialog from before the click is kept so the wait ends only on a new one; on the
		// first call it may be null.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		type(forgot, R.id.getpsw_name, name);
		type(forgot, R.id.getpsw_phone, phone);
		click(forgot, R.id.getpsw_sure);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void changePassword(ChangePasswordActivity change, String old, String pwd, String again) {
		type(change, R.id.old_psw, old);
		type(change, R.id.new_psw, pwd);
		type(change, R.id.new_psw_again, again);
		click(change, R.id.suer_btn_change_psw);
	}

	private void addAssociated(Guanlian guanlian, String name, String pwd) {
		click(guanlian, R.id.add);
		// The latest dialog is the one the add click opened; the name and password go into its own
		// fields.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.gl_name)).setText(name);
		((TextView) dialog.findViewById(R.id.gl_password)).setText(pwd);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}
}
