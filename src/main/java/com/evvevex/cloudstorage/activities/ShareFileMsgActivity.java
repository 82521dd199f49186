/*
 * Shows one shared file's header (owner, time, description and its first file) above a paged list
 * that holds either that share's comments or its likes, with listType choosing which. The two list
 * loaders page by a time cursor: a cursor of 0 fetches the first page and replaces the rows,
 * otherwise the reply is appended. Every network call first cancels this context's pending
 * requests, so one request is active at a time, and likeRequest re-issues a list page it
 * cancelled. Count and liked changes go into the shared ShareFilesBean and are posted as a
 * ShareMsgEvent. New comments are written in WriteShareDescriptionActivity under request code 3001
 * and come back through onActivityResult.
 */
package com.evvevex.cloudstorage.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.FileIconBean;
import com.evvevex.cloudstorage.bean.ShareFilesBean;
import com.evvevex.cloudstorage.bean.ShareMsgBean;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.event.ShareMsgEvent;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.EmptyLayout;
import com.evvevex.cloudstorage.utils.ImageUtils;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.mellelia.xlistview.library.XListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareFileMsgActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView mTitle;
	private ImageView mIv_switch;
	private Context mContext;
	private ShareFilesBean shareFile;
	private AssetManager assets = null;
	private ShareMsgAdapter mShareMsgAdapter = null;
	private XListView mListview;
	private TextView mTv_like;
	private TextView mTv_comment;
	private TextView mBtn_like;
	private TextView mBtn_comment;

	private EmptyLayout mEmptyLayout;
	private RelativeLayout mRl_like;
	private RelativeLayout mRl_comment;
	private ImageView mIv_like;
	private int to_user_id = 0;
	/**
	 * The two values of listType, matching the "from" intent extra and the message type passed to
	 * JSON2BeanManager.getMsgs and set on rows (0 comment, 1 like).
	 */
	private final int COMMENT = 0;
	private final int LIKE = 1;
	private CommonLog log = LogFactory.createLog("ShareFileMsgActivity");
	/**
	 * Decides whether pull-to-refresh, load-more, a like toggle and a returned comment act on the
	 * comment list or the like list.
	 */
	private int listType = COMMENT;// 1--like,0--comment
	/**
	 * Paging cursor for comments: the creation time of the last loaded row. 0 means the next
	 * getAllComments fetches the first page and replaces the adapter data. It is reset to 0 on
	 * refresh, on tab switch and when no further page is expected.
	 */
	private long comment_from_time = 0;
	/**
	 * Paging cursor for likes, kept the same way as comment_from_time but used by getAllLikes.
	 */
	private long like_from_time = 0;
	/**
	 * True from sending a list request until its reply or error arrives; likeRequest reads it to
	 * re-issue a list page that its own cancelRequest dropped.
	 */
	private boolean listLoading = false;

	/**
	 * Totals shown in the tab labels: seeded from the bean, replaced by the server's "counts" on
	 * each page, and moved by one on local comment, like and delete results.
	 */
	private int comment_count = 0;
	private int like_count = 0;
	private ImageView mBtn_back;
	private ImageView mUser_img;
	private TextView mUsername;
	private TextView mCreate_time;
	private TextView mDescriber;
	private TextView mBtn_more;
	private ImageView mFile_img;
	private TextView mFile_name;
	private LinearLayout mLl_sharefile;
	private LinearLayout mListView_item;

	/**
	 * Handles the reply from WriteShareDescriptionActivity. The "result" extra defaults to 0 when
	 * absent, so nothing changes unless it is 1.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 3001:
				int result = data.getIntExtra("result", 0);
				ShareMsgBean msg = (ShareMsgBean) data
						.getSerializableExtra("msg");
				if (result == 1) {
					// The bean's comment count is raised and broadcast so other screens holding
					// this share see the new total.
					shareFile.setCommentCount(shareFile.getCommentCount() + 1);
					EventBus.getDefault().post(new ShareMsgEvent(shareFile));
					// Type 0 makes getView draw the returned message as a comment row, and the
					// current account's figure gives it an avatar.
					msg.setMsgType(0);
					msg.setFromFiguer(SysApp.currentAccount.getFigure());
					// With the comment list showing, the new comment is prepended at index 0 and
					// the label bumped without a refetch; with the like list showing, the screen
					// switches to comments and reloads the first page, whose "counts" then sets
					// the label.
					if (listType == COMMENT) {
						mShareMsgAdapter.addData(msg);
						comment_count++;
						mTv_comment.setText(getString(R.string.comment) + " "
								+ comment_count);
						if (mShareMsgAdapter.getCount() == 0) {
							mEmptyLayout.setLayout(
									getString(R.string.no_comment), null, 0,
									null);
						}
					} else {
						comment_from_time = 0;
						listType = COMMENT;
						getAllComments();
					}
					// Either branch ends on the comment list, so the comment tab is highlighted.
					setTag(true);
				}
				break;

			default:
				break;
			}
		}

	}

	private DisplayImageOptions options;

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			default:
				break;
			}
		}

	};

	/**
	 * bindViews must run before initShareFile, which writes into the bound views. The "from" extra
	 * (default 0) picks the list shown first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_file_message_activity);
		mContext = this;
		assets = getAssets();
		shareFile = (ShareFilesBean) getIntent().getSerializableExtra("file");
		listType = getIntent().getIntExtra("from", 0);
		bindViews();
		initShareFile();
		mShareMsgAdapter = new ShareMsgAdapter();
		mListview.setAdapter(mShareMsgAdapter);
		mEmptyLayout = new EmptyLayout(mContext, mListview);
		mListview.setPullRefreshEnable(true);
		mListview.setAutoLoad(true);
		// Refresh resets the active cursor to 0 so the reply replaces the rows; load-more keeps
		// the cursor so the reply is appended after the last row.
		mListview.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				if (listType == COMMENT) {
					comment_from_time = 0;
					getAllComments();
				} else {
					like_from_time = 0;
					getAllLikes();
				}
			}

			@Override
			public void onLoadMore() {
				if (listType == COMMENT) {
					getAllComments();
				} else {
					getAllLikes();
				}
			}
		});
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					final int position, long id) {
				// Skip the list header and the footer
				if (position == 0 || position == mShareMsgAdapter.getCount()+1) {
					return;
				}
				// The list header sits at position 0, so data index = position - 1; e.g. tapping
				// position 3 reads adapter row 2.
				Intent ii = new Intent(ShareFileMsgActivity.this,
						BrowseFriendShareFilesActivity.class);
				ii.putExtra("userid",
						mShareMsgAdapter.getItem(position - 1).getFromUserId());
				// A row in the like list opens the liker's shares.
				if (listType == LIKE) {
					startActivity(ii);
					return;
				}
				// A tap on the user's own comment asks to confirm deletion; a tap on anyone else's
				// opens the writer as a reply to that comment's author.
				if (mShareMsgAdapter.getItem(position - 1).getFromUserId() == SysApp.currentAccount
						.getUserId()) {
					DialogUtil.dialogMsgWithTwoButton(
							mContext,
							mContext.getString(R.string.confirmDel),
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									// BUTTON1 is the dialog's positive button; any other button
									// leaves the comment.
									case DialogInterface.BUTTON1:
										delComment(position - 1);
										break;

									default:
										break;
									}
								}
							});
				} else {
					Intent ci = new Intent(ShareFileMsgActivity.this,
							WriteShareDescriptionActivity.class);
					ci.putExtra("title", "comment");
					ci.putExtra("to_user", mShareMsgAdapter
							.getItem(position - 1).getFromUserId());
					ci.putExtra("share_id", shareFile.getShareId());
					startActivityForResult(ci, 3001);
				}
			}
		});
		// The like icon starts from the bean's liked state; likeRequest changes it afterwards.
		if (shareFile.isLiked()) {
			mIv_like.setImageResource(R.drawable.ic_like_chicked);
		} else {
			mIv_like.setImageResource(R.drawable.ic_like);
		}
		// The list is emptied and the loading layout shown before the first page of the chosen
		// type is fetched.
		mShareMsgAdapter.clear();
		mEmptyLayout.setLoadLayout();
		if (listType == COMMENT) {
			getAllComments();
			setTag(true);
		} else {
			getAllLikes();
			setTag(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	};

	/**
	 * Highlights the chosen tab gray, resets the other to white and swaps the switch icon; true
	 * selects comments, false likes.
	 */
	private void setTag(boolean isComment) {
		if (isComment) {
			mIv_switch.setImageResource(R.drawable.ic_select_comment);
			mTv_comment.setBackgroundResource(R.color.btn_gray_bg);
			mTv_like.setBackgroundResource(R.color.white);
		} else {
			mIv_switch.setImageResource(R.drawable.ic_select_like);
			mTv_like.setBackgroundResource(R.color.btn_gray_bg);
			mTv_comment.setBackgroundResource(R.color.white);
		}
	}

	/**
	 * Fills the header from the bean passed in the "file" extra.
	 */
	private void initShareFile() {
		mUsername.setText(shareFile.getFromUser());
		mCreate_time.setText(shareFile.getShareDataTime());
		// An empty or missing description hides the text view.
		mDescriber.setText(shareFile.getDescription());
		if (TextUtils.isEmpty(shareFile.getDescription())) {
			mDescriber.setVisibility(View.GONE);
		} else {
			mDescriber.setVisibility(View.VISIBLE);
		}
		// The "more" button appears only when the share holds two or more files.
		if (shareFile.getShareFiles().size() > 1) {
			mBtn_more.setVisibility(View.VISIBLE);
		} else {
			mBtn_more.setVisibility(View.GONE);
		}
		// Thumbnail options: RGB_565 bitmaps, img_photo while loading, for an empty URI or on
		// failure, and disk caching. The type-4 thumbnail callback below uses them.
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnLoading(R.drawable.img_photo)
				.showImageForEmptyUri(R.drawable.img_photo)
				.showImageOnFail(R.drawable.img_photo).cacheOnDisk(true)
				.considerExifParams(false).build();
		// Only the first file is shown. With an empty file list the file views, the owner's avatar
		// and both counts are left untouched, so the labels keep their layout text.
		if (shareFile.getShareFiles().size() != 0) {
			FileBean file = shareFile.getShareFiles().get(0);
			mFile_name.setText(file.getFileName());
			// Type 4 gets its thumbnail URL asynchronously through StringUtil, whose callback
			// loads it with centre-crop. Every other type shows a static icon from FileIconBean,
			// stretched with FIT_XY except type 0, which is centred unscaled.
			if (file.getFileType() == 4) {
				mFile_img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				StringUtil.getThumbnailUrl(file, mFile_img,
						new StringUtil.IListenerThumbnailUrl() {

							@Override
							public void onListenerDownLoadUrl(
									String thumbnailUrl, ImageView view) {
								imageLoader.displayImage(thumbnailUrl, view,
										options, null);
							}
						});
			} else {
				mFile_img.setScaleType(ImageView.ScaleType.FIT_XY);
				if (file.getFileType() == 0) {
					mFile_img.setScaleType(ImageView.ScaleType.CENTER);
				}
				mFile_img.setImageResource(FileIconBean.getFileIcon(file
						.getFileType()));
			}
			ImageUtils.setHeadImg(shareFile.getFromFigure(), mUser_img);
			// Counts are seeded from the bean so the labels show totals before the first list
			// reply.
			comment_count = shareFile.getCommentCount();
			like_count = shareFile.getLikeCount();
			mTv_comment.setText(getString(R.string.comment) + " "
					+ comment_count);
			mTv_like.setText(getString(R.string.like) + " " + like_count);
		}
	}

	/**
	 * Looks up the header, tab and list views. The clickable ones all route to this activity's
	 * onClick.
	 */
	private void bindViews() {
		mBtn_back = (ImageView) findViewById(R.id.btn_back);
		mIv_switch = (ImageView) findViewById(R.id.ic_switch);
		mTitle = (TextView) findViewById(R.id.title);

		mListView_item = (LinearLayout) findViewById(R.id.listView_item);
		mUser_img = (ImageView) findViewById(R.id.user_img);
		mUsername = (TextView) findViewById(R.id.username);
		mCreate_time = (TextView) findViewById(R.id.create_time);
		mDescriber = (TextView) findViewById(R.id.describer);
		mFile_img = (ImageView) findViewById(R.id.file_img);
		mFile_name = (TextView) findViewById(R.id.file_name);
		mBtn_more = (TextView) findViewById(R.id.btn_more);
		mTv_comment = (TextView) findViewById(R.id.tv_comment);
		mTv_like = (TextView) findViewById(R.id.tv_like);
		mListview = (XListView) findViewById(R.id.listview);
		mBtn_comment = (TextView) findViewById(R.id.btn_comment);
		mBtn_like = (TextView) findViewById(R.id.btn_like);
		mIv_like = (ImageView) findViewById(R.id.iv_like);

		mRl_comment = (RelativeLayout) findViewById(R.id.rl_comment);
		mRl_like = (RelativeLayout) findViewById(R.id.rl_like);

		mUser_img.setOnClickListener(this);
		mUsername.setOnClickListener(this);

		mListView_item.setOnClickListener(this);

		mBtn_back.setOnClickListener(this);
		mTv_comment.setOnClickListener(this);
		mRl_like.setOnClickListener(this);
		mTv_like.setOnClickListener(this);
		mRl_comment.setOnClickListener(this);
	}

	/**
	 * The tabs reset their cursor, clear the rows, show the loading layout and fetch page one.
	 * rl_comment opens the writer with to_user 0, a top-level comment, which getView draws without
	 * a reply target.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.username:
		case R.id.user_img:
			Intent ii = new Intent(ShareFileMsgActivity.this,
					BrowseFriendShareFilesActivity.class);
			ii.putExtra("userid", shareFile.getFromId());
			startActivity(ii);
			break;
		case R.id.listView_item:
			Intent i = new Intent(this, BrowseShareFilesActivity.class);
			i.putExtra("sharefile", shareFile);
			startActivity(i);
			break;
		case R.id.tv_comment:
			listType = COMMENT;
			comment_from_time = 0;
			mShareMsgAdapter.clear();
			mEmptyLayout.setLoadLayout();
			setTag(true);
			getAllComments();
			break;
		case R.id.tv_like:
			listType = LIKE;
			like_from_time = 0;
			mShareMsgAdapter.clear();
			mEmptyLayout.setLoadLayout();
			setTag(false);
			getAllLikes();
			break;
		case R.id.rl_comment:
			Intent ci = new Intent(ShareFileMsgActivity.this,
					WriteShareDescriptionActivity.class);
			ci.putExtra("title", "comment");
			ci.putExtra("to_user", 0);
			ci.putExtra("share_id", shareFile.getShareId());
			startActivityForResult(ci, 3001);
			break;
		case R.id.rl_like:
			likeRequest();
			break;
		default:
			break;
		}
	}

	/**
	 * 喜欢
	 */
	public void likeRequest() {
		// Cancels any request pending for this context, including a list page still loading.
		// A list page that was still loading is requested again.
		RequestManager.cancelRequest(mContext);
		if (listLoading) {
			if (listType == COMMENT) {
				getAllComments();
			} else {
				getAllLikes();
			}
		}
		// Captures the liked state before the call: true means this request removes the like. The
		// response uses it to choose the direction.
		final boolean isCancel = shareFile.isLiked();
		RequestManager
				.likeRequest(shareFile.getShareId(), shareFile.isLiked(),
						mContext, new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject jsonObject) {
								log.v("jsonObject:" + jsonObject);
								// Code 0 is success; anything else shows a failure toast and
								// leaves the liked state and counts unchanged.
								if (JSON2BeanManager.getCode(jsonObject) == 0) {
									shareFile.setLiked(!isCancel);
									if (isCancel) {
										mIv_like.setImageResource(R.drawable.ic_like);
										shareFile.setLikeCount(shareFile
												.getLikeCount() - 1);
										shareFile.setLiked(false);
										EventBus.getDefault().post(
												new ShareMsgEvent(shareFile));
										like_count--;
									} else {
										mIv_like.setImageResource(R.drawable.ic_like_chicked);
										shareFile.setLikeCount(shareFile
												.getLikeCount() + 1);
										shareFile.setLiked(true);
										EventBus.getDefault().post(
												new ShareMsgEvent(shareFile));
										like_count++;
									}
									// The click_like animation plays on both like and unlike,
									// after the icon has been swapped.
									Animation anim = AnimationUtils
											.loadAnimation(
													ShareFileMsgActivity.this,
													R.anim.click_like);
									mIv_like.startAnimation(anim);
									mTv_like.setText(getString(R.string.like)
											+ " " + like_count);
									// With the like list showing, the list is updated locally with
									// a like row for the current account, not refetched.
									if (listType == LIKE) {
										ShareMsgBean msg = new ShareMsgBean();
										msg.setFromUserId(SysApp.currentAccount
												.getUserId());
										msg.setFromFiguer(SysApp.currentAccount
												.getFigure());
										msg.setFromNickname(SysApp.currentAccount
												.getUsernick());
										msg.setMsgType(1);
										// Unliking removes every row whose fromUserId equals the
										// current user's; liking prepends a row stamped with the
										// reply's "like_time", or 0 if that key is missing.
										if (isCancel) {
											mShareMsgAdapter.removeData(msg);
										} else {
											long time = 0;
											try {
												time = jsonObject
														.getLong("like_time");
											} catch (JSONException e) {
												e.printStackTrace();
											}
											msg.setCreatTime(time);
											mShareMsgAdapter.addData(msg);
											mListview.stopLoadMore();
										}
										// After a removal the list may be empty, so the "no like"
										// layout replaces it.
										if (mShareMsgAdapter.getCount() == 0) {
											mEmptyLayout.setLayout(
													getString(R.string.no_like),
													null, 0, null);
										}
									}
								} else {
									ToastUtil.TextToast(mContext,
											R.string.operFail, 2000);
								}
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError jsonObject) {
								log.e("err:" + jsonObject);
								// On a network error only a toast is shown; the bean and the icon
								// keep their previous state.
								ToastUtil
										.TextToast(mContext,R.string.operFail, 2000);
							}
						});

	}

	/**
	 * Loads one page of comments from comment_from_time. It cancels pending requests first, so a
	 * newer list load supersedes an older one.
	 */
	public void getAllComments() {
		RequestManager.cancelRequest(mContext);
		listLoading = true;
		RequestManager.getCommentRequest(shareFile.getShareId(),
				comment_from_time, mContext,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						listLoading = false;
						mListview.stopLoadMore();
						mListview.stopRefresh();
						if (JSON2BeanManager.getCode(jsonObject) == 0) {
							List<ShareMsgBean> shareMsgs = JSON2BeanManager
									.getMsgs(jsonObject, 0);
							// Cursor 0 means a first page, which replaces the rows; otherwise the
							// page is appended.
							if (comment_from_time == 0) {
								mShareMsgAdapter.setData(shareMsgs);
							} else {
								mShareMsgAdapter.updata(shareMsgs);
							}
							// Masking with 0xFD clears bit 1 (value 2) of the bean's flags and
							// keeps the low bits, e.g. flags 6 becomes 4.
							shareFile.setFlags(shareFile.getFlags()
									& (0xFD));
							// An empty list shows the "no comment" layout and zeroes the bean's
							// count. Otherwise the cursor moves to the last row's creation time
							// for the next load-more.
							if (mShareMsgAdapter.getCount() == 0) {
								mEmptyLayout.setLayout(
										getString(R.string.no_comment), null,
										0, null);
								shareFile.setCommentCount(0);
							} else {
								// The bean's comment count is the server total from "counts".
								shareFile.setCommentCount(jsonObject.optInt("counts", shareMsgs.size()));
								comment_from_time = mShareMsgAdapter
										.getLastItem().getCreatTime();
							}
							EventBus.getDefault().post(
									new ShareMsgEvent(shareFile));
							// If "counts" is missing the label is not updated and comment_count
							// keeps its previous value.
							try {
								comment_count = jsonObject.getInt("counts");
								mTv_comment.setText(getString(R.string.comment)
										+ " " + comment_count);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Another page is expected only while the loaded rows fall short of
							// the server total and this page had at least 10 rows. E.g. counts 25:
							// pages of 10, 10 and 5 give 10 and 20 (auto-load on), then 25 with a
							// short page (auto-load off and the cursor reset to 0).
							if (comment_count != mShareMsgAdapter.getCount()
									&& shareMsgs.size() >= 10) {
								mListview.setAutoLoad(true);
							} else {
								mListview.setAutoLoad(false);
								comment_from_time = 0;
							}
						} else {
							// A non-zero code keeps loaded rows and shows a failure footer; with
							// no rows it shows an error layout whose retry reloads from the
							// current cursor.
							if (mShareMsgAdapter.getCount() > 0) {
								mListview.setFooterTextAndColor(
										getString(R.string.loadfail), -1);
							} else {
								mEmptyLayout
										.setErrorLayout(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												mEmptyLayout.setLoadLayout();
												getAllComments();
											}
										});
							}
						}
					}
				}, new Response.ErrorListener() {

					// A network error is handled like a failing code, and listLoading is cleared
					// here as well.
					@Override
					public void onErrorResponse(VolleyError jsonObject) {
						log.e("err:" + jsonObject);
						mListview.stopLoadMore();
						mListview.stopRefresh();
						if (mShareMsgAdapter.getCount() > 0) {
							mListview.setFooterTextAndColor(
									getString(R.string.loadfail), -1);
						} else {
							mEmptyLayout
									.setErrorLayout(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											mEmptyLayout.setLoadLayout();
											getAllComments();
										}
									});
						}
						listLoading = false;
					}
				});

	}

	/**
	 * Same paging scheme as getAllComments but for likes: it asks getMsgs for type-1 rows and uses
	 * like_from_time as the cursor.
	 */
	public void getAllLikes() {
		RequestManager.cancelRequest(mContext);
		listLoading = true;
		RequestManager.getLikeRequest(shareFile.getShareId(), like_from_time,
				mContext, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						log.i("jsonObject:" + jsonObject);
						listLoading = false;
						mListview.stopLoadMore();
						mListview.stopRefresh();
						if (JSON2BeanManager.getCode(jsonObject) == 0) {
							// Masking with 0xFB clears bit 2 (value 4) of the bean's flags, e.g.
							// flags 6 becomes 2.
							shareFile.setFlags(shareFile.getFlags()
									& (0xfb));
							List<ShareMsgBean> shareMsgs = JSON2BeanManager
									.getMsgs(jsonObject, 1);
							if (like_from_time == 0) {
								mShareMsgAdapter.setData(shareMsgs);
							} else {
								mShareMsgAdapter.updata(shareMsgs);
							}
							// An empty list shows the "no like" layout and zeroes the bean's
							// count; otherwise the cursor advances to the last row's creation
							// time.
							if (mShareMsgAdapter.getCount() == 0) {
								mEmptyLayout.setLayout(
										getString(R.string.no_like), null, 0,
										null);
								shareFile.setLikeCount(0);
							} else {
								// The bean's like count is the server total from "counts".
								shareFile.setLikeCount(jsonObject.optInt("counts", shareMsgs.size()));
								like_from_time = mShareMsgAdapter
										.getLastItem().getCreatTime();
							}
							EventBus.getDefault().post(
									new ShareMsgEvent(shareFile));
							try {
								like_count = jsonObject.getInt("counts");
								mTv_like.setText(getString(R.string.like) + " "
										+ like_count);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Same stop rule as for comments: more pages only while below the
							// server total and the page held at least 10 rows.
							if (like_count != mShareMsgAdapter.getCount()
									&& shareMsgs.size() >= 10) {
								mListview.setAutoLoad(true);
							} else {
								mListview.setAutoLoad(false);
								like_from_time = 0;
							}
						} else {
							// A failing code shows a footer message if rows exist, otherwise an
							// error layout whose retry calls getAllLikes again.
							if (mShareMsgAdapter.getCount() > 0) {
								mListview.setFooterTextAndColor(
										getString(R.string.loadfail), -1);
							} else {
								mEmptyLayout
										.setErrorLayout(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												mEmptyLayout.setLoadLayout();
												getAllLikes();
											}
										});
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError jsonObject) {
						log.e("err:" + jsonObject);
						mListview.stopLoadMore();
						mListview.stopRefresh();
						if (mShareMsgAdapter.getCount() > 0) {
							mListview.setFooterTextAndColor(
									getString(R.string.loadfail), -1);
						} else {
							mEmptyLayout
									.setErrorLayout(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											mEmptyLayout.setLoadLayout();
											getAllLikes();
										}
									});
						}
						listLoading = false;
					}
				});

	}

	/**
	 * Takes a data index, not a list position; callers from the list subtract the header row
	 * first.
	 */
	private void delComment(final int position) {
		int commentId = mShareMsgAdapter.getItem(position).getCommentId();
		RequestManager.cancelRequest(mContext);
		RequestManager.delCommentRequest(commentId, mContext,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject arg0) {
						log.v("arg0:" + arg0);
						// On success the row is removed by the same index, and the bean count, the
						// broadcast event and the label all drop by one.
						if (JSON2BeanManager.getCode(arg0) == 0) {
							mShareMsgAdapter.msgs.remove(position);
							mShareMsgAdapter.notifyDataSetChanged();
							shareFile.setCommentCount(shareFile
									.getCommentCount() - 1);
							EventBus.getDefault().post(
									new ShareMsgEvent(shareFile));
							if (mShareMsgAdapter.getCount() == 0) {
								mEmptyLayout.setLayout(
										getString(R.string.no_comment), null,
										0, null);
							}
							comment_count--;
							mTv_comment.setText(getString(R.string.comment)
									+ " " + comment_count);
						} else {
							ToastUtil.TextToast(mContext,
									R.string.delFail, 2000);
						}
					}
				}, new Response.ErrorListener() {

					// A network error shows only the delete-failure toast; the row stays.
					@Override
					public void onErrorResponse(VolleyError arg0) {
						log.i("err:" + arg0);
						ToastUtil
								.TextToast(mContext, R.string.delFail, 2000);
					}
				});
	}

	/**
	 * Backs the list with ShareMsgBean rows of one type at a time, and handles taps on the buttons
	 * inside each row.
	 */
	class ShareMsgAdapter extends BaseAdapter implements
			View.OnClickListener {

		private List<ShareMsgBean> msgs = new ArrayList<ShareMsgBean>();
		private boolean isDel = false;

		public ShareMsgAdapter() {
		}

		/**
		 * Keeps the passed list itself as the backing list, so later appends, prepends and
		 * removals change that list.
		 */
		public void setData(List<ShareMsgBean> msgs) {
			this.msgs = msgs;
			notifyDataSetChanged();
		}

		/**
		 * Appends a further page after the current rows.
		 */
		public void updata(List<ShareMsgBean> msgs) {
			this.msgs.addAll(msgs);
			notifyDataSetChanged();
		}

		public void addData(ShareMsgBean msg) {
			this.msgs.add(0, msg);
			notifyDataSetChanged();
		}

		/**
		 * Removes every row whose fromUserId matches the given message, whatever its type.
		 */
		public void removeData(ShareMsgBean msg) {
			Iterator<ShareMsgBean> it = msgs.iterator();
			ShareMsgBean shareMsg = null;
			while (it.hasNext()) {
				shareMsg = it.next();
				if (shareMsg.getFromUserId() == msg.getFromUserId()) {
					it.remove();
				}
			}
			notifyDataSetChanged();
		}

		public void clear() {
			this.msgs.clear();
			notifyDataSetChanged();
		}

		public int getCount() {
			return msgs.size();
		}

		/**
		 * Returns null on an empty list; the cursor code calls it only after checking the count is
		 * above 0.
		 */
		public ShareMsgBean getLastItem() {
			return msgs.size() > 0 ? msgs.get(msgs.size() - 1) : null;
		}

		/**
		 * No bounds check: a position outside the list throws IndexOutOfBoundsException from the
		 * list.
		 */
		public ShareMsgBean getItem(int position) {
			return msgs.get(position);
		}

		public long getItemId(int paramInt) {
			return 0;
		}

		/**
		 * Reuses rows through the Holder stored in the view's tag; listeners and tags are set once
		 * per new row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder mHolder;
			if (convertView == null) {
				mHolder = new Holder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.share_msg_item, null);
				mHolder.btn = (TextView) convertView.findViewById(R.id.btn);
				mHolder.username = (TextView) convertView
						.findViewById(R.id.username);
				mHolder.comment = (TextView) convertView
						.findViewById(R.id.comment);
				mHolder.creatTime = (TextView) convertView
						.findViewById(R.id.create_time);
				mHolder.iv_frigure = (ImageView) convertView
						.findViewById(R.id.user_img);
				mHolder.toUser = (TextView) convertView
						.findViewById(R.id.to_user);
				// The tag selects the click action, the view id carries the row position
				mHolder.btn.setOnClickListener(this);
				mHolder.btn.setTag(0);
				mHolder.btn.setId(position);
				mHolder.iv_frigure.setOnClickListener(this);
				mHolder.iv_frigure.setTag(1);
				mHolder.iv_frigure.setId(position);
				mHolder.username.setOnClickListener(this);
				mHolder.username.setTag(1);
				mHolder.username.setId(position);
				mHolder.toUser.setOnClickListener(this);
				mHolder.toUser.setTag(2);
				mHolder.toUser.setId(position);
				convertView.setTag(mHolder);
			} else {
				mHolder = (Holder) convertView.getTag();
			}
			// The ids are set again on every bind because a recycled row may have been built for
			// another position, and onClick reads the position from the id.
			mHolder.btn.setId(position);
			mHolder.iv_frigure.setId(position);
			mHolder.username.setId(position);
			mHolder.toUser.setId(position);

			ImageUtils.setHeadImg(getItem(position).getFromFiguer(),
					mHolder.iv_frigure);
			ShareMsgBean msg = getItem(position);
			// Type 0 is a comment row. toUserId 0 marks a top-level comment and hides the reply
			// target; otherwise the target shows as "reply" in black followed by the target's
			// nickname, rendered through Html.fromHtml.
			if (msg.getMsgType() == 0) {
				mHolder.btn.setVisibility(View.VISIBLE);
				mHolder.comment.setVisibility(View.VISIBLE);
				if (msg.getToUserId() == 0) {
					mHolder.username.setText(msg.getFromNickname());
					mHolder.toUser.setVisibility(View.INVISIBLE);
				} else {
					mHolder.toUser.setVisibility(View.VISIBLE);
					String text = "<font  color='black'>"
							+ getString(R.string.reply) + "</font>"
							+ msg.getToNickname();
					mHolder.username.setText(msg.getFromNickname());
					mHolder.toUser.setText(Html.fromHtml(text));
				}
				mHolder.comment.setText(msg.getComment());
				mHolder.creatTime.setText(msg.getFormatTime());
				// The row button reads "delete" on the current user's own comments and "reply" on
				// others'; onClick checks ownership again before acting.
				if (msg.getFromUserId() == SysApp.currentAccount.getUserId()) {
					mHolder.btn.setText(R.string.del);
					isDel = true;
				} else {
					mHolder.btn.setText(R.string.reply);
					isDel = false;
				}
			} else {
				mHolder.username.setText(msg.getFromNickname());
				mHolder.creatTime.setText(msg.getFormatTime());
				mHolder.btn.setVisibility(View.INVISIBLE);
				mHolder.toUser.setVisibility(View.INVISIBLE);
				mHolder.comment.setVisibility(View.GONE);
			}
			convertView.setBackgroundResource(R.drawable.xml_listview_item_bg);
			return convertView;
		}

		/**
		 * Caches a row's child views so a recycled row skips repeated findViewById calls.
		 */
		class Holder {
			TextView btn;
			TextView username;
			TextView comment;
			TextView creatTime;
			ImageView iv_frigure;
			TextView toUser;
		}

		/**
		 * The tag chooses the action: 0 delete or reply, 1 open the author's shares, 2 open the
		 * reply target's shares. The id is already a data index, so no header offset is subtracted
		 * here.
		 */
		@Override
		public void onClick(View v) {
			int tag = (Integer) v.getTag();
			final int position = Integer.valueOf(v.getId());
			switch (tag) {
			case 0:
				if (getItem(position).getFromUserId() == SysApp.currentAccount
						.getUserId()) {

					DialogUtil
							.dialogMsgWithTwoButton(
									mContext,
									mContext.getString(R.string.confirmDel),
									new android.content.DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											switch (which) {
											case DialogInterface.BUTTON1:
												delComment(position);
												break;

											default:
												break;
											}
										}
									});
				} else {
					Intent ci = new Intent(ShareFileMsgActivity.this,
							WriteShareDescriptionActivity.class);
					ci.putExtra("title", "comment");
					ci.putExtra("to_user", getItem(position).getFromUserId());
					ci.putExtra("share_id", shareFile.getShareId());
					startActivityForResult(ci, 3001);
				}
				break;
			case 1:
				Intent ii = new Intent(ShareFileMsgActivity.this,
						BrowseFriendShareFilesActivity.class);
				ii.putExtra("userid", getItem(position).getFromUserId());
				startActivity(ii);
				break;
			case 2:
				Intent i2 = new Intent(ShareFileMsgActivity.this,
						BrowseFriendShareFilesActivity.class);
				i2.putExtra("userid", getItem(position).getToUserId());
				startActivity(i2);
				break;
			default:
				break;
			}
		}

	}

}
