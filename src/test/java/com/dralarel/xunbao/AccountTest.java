package com.dralarel.xunbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralarel.xunbao.activity.LoginActivity;
import com.dralarel.xunbao.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppHarness {

	@Test
	public void logInOpensMainScreenAndTellsTheWatch() {
		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.account, "demo");
		type(login, R.id.password, "123456");
		click(login, R.id.login);
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		SharedPreferences sp = app.getSharedPreferences("childLocation", Context.MODE_PRIVATE);
		assertEquals(DEMO_SERIAL, sp.getString("user_product", ""));
		assertEquals("true", sp.getString("isOut", ""));
		waitUntil(() -> backend.isOnline(DEMO_SERIAL));
		follow(login, MainActivity.class);
		assertTrue(login.isFinishing());
	}
}
