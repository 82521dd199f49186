/*
 * Restores the phone's contacts from a cloud backup on a background thread. It downloads a
 * contacts database file to result.db in the local root folder, then reads both the phone's
 * contacts and the downloaded ones and merges them. Cloud contacts with no equal local contact are
 * inserted, and equal ones whose merge changes the local copy are written back. Progress stages 0
 * to 3 set the status text. onPostExecute turns the integer result of doInBackground into a toast
 * and a status code for the activity.
 */
package com.evvevex.cloudstorage.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.ContactOperaActivity;
import com.evvevex.cloudstorage.bean.ContactsBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.db.ContactsDBHelper;
import com.evvevex.cloudstorage.managers.ContactsManager;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ContactsRestoreTask extends AsyncTask<String, Integer, Integer>{
	
	private final String TAG = "ContactsRestoreTask";
	private CommonLog log = LogFactory.createLog(TAG);
	private ContactOperaActivity uiActivity;
	private TextView tvStatus;
	int num = 0;
	/**
	 * Keeps the raw status-check code so onPostExecute can show its specific message when the task
	 * returns -3. A value of -1 means the check passed.
	 */
	private  int resultCode = -1;
	private File logFile;
	public ContactsRestoreTask(ContactOperaActivity activity, TextView tvStatus){
		super();
		uiActivity = activity;
		this.tvStatus = tvStatus;  
	}
	@Override
	protected Integer doInBackground(String... params) {

		// Result codes: -3 means the status check failed, -1 means the restore failed or there was
		// no backup, -2 means a network error, 0 means cancelled and 1 means success.
		resultCode = AppCheckUtil.currentStatusCheck();
		if(resultCode != -1)
			return -3;
		if(SysApp.LOCAL_ROOT_FLODER == null || SysApp.LOCAL_ROOT_FLODER.length() ==0)
			
			return -1;
		
		String locaDBPath = String.format("%s/%s", SysApp.LOCAL_ROOT_FLODER, "result.db");
		File localDBFile = new File(locaDBPath);
		// Clears any earlier download before a fresh copy is fetched.
		if(localDBFile.exists())
		      localDBFile.delete();
		
		//下载云备份联系人库
       InputStream inStream = null;
       FileOutputStream fs = null;
		ContactsManager operatorObj  = new ContactsManager(uiActivity);
		publishProgress(1);
		try {
			String op = "/api.php/1/files/panbox/.phonebook/result.db";
			if(TextUtils.isEmpty(SysApp.currentAccount.getCloudTerminalURL()))
				return -1;
			String  httpurl=SysApp.currentAccount.getCloudTerminalURL()+op;
			// The sign is the MD5 of the request path plus a query holding the token and client
			// credentials. Only the hash and the token are sent in the real URL.
			String sign = StringUtil.md5(op+"?access_token="+SysApp.currentAccount.getToken()+
					"&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET");
			httpurl=httpurl+"?access_token="+SysApp.currentAccount.getToken()+"&sign="+sign+"&user_id="+SysApp.currentAccount.getUserId();
			URL url = new URL(httpurl);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);
			// HttpURLConnection throws FileNotFoundException here for a missing backup, such as a
			// 404. The catch below maps that to -1 rather than to the network error -2.
			inStream = conn.getInputStream();
		    File file = new File(locaDBPath);
		    if(file.exists())
		        file.delete();
			    file.createNewFile();
			int byteread = 0;
			fs = new FileOutputStream(file);
			byte buffer[] = new byte[1024];
			// read returns -1 at end of stream, which ends the copy.
			while ((byteread = inStream.read(buffer)) > 0) {
				fs.write(buffer, 0, byteread);
			}           
			fs.flush();          
			conn.disconnect();
		} catch (MalformedURLException e3) {
			return -2;
		} catch (IOException e) {
			if(e instanceof FileNotFoundException ){
				return -1;
			} else{
				return -2;
			}
		}finally{
			// Errors while closing are swallowed so they never replace the value already being
			// returned.
			try {
				if (inStream != null)
					inStream.close();
				if (fs != null)
					fs.close();
			} catch (Exception e2) {

			}
		}
		
		//手机通讯录中的联系人
		publishProgress(2);
		ContactsManager localManager = new ContactsManager(uiActivity);
		ArrayList<ContactsBean> localPhonePlusContacts = null;
		localPhonePlusContacts = localManager.getAllContacts();
		log.i("localSize   ====  " + localPhonePlusContacts.size());
		ArrayList<ContactsBean> results = new ArrayList<ContactsBean>();
		//云备份联系人
		ContactsDBHelper dbhelper = new ContactsDBHelper(uiActivity, locaDBPath);
		ArrayList<ContactsBean> phonePlusContacts = dbhelper.getAllContacts();
		log.i("webBeans   ====  " + phonePlusContacts.size());
		// Releases the downloaded database once its contacts are in memory.
		dbhelper.cleanUp();
		
		int localSize = localPhonePlusContacts.size();
		int webSize = phonePlusContacts.size();
		ArrayList<ContactsBean> updateBeans = new ArrayList<ContactsBean>();

		// With an empty phone book every cloud contact is inserted, with no matching.
		if (localSize <= 0){
			//通信录为空，全部通过联系人写
			results = phonePlusContacts;
		}
		else
		{
			//通信录不为空
			for (int i = 0; i < webSize; i++) {
				boolean isFond = false;
				ContactsBean webContact = phonePlusContacts.get(i);
				for (int j = 0; j < localSize; j++) {
					ContactsBean localContact = localPhonePlusContacts.get(j);
					// Contacts are paired by ContactsBean.equals.
					if (localContact.equals(webContact)) {
						int op = localContact.mergeContactsInfo(webContact);
						// A negative merge result means the local contact gained data. It is
						// queued for update, and it takes the cloud large photo only if it has
						// none of its own.
						if (op < 0) {
							if(localContact.getBig_pic_data() == null){
								if(webContact.getBig_pic_data() != null){
									localContact.setBig_pic_data(webContact.getBig_pic_data());
								}
							}
							updateBeans.add(localContact);
							
						}
						isFond = true;
						// Removing the matched local contact lets it pair with at most one cloud
						// contact. Decrementing localSize keeps the inner loop bound in step with
						// the shrunken list.
						localPhonePlusContacts.remove(j);
						localSize--;
						break;
					}
				}
				if (!isFond) {
					//通信录中没有，添加
					results.add(webContact);
				}

			}
		}
		publishProgress(2);
		// Cancellation is checked only here, before anything is written to the phone.
		if(isCancelled())
			return 0;
		publishProgress(3);
		//合并后插入联系人
		ArrayList<ContactsBean> temp = new ArrayList<ContactsBean>();
		try{
			boolean end = false;
			for (num = 0; true; ) {
				// Processes results in chunks of 300. For 650 results, num 0 covers indexes 0 to
				// 299 and num 1 covers 300 to 599. num 2 covers 600 to 649, then index 650 sets
				// end.
				for (int i = (num) * 300; i < (num+1) * 300; i++) {
					if (i < results.size()) {
						ContactsBean  contactsBean = results.get(i);
						// Contacts with a nickname or birthdate are added one at a time. The rest
						// are collected and batch-added at the end of each chunk.
						if ((contactsBean.getNickName() != null && !contactsBean.getNickName().equals(""))
						|| (contactsBean.getBrithdate() != null && !contactsBean.getBrithdate().equals(""))) {
							operatorObj.addContact(contactsBean);
						} else {
							temp.add(results.get(i));
						}
					}else{
						end = true;
						break;
					}
				}
				ContactsManager.BatchAddContact(temp);
				temp.clear();	
				num++;
				if(end)
					break;
			}
			try {
				// Updates to existing contacts run only after every new contact has been inserted.
				operatorObj.AddPhoneToContent(updateBeans);
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}catch(Throwable th){
			log.e("BatchAddContact  Throwable:"+th);
			return -1;
		}
		return 1;
	}

	@Override
	protected void onPostExecute(Integer result) {
		// Status code for the activity: 3 means success, 2 means any failure, and 0 is left when
		// cancelled.
		int tempResult = 0;
		if(isCancelled())
		{
			ToastUtil.TextToast(uiActivity, uiActivity.getString(R.string.cancelOper), 3000);
		}else
		if(result==1)
		{
			tempResult = 3;
			Toast.makeText(uiActivity.getBaseContext(), uiActivity.getString(R.string.restoreSuccess), 3000).show();
		}else if(result==-1){
			tempResult = 2;
			Toast.makeText(uiActivity.getBaseContext(), uiActivity.getString(R.string.restoreFail), 3000).show();
		}else if(result==-2){
			tempResult = 2;
			Toast.makeText(uiActivity.getBaseContext(), uiActivity.getString(R.string.net_bad), 3000).show();
		}else if(result == -3){
			tempResult = 2;
			AppCheckUtil.toastErrMsgByConnectResultCode(uiActivity, resultCode);
		}else {
			tempResult = 2;
		}
		if(uiActivity!=null){
	    	uiActivity.removeMasker();
	    	uiActivity.onPostExecute(tempResult);
	    }
	}

	@Override
	protected void onPreExecute() {
		publishProgress(0);
	}


	@Override
	protected void onProgressUpdate(Integer... values) {
		// Each stage number from publishProgress maps to one status string. Stage 2 is published
		// twice, once before merging and once after.
		int tempProgress = values[0];
		if (tempProgress==0) {
			tvStatus.setText(uiActivity.getString(R.string.init));
		}
		if (tempProgress==1) {
			tvStatus.setText(uiActivity.getString(R.string.downing));
		}
		if (tempProgress==2) {
			tvStatus.setText(uiActivity.getString(R.string.mergingWithLocal));
		}
		if (tempProgress==3) {
			tvStatus.setText(uiActivity.getString(R.string.restoring));
		}
	}
}
