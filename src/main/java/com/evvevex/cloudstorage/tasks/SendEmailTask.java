/*
 * Asks the server to send a password-recovery mail for the email and nickname entered on
 * LoginForgetPassActivity. onPreExecute shows the activity's progress, and doInBackground checks
 * the network and posts a UTF-8 form to the send_mail endpoint. The returned code picks the
 * reaction in onPostExecute: 1 shows a success toast, -406 a wrong user or nickname message, and
 * -407 a send failure. -1 opens a connection dialog that closes the activity, and -2 shows the
 * network message. Every result other than -1 hides the progress again.
 */
package com.evvevex.cloudstorage.tasks;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.LoginForgetPassActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.NetUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 找回密码的网络请求
 * 
 */
public class SendEmailTask extends AsyncTask<String, Integer, Integer> {

    private final String TAG = "SendEmailTask";

    LoginForgetPassActivity fpa;

    /**
     * Holds the outcome of the network check; onPostExecute reads it only for the -2 case.
     */
    private int resultCode = -1;

    public SendEmailTask(LoginForgetPassActivity fpa) {
        this.fpa = fpa;
    }

    @Override
    protected Integer doInBackground(String... params) {
        // The caller must pass at least two strings: the email first, the nickname second.
        String email = params[0];
        String nick = params[1];

        // -1 means go ahead; -3 (no network) is kept in resultCode and reported as -2, so
        // onPostExecute can show the matching message. Nobody is signed in on this screen.
        resultCode = NetUtil.checkNetState(fpa) ? -1 : -3;

        if (resultCode != -1) {
            return -2;
        }

        HttpClient httpClient = null;
        try {
            httpClient = new DefaultHttpClient();
            // routed by the JVM's proxy setting (http.proxyHost, http.proxyPort)
            ((DefaultHttpClient) httpClient).setRoutePlanner(new SystemDefaultRoutePlanner(null));
            // Both connecting and waiting for data time out after 60 seconds; a timeout arrives as
            // an IOException and so becomes -1.
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60 * 1000);
            httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60 * 1000);
            HttpPost httpPost = new HttpPost();
            httpPost.setURI(new URI("http://api.storage.example/api/client/send_mail"));
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("type", "1"));
            // The email travels under the form key username.
            nameValuePairs.add(new BasicNameValuePair("username", email));
            nameValuePairs.add(new BasicNameValuePair("nickname", nick));
            //国际化
            nameValuePairs.add(new BasicNameValuePair("lang", SysApp.getCountryCode()));
            Log.e(TAG, "lang:" + SysApp.getCountryCode());
            UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");

            httpPost.setEntity(entityRequest);

            HttpResponse response = httpClient.execute(httpPost);
            int sCode = response.getStatusLine().getStatusCode();

            Log.e(TAG, "code:" + sCode);

            // Only statuses 200, 406 and 407 are told apart; any other status falls through to the
            // final -407.
            if (sCode == 200) {
                String result = EntityUtils.toString(response.getEntity(), "UTF-8");

                JSONObject jb;
                try {
                    jb = new JSONObject(result);
                    // getString throws when code is missing, which lands in the JSONException
                    // catch and also ends as -407.
                    String code = jb.getString("code");
                    if (code != null) {
                        // Server code 0 means the mail was sent, 1001 maps to the user/nickname
                        // error, and 1002 or any other code maps to the send failure.
                        if (code.equals("0")) {
                            return 1;
                        } else if (code.equals("1001")) {
                            return -406;
                        } else if (code.equals("1002")) {
                            return -407;
                        } else {
                            return -407;
                        }

                    } else {
                        return -407;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "e:" + e);
                }
            } else if (sCode == 406) {
                return -406;
            } else if (sCode == 407) {
                return -407;
            }

        } catch (URISyntaxException e1) {
            Log.e(TAG, "e1:" + e1);
            e1.printStackTrace();
        } catch (UnsupportedEncodingException e2) {
            Log.e(TAG, "e2:" + e2);
            e2.printStackTrace();
        } catch (ClientProtocolException e3) {
            Log.e(TAG, "e3:" + e3);
            e3.printStackTrace();
        } catch (IOException e4) {
            Log.e(TAG, "e4:" + e4);
            return -1;
        } finally {
            if (httpClient != null) {
                // Shutting down the connection manager releases the connection on every outcome;
                // each task builds its own client.
                httpClient.getConnectionManager().shutdown();
            }
        }

        return -407;
    }

    @SuppressLint("ShowToast")
    @Override
    protected void onPostExecute(Integer result) {
        if (result == 1) {
            fpa.hiddenProgress();
            Toast.makeText(fpa, fpa.getString(R.string.sendpwdend), 2000).show();
        } else if (result == -1) {
            // A connection error keeps the progress showing, and confirming the dialog finishes
            // the activity.
            AlertDialog.Builder builders = new AlertDialog.Builder(fpa);
            builders.setTitle(fpa.getString(R.string.connectErrWithService))
                    .setMessage(fpa.getString(R.string.connectErrWithServiceCall))
                    .setPositiveButton(fpa.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fpa.finish();
                        }
                    }).show();

        } else if (result == -406) {
            Toast.makeText(fpa, fpa.getString(R.string.usernickerr), 2000).show();
            fpa.hiddenProgress();
        } else if (result == -407) {
            Toast.makeText(fpa, fpa.getString(R.string.sendpwderr), 2000).show();
            fpa.hiddenProgress();
        } else if (result == -2 && resultCode != -1) {
            AppCheckUtil.toastErrMsgByConnectResultCode(fpa, resultCode);
            fpa.hiddenProgress();
        }
    }

    @Override
    protected void onPreExecute() {
        fpa.showProgress();
    }
}
