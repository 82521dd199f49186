/*
 * Keeps its own list of links, which setData, addData and clearData change, each followed by
 * notifyDataSetChanged. getLastItem exposes the list's tail so the caller can request the next
 * page and append it with addData. Each row's delete button is bound to that row's link;
 * deleteLink sends the request through RequestManager. A zero code removes that bean, refreshes
 * the list, shows a toast and calls the callback if one is set. Any other code, or a network
 * error, only shows a toast.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileIconBean;
import com.evvevex.cloudstorage.bean.ShareLinkBean;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The user's public links: each row shows the shared file, its link, when it was made, how often
 * it was viewed and downloaded, and a button that deletes the link on the account server. After a
 * delete the row goes and the listener hears delResult.
 */
public class AllShareLinkAdapter extends BaseAdapter {
	private CommonLog log = LogFactory.createLog("AllShareLinkAdapter");
	private Activity mActivity;
	private LayoutInflater inflater;
	/**
	 * Owned by the adapter: setData copies into it, so later changes to the caller's list do not
	 * reach the rows until setData or addData is called again.
	 */
	private List<ShareLinkBean> links = new ArrayList<ShareLinkBean>();
	private ICallBack callBack;

	public AllShareLinkAdapter(Activity activity) {
		this.mActivity = activity;
		inflater = LayoutInflater.from(activity);
	}

	public void setOnListener(ICallBack callBack) {
		this.callBack = callBack;
	}

	/** Replaces the rows with a copy of the given links. */
	public void setData(List<ShareLinkBean> links) {
		this.links.clear();
		this.links.addAll(links);
		notifyDataSetChanged();
	}

	/**
	 * Appends after the current rows, for the next page fetched after getLastItem; duplicates are
	 * not filtered.
	 */
	public void addData(List<ShareLinkBean> links) {
		this.links.addAll(links);
		notifyDataSetChanged();
	}

	public void clearData() {
		this.links.clear();
		notifyDataSetChanged();
	}

	/** The last link shown, whose creation time pages the next request; null with no rows. */
	public ShareLinkBean getLastItem() {
		return links.isEmpty() ? null : links.get(links.size() - 1);
	}

	@Override
	public int getCount() {
		return links.size();
	}

	@Override
	public ShareLinkBean getItem(int position) {
		return links.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.all_share_link_item, parent, false);
			holder = new ViewHolder();
			holder.fileImg = (ImageView) convertView.findViewById(R.id.link_file_img);
			holder.fileName = (TextView) convertView.findViewById(R.id.link_file_name);
			holder.url = (TextView) convertView.findViewById(R.id.link_url);
			holder.info = (TextView) convertView.findViewById(R.id.link_info);
			holder.delete = (Button) convertView.findViewById(R.id.link_delete);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Final so the click listener captures this row's bean; the listener is set again on each
		// bind, so a recycled row never deletes the link it showed before.
		final ShareLinkBean link = getItem(position);
		holder.fileImg.setImageResource(FileIconBean.getFileIcon(link.getFileType()));
		holder.fileName.setText(link.getFileName());
		holder.url.setText(link.getUrl());
		// Creation times come in seconds.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
				.format(new Date(link.getCreateTime() * 1000));
		// The link_info arguments go in this order: creation time, file size in a readable unit,
		// view count, download count.
		holder.info.setText(mActivity.getString(R.string.link_info, time,
				StringUtil.getSuitByteUnit(link.getFileSize()), link.getViews(), link.getDownloads()));
		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteLink(link);
			}
		});
		return convertView;
	}

	private void deleteLink(final ShareLinkBean link) {
		RequestManager.delLinkRequest(mActivity, link.getLinkId(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				log.d("delete_link:" + response);
				// Only code 0 means the server deleted the link; any other code leaves the row in
				// place.
				if (JSON2BeanManager.getCode(response) == 0) {
					// Removes by object rather than by position, so the right row goes even if the
					// list changed while the request was pending.
					links.remove(link);
					notifyDataSetChanged();
					ToastUtil.TextToast(mActivity, R.string.link_deleted, 2000);
					// The callback is optional; without one the delete still updates the list.
					if (callBack != null) {
						callBack.delResult();
					}
				} else {
					ToastUtil.TextToast(mActivity, R.string.link_delete_failed, 2000);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed request keeps the row, so the user can tap delete again.
				log.e("delete_link error:" + error);
				ToastUtil.TextToast(mActivity, R.string.link_delete_failed, 2000);
			}
		});
	}

	private static class ViewHolder {
		ImageView fileImg;
		TextView fileName;
		TextView url;
		TextView info;
		Button delete;
	}

	/** Told after a link has been deleted. */
	public interface ICallBack {
		void delResult();
	}
}
