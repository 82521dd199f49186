package com.evvevex.cloudstorage.activities;

import static com.evvevex.cloudstorage.activities.Screens.click;
import static com.evvevex.cloudstorage.activities.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.AccountInfoBean;
import com.evvevex.cloudstorage.bean.CloudAccountBean;
import com.evvevex.cloudstorage.comm.CommConst;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.fragment.ShareFriendsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The screens a signed-in account opens from the main screen and from its account details. */
@RunWith(RobolectricTestRunner.class)
public class SignedInScreensTest {

	@Before
	public void signIn() {
		CloudAccountBean account = new CloudAccountBean();
		account.setAccountInfoBean(new AccountInfoBean());
		account.setUserAccount("ann@example.com");
		account.setUserNick("Ann");
		account.setCloudTerminalTotalSpace("100");
		account.setCloudTerminalUsedSpace("30");
		account.setCloudTerminalFreeSpace("70");
		SysApp.currentAccount = account;
		SysApp.LOGIN_STATE = -1;
	}

	@After
	public void signOut() {
		SysApp.currentAccount = new CloudAccountBean();
		SysApp.LOGIN_STATE = -10;
	}

	private AppMainActivity main() {
		return Robolectric.buildActivity(AppMainActivity.class).setup().get();
	}

	@Test
	public void theAccountRowOpensTheMenuOfTheSignedInAccount() {
		AccountMenuActivity menu = open(AccountMenuActivity.class, click(main(), R.id.ll_account));
		assertEquals("Ann", ((TextView) menu.findViewById(R.id.usernick)).getText().toString());
		assertEquals("ann@example.com", ((TextView) menu.findViewById(R.id.useraccount)).getText().toString());
	}

	@Test
	public void theShareRowOpensTheSharesHostingTheFragment() {
		FriendsShareActivity shares = open(FriendsShareActivity.class, click(main(), R.id.ll_share));
		assertTrue(shares.getSupportFragmentManager().findFragmentById(R.id.share_container) instanceof ShareFriendsFragment);
	}

	@Test
	public void aPickedPhotoOpensTheClipShowingItsHeadSizedSquare() throws Exception {
		File photo = new File(SysApp.getAppContext().getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		AccountInfoActivity info = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();
		click(info, R.id.rl_head);
		ListView choices = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		choices.performItemClick(null, 1, 1);
		Intent gallery = shadowOf(info).getNextStartedActivityForResult().intent;
		shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		ClipActivity clip = open(ClipActivity.class, shadowOf(info).getNextStartedActivity());
		Bitmap square = ((BitmapDrawable) ((ImageView) clip.findViewById(R.id.clip_image)).getDrawable()).getBitmap();
		assertEquals(CommConst.HEAD_IMG_W, square.getWidth());
		assertEquals(CommConst.HEAD_IMG_W, square.getHeight());
	}
}
