/*
 * Feeds a list of shared-file posts into a ListView. Row 0 is a header with the current account's
 * nickname, avatar and signature, and each later row shows one ShareFilesBean. Rows are inflated
 * fresh in getView. Each clickable child carries an action constant in its tag and the data index
 * (list position minus one) in its view id, and onClick decodes these to open the message
 * activity, pass an avatar tap to the fragment, or start a delete. A delete is two chained
 * requests: the cloud request first, then, on code 0, the server request, after which the item is
 * removed by share id.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.ShareFileMsgActivity;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.FileIconBean;
import com.evvevex.cloudstorage.bean.ShareFilesBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.event.ShareMsgEvent;
import com.evvevex.cloudstorage.fragment.ShareFriendsFragment;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.utils.DensityUtil;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.ImageUtils;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.view.BadgeView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareFriendsListAdapter extends BaseAdapter implements
		View.OnClickListener {

	private final String TAG = "AlbumListViewAdapter";
	private CommonLog log = LogFactory.createLog();
	private FileBean fb = new FileBean();
	private LayoutInflater inflater = null;
	private DisplayImageOptions options;

	/**
	 * Action codes stored in view tags and switched on in onClick; USER_IMG_TAG continues the
	 * sequence at 3.
	 */
	private final int DEL_TAG = 0;
	private final int COMMENT_TAG = 1;
	private final int LIKE_TAG = 2;
    private final int USER_IMG_TAG=3;
	private Activity mActivity;
	/**
	 * Public and changed in place by setData, updateDate, updateMsg and the delete path; data
	 * index i here is shown at list row i + 1.
	 */
	public List<ShareFilesBean> shareFiles = new ArrayList<ShareFilesBean>();
	private ShareFriendsFragment fragment;

	public ShareFriendsListAdapter(ShareFriendsFragment fragment) {
		super();
		mActivity = fragment.getActivity();
		this.fragment = fragment;
		inflater = LayoutInflater.from(mActivity);

		// The same placeholder drawable covers loading, an empty URI and failure; RGB_565 uses two
		// bytes per pixel instead of four for ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnLoading(R.drawable.img_photo)
				.showImageForEmptyUri(R.drawable.img_photo)
				.showImageOnFail(R.drawable.img_photo).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(false).build();
		;

	}

	/**
	 * Sizes the badge to a 5dp square, converted to pixels for the screen density, and shows it on
	 * its target icon; with isShow false it only hides the badge and leaves its other settings
	 * alone.
	 */
	private void setBadgeView(BadgeView badge, boolean isShow) {
		int widthHeight = DensityUtil.dip2px(mActivity, 5.0f);
		FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(widthHeight, widthHeight);
		if (isShow) {
			badge.setText("\u6b631");
			badge.setTextColor(0xe60012);
			badge.setTextSize(3.0f);
			badge.setBackgroundResource(R.drawable.badge_ifaux_1);
			badge.setBadgePosition(2);
			badge.setParams(lps);
			badge.setBadgeMargin(2);
			badge.show();
		} else
			badge.hide();
	}

	/**
	 * Row view types: 0 for the header, 1 for a share; getViewTypeCount returns 2 to match.
	 */
	private final int TYPE_HEARD = 0;
	private final int TYPE_CONTENT = 1;

	@Override
	public int getCount() {
		int count = shareFiles == null ? 0 : shareFiles.size();
		// One extra row for the header, but only when there is data, so an empty list shows no
		// header either; 3 shares give 4 rows.
		return count == 0 ? 0 : count + 1;
	}

	public ShareFilesBean getLastItem() {
		// getCount() - 2 equals size - 1, so this returns the last share; with no shares the count
		// is 0 and it returns null.
		return getCount() < 2 ? null : shareFiles.get(getCount() - 2);
	}

	@Override
	public ShareFilesBean getItem(int position) {
		// Takes a data index, not a list position; getView passes position - 1 because row 0 is
		// the header.
		return shareFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? TYPE_HEARD : TYPE_CONTENT;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Position 0 is the header with the current account; the rest are shared
	 * items. A new view is inflated on every call.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == TYPE_HEARD) {
			HeaderHolder headerHolder = new HeaderHolder();
			convertView = inflater.inflate(R.layout.share_file_list_header,
					null);
			headerHolder.user_img = (ImageView) convertView
					.findViewById(R.id.user_img);
			headerHolder.describer = (TextView) convertView
					.findViewById(R.id.description);
			headerHolder.nickname = (TextView) convertView
					.findViewById(R.id.nickname);
			convertView.setTag(headerHolder);

			headerHolder.nickname.setText(SysApp.currentAccount
					.getUsernick());

			ImageUtils.setHeadImg(SysApp.currentAccount
					.getFigure(), headerHolder.user_img);
			// The label string and the account's signature are joined with no separator.
			String signature = mActivity.getString(R.string.signature_text)
					+ SysApp.currentAccount.getAccountInfoBean()
							.getSignature();
			headerHolder.describer.setText(signature);
			headerHolder.describer.setVisibility(View.VISIBLE);
		} else {
			ViewHolder viewHolder = new ViewHolder();
			String text;
			convertView = inflater.inflate(R.layout.share_listview_item,
					null);
			viewHolder.username = (TextView) convertView
					.findViewById(R.id.username);
			viewHolder.describer = (TextView) convertView
					.findViewById(R.id.describer);
			viewHolder.file_img = (ImageView) convertView
					.findViewById(R.id.file_img);
			viewHolder.user_img = (ImageView) convertView
					.findViewById(R.id.user_img);
			viewHolder.file_name = (TextView) convertView
					.findViewById(R.id.file_name);
			viewHolder.create_time = (TextView) convertView
					.findViewById(R.id.create_time);
			viewHolder.bt_del = (TextView) convertView
					.findViewById(R.id.bt_del);
			viewHolder.more = (TextView) convertView
					.findViewById(R.id.btn_more);
			viewHolder.rl_comment = (RelativeLayout) convertView
					.findViewById(R.id.rl_comment);
			viewHolder.rl_like = (RelativeLayout) convertView
					.findViewById(R.id.rl_like);
			viewHolder.ll_list_item = (LinearLayout) convertView
					.findViewById(R.id.listView_item_2);
			viewHolder.tv_comment_count = (TextView) convertView
					.findViewById(R.id.tv_comment_count);
			viewHolder.tv_like_count = (TextView) convertView
					.findViewById(R.id.tv_like_count);
			viewHolder.iv_comment = (ImageView) convertView
					.findViewById(R.id.ic_coment);
			viewHolder.iv_like = (ImageView) convertView
					.findViewById(R.id.ic_like);
			viewHolder.commentBadge = new BadgeView(mActivity,
					viewHolder.iv_comment);
			viewHolder.likeBadge = new BadgeView(mActivity,
					viewHolder.iv_like);

			viewHolder.tv_tips = (TextView) convertView
					.findViewById(R.id.tips);

			// The tag holds the action, the id holds the data position
			viewHolder.bt_del.setOnClickListener(this);
			viewHolder.rl_like.setOnClickListener(this);
			viewHolder.rl_comment.setOnClickListener(this);
			viewHolder.bt_del.setTag(DEL_TAG);
			// Example: the row at list position 3 stores id 2, so onClick later reads
			// shareFiles.get(2).
			viewHolder.bt_del.setId(position - 1);
			viewHolder.rl_like.setTag(LIKE_TAG);
			viewHolder.rl_like.setId(position - 1);
			viewHolder.rl_comment.setTag(COMMENT_TAG);
			viewHolder.rl_comment.setId(position - 1);
            viewHolder.user_img.setOnClickListener(this);
            viewHolder.user_img.setTag(USER_IMG_TAG);
            viewHolder.user_img.setId(position-1);
			convertView.setTag(viewHolder);

			// A share with no files returns the freshly inflated layout with its listeners set but
			// no data bound.
			ShareFilesBean f = getItem(position - 1);
			if (f.getShareFiles().size() == 0)
				return convertView;
			// Only the first file is shown; the 'more' view appears when the share holds two or
			// more.
			String name = f.getShareFiles().get(0).getFileName();

			if (f.getShareFiles().size() > 1) {
				viewHolder.more.setVisibility(View.VISIBLE);
			} else {
				viewHolder.more.setVisibility(View.GONE);
			}
			viewHolder.file_name.setText(name);
			viewHolder.username.setText(f.getFromUser());

			text = f.getDescription();
			if (TextUtils.isEmpty(text))
				viewHolder.describer.setVisibility(View.GONE);
			else
				viewHolder.describer.setText(text);

			viewHolder.create_time.setText(f.getShareDataTime());

			// Delete is offered only when the sender name equals the current nickname; INVISIBLE
			// keeps the button's space in the row.
			if (f.getFromUser() != null
					&& f.getFromUser().equals(
                            SysApp.currentAccount.getUsernick())) {
				viewHolder.bt_del.setVisibility(View.VISIBLE);
			} else {
				viewHolder.bt_del.setVisibility(View.INVISIBLE);
			}
			ImageUtils.setHeadImg(f.getFromFigure(),
                    viewHolder.user_img);

			int type = f.getShareFiles().get(0).getFileType();
			viewHolder.file_img.setImageResource(FileIconBean
					.getFileIcon(type));
			// For file type 4 the icon is replaced by a cropped thumbnail, loaded first from a
			// getShareThumbnail URL built from the account's terminal URL, key and file id, then
			// again from whatever URL StringUtil.getThumbnailUrl passes to its callback.
			if (type == 4) {

				viewHolder.file_img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				String url = SysApp.currentAccount.getCloudTerminalURL()
						+ "/getShareThumbnail?key="
						+ f.getShareFiles().get(0).getKey() + "&file_id="
						+ f.getShareFiles().get(0).getFileId()
						+ "&size=normal";
				ImageLoader.getInstance().displayImage(url,
						viewHolder.file_img, options, null);
				StringUtil.getThumbnailUrl(f.getShareFiles().get(0),
						viewHolder.file_img, new StringUtil.IListenerThumbnailUrl() {

							@Override
							public void onListenerDownLoadUrl(String url,
									ImageView imageView) {
								ImageLoader.getInstance().displayImage(url,
										imageView, options, null);
							}

						});
			}
			viewHolder.tv_comment_count.setText("(" + f.getCommentCount() + ")");
			viewHolder.tv_like_count.setText("(" + f.getLikeCount() + ")");

			// Show the "browsed" tip at the first item without flag 1 that follows one with it
			viewHolder.tv_tips.setVisibility(View.GONE);
			// position > 1 ensures a previous share exists. Example: with bit 1 set on data items
			// 0 and 1 and clear on item 2, the tip shows only on item 2, at list position 3.
			if((f.getFlags() & 1) <= 0 && position > 1) {
				if(!((getItem(position-2).getFlags() & 1) <= 0)){
					viewHolder.tv_tips.setVisibility(View.VISIBLE);
					viewHolder.tv_tips.setText(R.string.had_browse);
				}
			}
			// Bit 2 drives the comment badge and bit 4 the like badge, each tested on its own.
			if ((f.getFlags() & 2) > 0) {
				setBadgeView(viewHolder.commentBadge, true);
			} else {
				setBadgeView(viewHolder.commentBadge, false);
			}
			if ((f.getFlags() & 4) > 0) {
				setBadgeView(viewHolder.likeBadge, true);
			} else {
				setBadgeView(viewHolder.likeBadge, false);
			}
			if (f.isLiked()) {
				viewHolder.iv_like.setImageResource(R.drawable.ic_like_chicked);
			} else {
				viewHolder.iv_like.setImageResource(R.drawable.ic_like);
			}
		}
		return convertView;
	}

	/**
	 * Replaces the contents of the adapter's own list with the given entries; updateDate appends
	 * them instead.
	 */
	public void setData(List<ShareFilesBean> shareFiles) {
		this.shareFiles.clear();
		this.shareFiles.addAll(shareFiles);
		notifyDataSetChanged();
	}

	public void updateDate(List<ShareFilesBean> shareFiles) {
		this.shareFiles.addAll(shareFiles);
		notifyDataSetChanged();
	}

	/**
	 * Matches by share id and copies flags, comment and like counts and the liked state from the
	 * event onto each matching item, refreshing the list during the pass.
	 */
	public void updateMsg(ShareMsgEvent shareMsgEvent) {
		for (ShareFilesBean shareFilesBean : shareFiles) {
			if (shareFilesBean.getShareId() == shareMsgEvent.shareFile
					.getShareId()) {
				shareFilesBean.setFlags(shareMsgEvent.shareFile.getFlags());
				shareFilesBean.setCommentCount(shareMsgEvent.shareFile
						.getCommentCount());
				shareFilesBean.setLikeCount(shareMsgEvent.shareFile
						.getLikeCount());
				shareFilesBean.setLiked(shareMsgEvent.shareFile.isLiked());
			}
			notifyDataSetChanged();
		}
	}

	public List<ShareFilesBean> getData() {
		return shareFiles;
	}

	private void delListFile(int position) {
		shareFiles.remove(position);
		notifyDataSetChanged();
	}

	public void clearData() {
		shareFiles.clear();
		notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// Tag is the action constant and id the data index, both set in getView.
		final int tag = (Integer) v.getTag();
		final int potition = Integer.valueOf(v.getId());
		Intent intent;
		switch (tag) {
		case DEL_TAG:
			DialogUtil.dialogMsgWithTwoButton(mActivity,
					mActivity.getString(R.string.confirmDel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Shows a wait dialog; each success and failure path of the delete
								// chain later calls cancelDialog.
								DialogUtil.dialogDelayShow(mActivity, "", 500L);
								delShare2Cloud(potition);
								break;
							default:
								break;
							}
						}
					});
			break;
		case COMMENT_TAG:
			intent = new Intent(mActivity, ShareFileMsgActivity.class);
			intent.putExtra("from", 0);
			intent.putExtra("file", shareFiles.get(potition));
			mActivity.startActivity(intent);
			break;
		case LIKE_TAG:
			intent = new Intent(mActivity, ShareFileMsgActivity.class);
			intent.putExtra("from", 1);
			intent.putExtra("file", shareFiles.get(potition));
			mActivity.startActivity(intent);
			break;
        case USER_IMG_TAG:
            fragment.onClickUserImg(shareFiles
                    .get(potition).getFromId());
        break;
		default:
			break;
		}
	}

	/**
	 * Second step of a delete, reached only after the cloud request answered code 0.
	 */
	private void delShare(final ShareFilesBean share) {
		RequestManager.delShare2ServerRequest(
                share.getShareId(), mActivity,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						log.v("delShare2ServerRequest success:" + response);
						// The share is looked up again by id, because the list may have
						// changed while the request was pending.
						int index = indexOfShare(share);
						if (index >= 0)
							delListFile(index);
						// The count drops to 0 once the last share is removed, because the header
						// is counted only when there is data.
						if (getCount() == 0) {
							fragment.mLayout
									.setEmptyLayout(null);
						}
						DialogUtil.cancelDialog();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError er) {
						log.e("er:" + er);
						DialogUtil.cancelDialog();
						ToastUtil.TextToast(mActivity, R.string.delFail, 2000);
					}
				});
	}

	/**
	 * Linear search by share id; returns the first match, or -1 when none matches.
	 */
	private int indexOfShare(ShareFilesBean share) {
		for (int i = 0; i < shareFiles.size(); i++) {
			if (shareFiles.get(i).getShareId() == share.getShareId())
				return i;
		}
		return -1;
	}

	private void delShare2Cloud(final int position) {
		// The share object is captured here, so the later callbacks work on it even if list
		// positions shift meanwhile.
		final ShareFilesBean share = shareFiles.get(position);
		try {
			JSONObject jsonObject = new JSONObject();
			JSONArray jsonArray = new JSONArray();
			List<Integer> ids = share.getIds();
			// Builds {"share_ids": [ids...]}. The key is put inside the loop, so with no ids the
			// request body has no share_ids key.
			for (Integer id : ids) {
				jsonArray.put(id);
				jsonObject.put("share_ids", jsonArray);
			}
			RequestManager.delShare2CloudRequest(jsonObject, mActivity,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							log.v("delShare2Cloud :" + response);
							try {
								// Only code 0 goes on to the server delete; any other code, or a
								// response without an int code, ends with the failure toast.
								int code = response.getInt("code");
								if (code == 0)
									delShare(share);
								else {
									DialogUtil.cancelDialog();
									ToastUtil.TextToast(mActivity,
											R.string.delFail, 2000);
								}
							} catch (JSONException e) {
								DialogUtil.cancelDialog();
								ToastUtil.TextToast(mActivity, R.string.delFail, 2000);
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError er) {
							log.e("er:" + er);
							DialogUtil.cancelDialog();
							ToastUtil.TextToast(mActivity, R.string.delFail, 2000);
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
			DialogUtil.cancelDialog();
			ToastUtil.TextToast(mActivity, R.string.delFail, 2000);
		}
	}

	/**
	 * Holds the share row's child views and the two badges, and is stored as the row's tag.
	 */
	private class ViewHolder {

		TextView tv_like_count;
		TextView file_name;
		TextView username, tv_tips;
		TextView describer;
		TextView create_time;
		TextView bt_del;
		TextView more;
		TextView tv_comment_count;
		LinearLayout ll_list_item;
		ImageView folder;
		ImageView file_img;
		ImageView user_img;
		ImageView iv_comment;
		ImageView iv_like;
		RelativeLayout rl_comment;
		RelativeLayout rl_like;
		BadgeView commentBadge;
		BadgeView likeBadge;
	}

	private class HeaderHolder {
		ImageView user_img;
		TextView describer;
		TextView nickname;
	}
}
