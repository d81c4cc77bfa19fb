/*
 * Robolectric tests that drive the account screens end to end through AppTest's helpers. They
 * check AppData's login state, started and stopped activities and services, toasts, and the
 * server's own records. Most tests create a fresh account with nanoTime in its email, so runs do
 * not collide. The WeChat/Weibo test sets stub.signin system properties, and noSignIn clears them
 * after every test so later tests start without them.
 */
package com.minedor.susugo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.minedor.susugo.activity.LoginActivity;
import com.minedor.susugo.activity.MainActivity;
import com.minedor.susugo.activity.RetrieveActivity;
import com.minedor.susugo.activity.ServiceProcActivity;
import com.minedor.susugo.activity.SettingActivity;
import com.minedor.susugo.activity.UpdateNickActivity;
import com.minedor.susugo.activity.UpdatePwdActivity;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.service.MessageListenerService;
import com.minedor.susugo.service.SmackService;


import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Register, log in (account, WeChat, Weibo), recover, re-login, log out, change password. */
public class AccountTest extends AppTest {

	@After
	public void noSignIn() {
		System.clearProperty("stub.signin.uid");
		System.clearProperty("stub.signin.nickname");
	}

	/**
	 * Expected toasts are resolved from the app's resources rather than copied text, so they
	 * follow the string files.
	 */
	private String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** My tab (logged out) → LoginActivity. */
	private LoginActivity loginScreen() {
		// Assumes no one is logged in, which makes the My tab open LoginActivity. Otherwise the
		// cast fails.
		return (LoginActivity) follow(openMyTab());
	}

	@Test
	public void registerFromLoginSignsInAtOnce() {
		LoginActivity login = loginScreen();
		click(login, R.id.txtRegister);
		// The intent is kept so its result can be delivered back to the login screen below.
		Intent toRegister = shadowOf(login).getNextStartedActivity();
		Activity reg = start(toRegister);
		// nanoTime makes the account new on every run against the same server.
		String email = "new" + System.nanoTime() + "@mail.example";
		typeIn(reg, R.id.edtEmail, email);
		typeIn(reg, R.id.edtNickname, "新人");
		typeIn(reg, R.id.edtPwd, "secret1");
		typeIn(reg, R.id.edtRepwd, "secret1");
		click(reg, R.id.btnRegister);
		// Registering logs the user in directly. The wait ends only when AppData shows a login and
		// the register screen is closing.
		waitFor(() -> AppData.isLogin && reg.isFinishing());
		assertEquals("新人", AppData.currUser.usernickname);
		assertEquals(email, AppData.currUser.userlongid);
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		// Receiving RESULT_OK from registration must close LoginActivity too.
		shadowOf(login).receiveResult(toRegister, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
	}

	@Test
	public void registerChecksTheFieldsInOrderAndTheServerRefusesATakenAccount() {
		// An existing account supplies the last row's duplicate case.
		String taken = register("老用户");
		LoginActivity login = loginScreen();
		click(login, R.id.txtRegister);
		Activity reg = follow(login);
		// Each row passes the earlier checks and breaks the next one, in this order: email, blank
		// password, length, match, blank nickname. The expected toast therefore pins the checking
		// order. Only the last row's message is literal server text rather than a resource.
		String[][] cases = { // email, nickname, pwd, repwd, toast
				{"abc", "n", "secret1", "secret1", text(R.string.email_error_hint)},
				{"a@b.example", "n", "", "", text(R.string.pwd_error_hint3)},
				{"a@b.example", "n", "123", "123", text(R.string.pwd_error_hint)},
				{"a@b.example", "n", "secret1", "secret2", text(R.string.pwd_error_hint2)},
				{"a@b.example", " ", "secret1", "secret1", text(R.string.nickname_error_hint2)},
				{taken, "n", "secret1", "secret1", "该账号已被注册"}};
		for (String[] c : cases) {
			typeIn(reg, R.id.edtEmail, c[0]);
			typeIn(reg, R.id.edtNickname, c[1]);
			typeIn(reg, R.id.edtPwd, c[2]);
			typeIn(reg, R.id.edtRepwd, c[3]);
			clickForToast(reg, R.id.btnRegister, c[4]);
		}
		// No row may log in, the taken account included.
		assertFalse(AppData.isLogin);
		((CheckBox) reg.findViewById(R.id.checkBoxAccept)).setChecked(false);
		// Unticking the agreement box makes the register button unclickable.
		assertFalse(reg.findViewById(R.id.btnRegister).isClickable());
		click(reg, R.id.txtProtocol);
		assertEquals(ServiceProcActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logInWithAccountAndPassword() {
		String email = register("登录者");
		LoginActivity login = loginScreen();
		typeIn(login, R.id.edtEmail, email);
		typeIn(login, R.id.edtPwd, "secret1");
		click(login, R.id.btnLogin);
		waitFor(() -> AppData.isLogin && login.isFinishing());
		assertEquals("登录者", AppData.currUser.usernickname);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// A successful login starts SmackService and then MessageListenerService, in that order.
		assertEquals(SmackService.class.getName(), shadowOf(login).getNextStartedService().getComponent().getClassName());
		assertEquals(MessageListenerService.class.getName(), shadowOf(login).getNextStartedService().getComponent().getClassName());
		// the next start of the login screen offers the last account
		Activity again = start(new Intent(login, LoginActivity.class));
		assertEquals(email, ((android.widget.EditText) again.findViewById(R.id.edtEmail)).getText().toString());
	}

	@Test
	public void logInRefusesBadInputAndAWrongPassword() {
		String email = register("错误");
		LoginActivity login = loginScreen();
		// Rows go from a malformed email, to a 5-character password (one under the minimum of 6),
		// to a wrong password for a real account.
		String[][] cases = {{"not-an-email", "secret1", text(R.string.email_error_hint)},
				{email, "12345", text(R.string.pwd_error_hint)},
				{email, "wrong99", text(R.string.error_username_or_userpass)}};
		for (String[] c : cases) {
			typeIn(login, R.id.edtEmail, c[0]);
			typeIn(login, R.id.edtPwd, c[1]);
			clickForToast(login, R.id.btnLogin, c[2]);
		}
		// No attempt logs in or closes the screen.
		assertFalse(AppData.isLogin);
		assertFalse(login.isFinishing());
	}

	@Test
	public void logInWithWeChatOrWeiboCreatesTheAccountOnceAndHidesPasswordChange() throws Exception {
		String uid = String.valueOf(System.nanoTime()); // Weibo ids are numbers
		System.setProperty("stub.signin.uid", uid);
		System.setProperty("stub.signin.nickname", "微信用户");
		LoginActivity login = loginScreen();
		click(login, R.id.iv_login_weixin);
		waitFor(() -> AppData.isLogin && login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		String id = AppData.currUser.userid;
		assertEquals("微信用户", AppData.currUser.usernickname);
		assertEquals("00503", AppData.currUser.userregistration);
		SettingActivity setting = (SettingActivity) start(new Intent(login, SettingActivity.class));
		// An account from third-party sign-in gets no change-password row in settings.
		assertEquals(View.GONE, setting.findViewById(R.id.layoutResetPwd).getVisibility());

		loggedOut();
		// Signing in through WeChat again with the same uid must reuse the account created above.
		LoginActivity second = loginScreen();
		click(second, R.id.iv_login_weixin);
		waitFor(() -> AppData.isLogin && second.isFinishing());
		assertEquals(id, AppData.currUser.userid);

		loggedOut();
		System.setProperty("stub.signin.nickname", "微博用户");
		LoginActivity weibo = loginScreen();
		click(weibo, R.id.iv_login_weibo);
		waitFor(() -> AppData.isLogin && weibo.isFinishing());
		// Weibo with the same uid yields a different account, so the same uid maps to separate
		// accounts per sign-in method.
		assertNotEquals(id, AppData.currUser.userid);
		assertEquals("00504", AppData.currUser.userregistration);
		assertEquals("微博用户", AppData.currUser.usernickname);
	}

	@Test
	public void recoverAPasswordByAccount() {
		String email = register("忘记");
		LoginActivity login = loginScreen();
		click(login, R.id.txtForgetPwd);
		RetrieveActivity retrieve = (RetrieveActivity) follow(login);
		// Covers a malformed email, an unknown account (literal server text), and a known account
		// that gets the sent-email toast.
		String[][] cases = {{"abc", text(R.string.email_error_hint)},
				{"nobody" + System.nanoTime() + "@mail.example", "该账号不存在"},
				{email, text(R.string.send_email)}};
		for (String[] c : cases) {
			typeIn(retrieve, R.id.edtEmail, c[0]);
			clickForToast(retrieve, R.id.btnOk, c[1]);
		}
	}

	@Test
	public void aLostSessionLogsInAgainAndResendsTheRequest() throws Exception {
		String email = loginNewUser("旧名字");
		// The session id in use before the server is told to drop it.
		String lost = AppData.userSessionId;
		MainActivity main = openMyTab();
		click(main, R.id.layoutMyContent);
		Activity setting = follow(main);
		click(setting, R.id.layoutNickName);
		UpdateNickActivity nick = (UpdateNickActivity) follow(setting);
		typeIn(nick, R.id.et_curNick, "新名字");
		call("user/exituserlogin.do", json("userSessionID", lost)); // the server forgets the session
		// Saving now meets a lost session. The app must log in again, get a new session id and
		// resend the nickname change, which the final server query confirms.
		click(nick, R.id.btn_ok);
		waitFor(() -> nick.isFinishing());
		assertNotEquals(lost, AppData.userSessionId);
		assertTrue(AppData.isLogin);
		assertEquals(text(R.string.msg_set_nickname_ok), toast());
		assertEquals("新名字", call("user/queryuserbyid.do", json("userid", userId(email))).getJSONObject("userinfo").getString("usernickname"));
	}

	@Test
	public void logOutFromTheMyTab() throws Exception {
		String email = loginNewUser("退出");
		String session = AppData.userSessionId;
		MainActivity main = openMyTab();
		waitForReplies(); // the tab has loaded
		click(main, R.id.btnLogout);
		// Cancelling the logout popup leaves the user logged in.
		popupView().findViewById(R.id.txt_cancel).performClick();
		assertTrue(AppData.isLogin);
		click(main, R.id.btnLogout);
		popupView().findViewById(R.id.txt_logout).performClick();
		// Confirming clears the login flag and user, selects imageView1, and stops both services
		// in the order they were started.
		assertFalse(AppData.isLogin);
		assertNull(AppData.currUser);
		assertTrue(main.findViewById(R.id.imageView1).isSelected());
		assertEquals(SmackService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
		assertEquals(MessageListenerService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
		// Logout reaches the server asynchronously, so the test polls until a query with the old
		// session returns flag 2.
		waitFor(() -> call("user/queryuserbyid.do", json("userid", userId(email), "userSessionID", session)).getInt("flag") == 2);
		click(main, R.id.layoutMy);
		// Once logged out, the My tab leads to the login screen again.
		assertTrue(follow(main) instanceof LoginActivity);
	}

	@Test
	public void changeThePasswordThenLogInWithTheNewOne() {
		String email = loginNewUser("改密码");
		MainActivity main = openMyTab();
		click(main, R.id.layoutMyContent);
		SettingActivity setting = (SettingActivity) follow(main);
		click(setting, R.id.layoutResetPwd);
		UpdatePwdActivity pwd = (UpdatePwdActivity) follow(setting);
		// Blank fields are checked first, in field order, then length, then match, then the
		// server's check of the current password. Only the last row succeeds.
		String[][] cases = {{"", "newpass1", "newpass1", text(R.string.msg_pwd_blank)},
				{"secret1", "", "newpass1", text(R.string.msg_newpwd_blank)},
				{"secret1", "newpass1", "", text(R.string.msg_newpwd2_blank)},
				{"secret1", "new", "new", text(R.string.pwd_error_hint)},
				{"secret1", "newpass1", "newpass2", text(R.string.pwd_error_hint2)},
				{"wrongpw1", "newpass1", "newpass1", "原密码错误"},
				{"secret1", "newpass1", "newpass1", text(R.string.msg_update_pwd_ok)}};
		for (String[] c : cases) {
			typeIn(pwd, R.id.et_curPwd, c[0]);
			typeIn(pwd, R.id.et_newPwd, c[1]);
			typeIn(pwd, R.id.et_newPwd2, c[2]);
			clickForToast(pwd, R.id.btn_ok, c[3]);
		}
		// A successful change ends the session. The password and settings screens close and
		// LoginActivity opens.
		assertTrue(follow(pwd) instanceof LoginActivity);
		assertTrue(pwd.isFinishing() && setting.isFinishing());
		assertFalse(AppData.isLogin);
		// The new password works for a fresh login.
		login(email, "newpass1");
		assertTrue(AppData.isLogin);
	}
}
