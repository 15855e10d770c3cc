/*
 * Robolectric tests that drive the register, login, launch, forgotten-password and
 * security-question screens by clicking their views. TestSupport supplies the app setup, the
 * backend, shortcuts for registering and logging in, and waits for the next started activity. Each
 * test first calls TestSupport.app() and uses its own phone numbers. Server state is set up or
 * checked by posting JSON straight to the backend's paths. Asynchronous results are awaited by
 * idling the main looper until a toast, dialog or activity appears.
 */
package com.norletia.tggble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.norletia.tggble.db.UserInfoKeeper;
import com.norletia.tggble.model.SessionManager;
import com.norletia.tggble.model.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account screens: register, log in, the silent login, a forgotten password and the security question, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** The login screen's register link; the popup picks phone (SMS code) or email; the server keeps both. */
    @Test
    public void registerByPhoneAndByEmailThenBothLogIn() {
        TestSupport.app();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Activity reg = register(login, R.id.btn_register_phone);
        EditText name = field(reg, R.id.txt_username);
        reg.findViewById(R.id.tv_send_code).performClick();
        // An empty field is rejected with a shake, which shows up as a non-null animation on the
        // view.
        assertNotNull("an empty phone shakes", name.getAnimation());
        name.setText("13800000031");
        reg.findViewById(R.id.tv_send_code).performClick();
        assertToast("verification code sent");
        // The SMS code for the same number is read back from the backend.
        fill(reg, TestSupport.backend().smsCode("13800000031"), "pw31");
        assertToast(reg.getString(R.string.register_success));
        assertTrue(reg.isFinishing());

        // Registering the same phone a second time is refused, and the screen stays open.
        reg = register(login, R.id.btn_register_phone);
        field(reg, R.id.txt_username).setText("13800000031");
        fill(reg, "000000", "pw31");
        assertToast("account already registered");
        assertFalse(reg.isFinishing());

        reg = register(login, R.id.btn_register_email);
        // The code field's parent row is what email registration hides, so the parent's visibility
        // is checked.
        assertEquals(View.GONE, ((View) reg.findViewById(R.id.et_code).getParent()).getVisibility());
        field(reg, R.id.txt_username).setText("a31.example.com");
        fill(reg, null, "pw31e");
        // An address without an at sign is refused with the invalid-email toast.
        assertToast(reg.getString(R.string.invaild_email));
        field(reg, R.id.txt_username).setText("a31@example.com");
        fill(reg, null, "pw31e");
        assertToast(reg.getString(R.string.register_success));

        // Both accounts then reach the main screen. The session holds the email of the last one to
        // log in.
        assertEquals(MainActivity.class, TestSupport.login("13800000031", "pw31").getClass());
        assertEquals(MainActivity.class, TestSupport.login("a31@example.com", "pw31e").getClass());
        assertEquals("a31@example.com", SessionManager.getInstance().getUserInfo().getEmail());
    }

    /** Login: an empty password shakes, no push id or a wrong password is refused; then the user is stored and in session. */
    @Test
    public void loginIsRefusedWithoutPushIdOrWithWrongPasswordThenKeepsTheUser() {
        TestSupport.app();
        TestSupport.register("13800000032", "pw32");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        field(login, R.id.txt_name).setText("13800000032");
        login.findViewById(R.id.btn_login).performClick();
        // The name is filled but the password is empty, so the password field shakes.
        assertNotNull("an empty password shakes", field(login, R.id.txt_pwd).getAnimation());

        field(login, R.id.txt_pwd).setText("nope");
        login.findViewById(R.id.btn_login).performClick();
        assertToast("wrong password");
        // A refused login starts no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        Application app = RuntimeEnvironment.getApplication();
        // After the push preferences and SPUtils' share_data file are cleared, the next login
        // shows the empty-push-token dialog instead of proceeding.
        app.getSharedPreferences("getui_push", 0).edit().clear().commit();
        app.getSharedPreferences("share_data", 0).edit().clear().commit();
        field(login, R.id.txt_pwd).setText("pw32");
        login.findViewById(R.id.btn_login).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.texts(dialog.getWindow().getDecorView()).contains(login.getString(R.string.tips_empty_push_token)));
        // The dialog's left button closes it before the login is retried.
        dialog.findViewById(R.id.btn_dialog_left).performClick();

        // Once the push SDK is initialised, the same click logs in.
        PushManager.getInstance().initialize(app);
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(MainActivity.class, TestSupport.next(8000).getClass());
        assertEquals(login.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
        // The stored user keeps the token, and the session holds the same token.
        UserInfo stored = UserInfoKeeper.lastest();
        assertEquals("13800000032", stored.getPhone());
        assertFalse(stored.isLogout());
        assertNotNull(stored.getToken());
        assertEquals(stored.getToken(), SessionManager.getInstance().getUserInfo().getToken());
    }

    /** The next launch logs in silently; once the stored token is refused (logged in elsewhere) the user is logged out. */
    @Test
    public void nextLaunchLogsInSilentlyUntilTheTokenIsRefused() {
        TestSupport.app();
        TestSupport.register("13800000033", "pw33");
        TestSupport.login("13800000033", "pw33");

        // A second app() before launching starts the next run of the app.
        TestSupport.app();
        assertEquals(MainActivity.class, launch().getClass());
        assertEquals("13800000033", SessionManager.getInstance().getUserInfo().getPhone());

        // Logging in elsewhere with another push token makes the server refuse the token this
        // device stored.
        TestSupport.post("/api/login", "{\"Phone\":\"13800000033\",\"PassWord\":\"pw33\",\"PushToken\":\"other\"}");
        TestSupport.app();
        Activity next = launch();
        assertEquals(LoginActivity.class, next.getClass());
        assertFalse(SessionManager.getInstance().isLogin());
        assertTrue(UserInfoKeeper.lastest().isLogout());
        // The login screen comes back prefilled with the logged-out user's phone.
        assertEquals("13800000033", field(next, R.id.txt_name).getText().toString());

        // On the following launch MainActivity opens, but no session is restored for the
        // logged-out user.
        TestSupport.app();
        assertEquals(MainActivity.class, launch().getClass());
        assertFalse(SessionManager.getInstance().isLogin());
    }

    /** The forget link asks the server for the account's question; the right answer sets a new password. */
    @Test
    public void forgottenPasswordIsResetWithTheSecurityAnswer() throws Exception {
        TestSupport.app();
        TestSupport.register("13800000034", "old34");
        // A direct login yields the UserId and Token that the answer-setting request needs.
        JSONObject s = TestSupport.post("/api/login", "{\"Phone\":\"13800000034\",\"PassWord\":\"old34\"}");
        // Sets question 2 with the answer Rex for this account.
        TestSupport.post("/user/setPassWordAnswer", "{\"UserId\":" + s.getInt("UserId") + ",\"Token\":\"" + s.getString("Token")
                + "\",\"QuestionId\":\"2\",\"QuestionAnswer\":\"Rex\"}");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText name = field(login, R.id.txt_name);
        name.setText("");
        login.findViewById(R.id.txt_forget_secret).performClick();
        assertNotNull("an empty account shakes", name.getAnimation());
        // An unknown number gets the not-registered toast.
        name.setText("13800000099");
        login.findViewById(R.id.txt_forget_secret).performClick();
        assertToast("account not registered");

        name.setText("13800000034");
        login.findViewById(R.id.txt_forget_secret).performClick();
        Activity question = TestSupport.next(8000);
        assertEquals(MyQuestionActivity.class, question.getClass());
        // The question screen shows question 2's text as sent by the server.
        assertEquals("您父亲的名字是？", ((TextView) question.findViewById(R.id.tv_questions)).getText().toString());
        question.findViewById(R.id.btn_title_right).performClick();
        // The answer field is still empty at this point.
        assertNotNull("an empty answer shakes", field(question, R.id.et_answer).getAnimation());
        field(question, R.id.et_answer).setText("Tom");
        field(question, R.id.et_new_password).setText("new34");
        question.findViewById(R.id.btn_title_right).performClick();
        assertToast("wrong answer");
        field(question, R.id.et_answer).setText("Rex");
        question.findViewById(R.id.btn_title_right).performClick();
        assertToast("修改成功");

        // The old password now fails and the new one logs in, both on the login screen opened
        // earlier.
        field(login, R.id.txt_pwd).setText("old34");
        login.findViewById(R.id.btn_login).performClick();
        assertToast("wrong password");
        field(login, R.id.txt_pwd).setText("new34");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(MainActivity.class, TestSupport.next(8000).getClass());
    }

    /** Settings' security question item; the spinner lists the server's questions; the server keeps the answer. */
    @Test
    public void securityQuestionIsSetFromSettings() throws Exception {
        TestSupport.app();
        TestSupport.register("13800000035", "pw35");
        Activity main = TestSupport.login("13800000035", "pw35");
        main.findViewById(R.id.layout_settings).performClick();
        Activity settings = TestSupport.next(2000);
        assertEquals(SettingsActivity.class, settings.getClass());
        settings.findViewById(R.id.ll_que).performClick();
        Activity answer = TestSupport.next(2000);
        assertEquals(PasswordAnswerActivity.class, answer.getClass());
        Spinner spinner = (Spinner) answer.findViewById(R.id.spinner);
        // The spinner fills asynchronously from the server; five questions are expected.
        assertTrue(TestSupport.idleUntil(8000, () -> spinner.getCount() == 5));
        spinner.setSelection(2);
        // The condition never holds, so this call only idles the looper before the selected view
        // is read.
        TestSupport.idleUntil(100, () -> false);
        assertEquals("您的出生地是？", ((TextView) spinner.getSelectedView().findViewById(R.id.item_tv_question)).getText().toString());

        answer.findViewById(R.id.btn_title_right).performClick();
        assertNotNull("an empty answer shakes", field(answer, R.id.txt_answer).getAnimation());
        field(answer, R.id.txt_answer).setText("Paris");
        answer.findViewById(R.id.btn_title_right).performClick();
        assertToast("提交成功");
        JSONObject q = TestSupport.post("/user/getMyQuestion", "{\"Phone\":\"13800000035\"}").getJSONObject("MyQuestion");
        // Position 2 in the spinner is stored on the server as question id 3.
        assertEquals("3", q.getString("id"));
    }

    /**
     * Opens the register screen from the login link, checks that the choice popup is showing and
     * picks phone or email by the button id.
     */
    private static Activity register(LoginActivity login, int choice) {
        login.findViewById(R.id.txt_register).performClick();
        Activity reg = TestSupport.next(2000);
        assertEquals(RegisterActivity.class, reg.getClass());
        // The looper is idled before the popup is looked up and asserted to be showing.
        TestSupport.idleUntil(100, () -> false);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        pop.getContentView().findViewById(choice).performClick();
        return reg;
    }

    /** Types the code (phone only), the password twice, and taps register. */
    private static void fill(Activity reg, String code, String pwd) {
        // Email registration passes null, because its code row is hidden.
        if (code != null) field(reg, R.id.et_code).setText(code);
        field(reg, R.id.txt_pwd).setText(pwd);
        field(reg, R.id.txt_confirm_pwd).setText(pwd);
        reg.findViewById(R.id.btn_register).performClick();
    }

    /**
     * Starts the launcher and returns whichever activity it opens within eight seconds.
     */
    private static Activity launch() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        return TestSupport.next(8000);
    }

    private static EditText field(Activity a, int id) {
        return (EditText) a.findViewById(id);
    }

    private static void assertToast(String text) {
        // Waits up to eight seconds for the toast. If the wait times out, the assert that follows
        // reports the actual text.
        TestSupport.idleUntil(8000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }
}
