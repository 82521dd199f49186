package com.evvevex.cloudstorage.activities;

import static com.evvevex.cloudstorage.activities.Screens.click;
import static com.evvevex.cloudstorage.activities.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.SysApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The three login screens, each opened from its caller by the tap that starts it. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {

	@After
	public void signedOut() {
		SysApp.isWithoutAccount = false;
	}

	@Test
	public void theIntroStartButtonOpensTheLoginChoice() {
		ProductsIntroduceActivity intro = Robolectric.buildActivity(ProductsIntroduceActivity.class).setup().get();
		((ViewPager) intro.findViewById(R.id.whatsnew_viewpager)).setCurrentItem(2, false);
		LoginChooseActivity choose = open(LoginChooseActivity.class, click(intro, R.id.start));
		assertTrue(choose.findViewById(R.id.login_choose_login).isShown());
	}

	@Test
	public void forgetPasswordOpensWithTheTypedAccount() {
		LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_user)).setText("ann@example.com");
		LoginForgetPassActivity forget = open(LoginForgetPassActivity.class, click(login, R.id.forget_passwd));
		assertEquals("ann@example.com", ((EditText) forget.findViewById(R.id.forget_email)).getText().toString());
	}

	@Test
	public void noAccountEntryEntersTheMainScreenWithoutAccount() {
		LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
		LoginWithNotAccountActivity entry = open(LoginWithNotAccountActivity.class, click(login, R.id.login_no_account));
		Intent main = click(entry, R.id.btn_enter);
		assertTrue(SysApp.isWithoutAccount);
		assertEquals(AppMainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("start", main.getStringExtra("from"));
	}
}
