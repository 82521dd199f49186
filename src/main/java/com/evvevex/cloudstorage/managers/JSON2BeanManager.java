/*
 * Turns JSON replies from the server into the app's beans: file and volume lists, friend groups,
 * shares and their files, external links, offline tasks, comments and likes, account and host
 * data, plus a few status codes and flags. Each public static method takes one JSONObject, reads
 * fixed keys and either returns a new bean or list or, in getCloudInfoFromJson, writes into the
 * global SysApp.currentAccount. When a JSONException breaks off a list loop, the beans built
 * before the failing entry are returned rather than an error. The file-list parsers and
 * getShareFilesBean read SysApp.currentAccount, so it must be set before they run.
 * getShareFilesBean hands each share's nested files to getShareFilesKeysBean, isNewMsg builds on
 * getCode, and the three static maps turn one-letter status and operation codes into numeric file
 * statuses.
 */
package com.evvevex.cloudstorage.managers;

import android.text.TextUtils;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.AccountInfoBean;
import com.evvevex.cloudstorage.bean.CloudAccountBean;
import com.evvevex.cloudstorage.bean.CloudHostBean;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.HeadFigureBean;
import com.evvevex.cloudstorage.bean.MyFriendGroupBean;
import com.evvevex.cloudstorage.bean.MyFriendMemberBean;
import com.evvevex.cloudstorage.bean.OfflineTaskBean;
import com.evvevex.cloudstorage.bean.ShareFilesBean;
import com.evvevex.cloudstorage.bean.ShareFriendInfoBean;
import com.evvevex.cloudstorage.bean.ShareLinkBean;
import com.evvevex.cloudstorage.bean.ShareMsgBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//&*********************************************
//&作用: 对WSPort端json转bean封装的类
//********************************************/
public class JSON2BeanManager {
	
	private static CommonLog log = LogFactory.createLog("JSON2BeanManager");
	/**
	 * Numeric status tables keyed by the one-letter operation the server reports (m, s, r, u, d).
	 * getOperFiles picks one of the three tables from the item's status letter, while the
	 * file-list parsers consult only mapNormal, and only for a status other than "n".
	 */
	private static Map<String, Integer> mapNormal = new HashMap<String, Integer>();
	private static Map<String, Integer> mapErr = new HashMap<String, Integer>();
	private static Map<String, Integer> mapEnd = new HashMap<String, Integer>();
	static {
		// "m" and "s" map to the same code in each of the three tables, so a bean's file status
		// alone cannot tell those two operations apart.
		mapNormal.put("m", 1016);
		mapNormal.put("s", 1016);
		mapNormal.put("r", 1015);
		mapNormal.put("u", 1001);
		mapNormal.put("d", 1002);

		mapErr.put("m", 1019);
		mapErr.put("s", 1019);
		mapErr.put("r", 1018);
		mapErr.put("u", 1003);
		mapErr.put("d", 1004);

		mapEnd.put("m", 1021);
		mapEnd.put("s", 1021);
		mapEnd.put("r", 1020);
		mapEnd.put("u", 1005);
		mapEnd.put("d", 1006);
	}
	
	/**
	 * 
	 *@描述:解析我的云盘文件列表
	 *@参数:@param jo
	 *@参数:@param shareid
	 *@参数:@param sharepro
	 *@参数:@return
	 *@返回值:ArrayList<FileBean>
	 */
	public static ArrayList<FileBean> getMyFileContentsFromJson(JSONObject jo,int shareid,String sharepro) {
		// Builds one FileBean per entry of "contents". A missing "path", "bytes" or "is_dir", or a
		// missing "mime_type" on a non-directory, throws out of the loop, and the beans finished
		// before that entry are returned. A reply without "contents" yields an empty list.
		ArrayList<FileBean> listFiles = new ArrayList<>();
		try {

			JSONArray ja = jo.getJSONArray("contents");
			int iLength = ja.length();
			for (int i = 0; i < iLength; i++) {
				JSONObject jo1 = ja.getJSONObject(i);
				FileBean mfilebean = new FileBean();

				String sourcePath = jo1.getString("path");
				String displayName = "";
				// The display name is the text after the last slash, e.g. "/docs/a.txt" has its
				// last slash at 5 and gives "a.txt". When the last slash sits at index 0 or 1 or
				// is absent, the whole path is used with one leading slash removed, so "/a.txt"
				// (pos 0) and "a.txt" (pos -1) both give "a.txt".
				int pos = sourcePath.lastIndexOf('/');
				if (pos > 1) {
					displayName = sourcePath.substring(pos + 1);
				} else {
					displayName = sourcePath.substring(0);
					if (displayName.startsWith("/")) {
						displayName = displayName.substring(1);
					}
				}
				

				// An absent or JSON-null status leaves the bean's default. "n" becomes status 0,
				// and any other letter is looked up in mapNormal, e.g. "u" gives 1001.
				if (!jo1.isNull("status")) {
					String status = jo1.getString("status");
					if (status.equals("n")) {
						mfilebean.setFileStatus(0);
					} else {
						mfilebean.setFileStatus(mapNormal.get(status));
					}
				}
				// The caller's shareid is stored as the bean id and also picks the cloud type: a
				// positive value gives 2004, and zero or a negative value gives 2001. The user
				// name comes from the global current account.
				mfilebean.setId(shareid);
			    mfilebean.setUserName(SysApp.currentAccount.getUserAccount());
			    if(shareid>0){
			    	mfilebean.setCloudType(2004);
			    }else{
			    	mfilebean.setCloudType(2001);
			    }
				if (!jo1.isNull("update_time")) {
					long update_time = jo1.getLong("update_time");
					mfilebean.setUpdateTime(update_time);
				}
				if (!jo1.isNull("create_time")) {
					mfilebean.setCreateTime(jo1.getLong("create_time"));
				}
				mfilebean.setFileName(displayName);
				// When both "file_id" and "share_id" are present, share_id is written second and
				// ends up as the bean's file id.
				if (!jo1.isNull("file_id")) {
					int mfileId = jo1.getInt("file_id");
					mfilebean.setFileId(mfileId);
				}
				
				if (!jo1.isNull("share_id")) {
					int sharefileid = jo1.getInt("share_id");
					mfilebean.setFileId(sharefileid);
				}
				mfilebean.setFileSize(jo1.getLong("bytes"));
				mfilebean.setSourcePath(sourcePath);

				// Directories get file type 0. For files the MIME prefix decides: audio 2, video
				// 3, image 4, and text or any other prefix 6.
				boolean isDir = jo1.getBoolean("is_dir");
				if (isDir) {
					mfilebean.setFileType(0);
				} else {
					String mime_type = jo1.getString("mime_type");
					if (mime_type.startsWith("text")) {
						mfilebean.setFileType(6);
					} else if (mime_type.startsWith("audio")) {
						mfilebean.setFileType(2);
					} else if (mime_type.startsWith("image")) {
						mfilebean.setFileType(4);
					} else if (mime_type.startsWith("video")) {
						mfilebean.setFileType(3);
					} else {
						mfilebean.setFileType(6);
					}
				}
				// The sharepro argument becomes the bean key only when it is non-empty, so null or
				// "" leave the key unset.
				if(!TextUtils.isEmpty(sharepro)){
					mfilebean.setKey(sharepro);
				}
				// Thumbnail and hash are optional. A missing one is caught here so that the entry
				// is still added. Because "thumb_exists" is read first, its absence also skips
				// storing the hash. When a thumbnail exists, the source path itself is stored as
				// the thumbnail URL.
				try{
				boolean hasThumbnail = jo1.getBoolean("thumb_exists");
				String hashcode = jo1.getString("hash");
				mfilebean.setStrHashcode(hashcode);
				if (hasThumbnail) {
					mfilebean.setThumbnailsUrl(sourcePath);
				}
				}catch(JSONException e){
					
				}
				
				listFiles.add(mfilebean);
			}
			return listFiles;
		} catch (JSONException e) {
			log.e("getFileContentsFromJson:"+e);
		}
		return listFiles;
	}
	/**
	 * Reads the top-level "count". A missing or non-integer value is logged and reported as 0, the
	 * same as a real count of zero.
	 */
	public static int getFileCountFromJson(JSONObject jo){
		int fileCount =0;
		try{
			fileCount = jo.getInt("count");
		}catch (JSONException e) {
			log.e(" getFileCountFromJson JSONException:"+e);
		} 
		return fileCount;
	}
	/**
	 * 
	 *@描述: 获取公盘文件信息
	 *@参数:@param jo
	 *@参数:@return
	 *@返回值:ArrayList<FileBean>
	 */
	public static ArrayList<FileBean> getPublicFileFromJson(JSONObject jo) {
		// Unlike the personal-file parser, this takes the name directly from "file_name" instead
		// of cutting it from the path. It sets no id, key or hash, always uses cloud type 2002,
		// and requires "update_time" on every entry. Entries parsed before a failing one are kept.
		ArrayList<FileBean> listFiles = new ArrayList<>();
		try {
			JSONArray ja = jo.getJSONArray("contents");
			int iLength = ja.length();
			for (int i = 0; i < iLength; i++) {
				JSONObject jo1 = ja.getJSONObject(i);
				FileBean mfilebean = new FileBean();
				String sourcePath = jo1.getString("file_path");
				mfilebean.setFileName(jo1.getString("file_name"));
				mfilebean.setFileSize(jo1.getLong("file_size"));
				mfilebean.setSourcePath(sourcePath);
				mfilebean.setCloudType(2002);
				boolean isDir = jo1.getBoolean("is_dir");
				if (isDir) {
					mfilebean.setFileType(0);
				} else {
					String mime_type = jo1.getString("mime_type");
					if (mime_type.startsWith("text")) {
						mfilebean.setFileType(6);
					} else if (mime_type.startsWith("audio")) {
						mfilebean.setFileType(2);
					} else if (mime_type.startsWith("image")) {
						mfilebean.setFileType(4);
					} else if (mime_type.startsWith("video")) {
						mfilebean.setFileType(3);
					} else {
						mfilebean.setFileType(6);
					}
				}

				// Same status rule as the personal-file parser: "n" gives 0, and other letters are
				// looked up in mapNormal.
				if (!jo1.isNull("status")) {
					String status = jo1.getString("status");
					if (status.equals("n")) {
						mfilebean.setFileStatus(0);
					} else {
						mfilebean.setFileStatus(mapNormal.get(status));
					}
				}

				mfilebean.setUpdateTime(jo1.getLong("update_time"));
				mfilebean.setUserName(SysApp.currentAccount.getUserAccount());
				listFiles.add(mfilebean);
			}
			return listFiles;
		} catch (JSONException e) {
			log.e("JSONException:"+e);
		}
		return listFiles;
	}

	/**
	 * 
	 *@描述: 获取公盘列表信息
	 *@参数:@param jo
	 *@参数:@return
	 *@返回值:ArrayList<FileBean>
	 */
	public static ArrayList<FileBean> getPublicVolumesFromJson(JSONObject jo) {
		// Each entry of "contents" describes a volume and becomes a FileBean with file type 5 and
		// cloud type 2002. The volume name serves as both file name and source path. Total size
		// goes into file size and available size into free size.
		ArrayList<FileBean> listFiles = new ArrayList<>();
		try {
			JSONArray ja = jo.getJSONArray("contents");
			int iLength = ja.length();
			for (int i = 0; i < iLength; i++) {
				JSONObject jo1 = ja.getJSONObject(i);
				FileBean mfilebean = new FileBean();
				String fileName = jo1.getString("volume_name");
				mfilebean.setFileName(fileName);
				mfilebean.setFileSize(jo1.getLong("volume_total_size"));
				mfilebean.setFreeSize(jo1.getLong("volume_available_size"));
				// A missing or JSON-null "volume_type" defaults to 0 rather than failing the
				// entry.
				if(!jo1.isNull("volume_type")){
					int type=jo1.getInt("volume_type");
					mfilebean.setVolumeType(type);
				}else{
					mfilebean.setVolumeType(0);
				}
				
				mfilebean.setFileType(5);
				mfilebean.setCloudType(2002);
				mfilebean.setSourcePath(fileName);
				listFiles.add(mfilebean);
			}
			return listFiles;
		} catch (JSONException e) {
			log.e("JSONException:"+e);
		}
		return listFiles;
	}

	/**
	 * 
	 *@描述:从json中将用户的好友信息取出来
	 *@参数:@param jo
	 *@参数:@return
	 *@return List<MyFriendGroupBean> 好友列表
	 */
	public static List<MyFriendGroupBean> getFriendsInfoFromJson(JSONObject jo) {
		// Walks "groups" and, inside each group, its "members" field, which arrives as a JSON
		// string and is parsed again into an array. A group is added only after all its members
		// parse, so a JSONException drops the failing group and later ones and returns the groups
		// already completed.
		List<MyFriendGroupBean> iListGroup = new ArrayList<>();// 分组列表
		try {
			JSONArray groups = jo.getJSONArray("groups");
			int groupLength = groups.length();
			for (int i = 0; i < groupLength; i++) {
				JSONObject groupJson = groups.getJSONObject(i);
				List<MyFriendMemberBean> iListmember = new ArrayList<MyFriendMemberBean>();
				MyFriendGroupBean mfgb = new MyFriendGroupBean();
				int group_id = groupJson.getInt("id");
				mfgb.setGroupId(group_id);
				// Groups with id 0 or -1 take their names from string resources, so those groups
				// need no "name" key in the JSON.
				if (group_id == 0) {// 未分组
					mfgb.setGroupName(SysApp.getAppContext().getString(R.string.ungrouped));
				}else if(group_id == -1) {
					mfgb.setGroupName(SysApp.getAppContext().getString(R.string.stranger));
				} else {
					mfgb.setGroupName(groupJson.getString("name"));
				}
				String memberString = groupJson.getString("members");
				JSONArray members = new JSONArray(memberString);
				int memberSize = members.length();
				for (int j = 0; j < memberSize; j++) {
					MyFriendMemberBean fmb = new MyFriendMemberBean();
					JSONObject memberJson = members.getJSONObject(j);
					// Here the member id is read as a string and converted with Integer.valueOf,
					// whereas getSearchInfoFromJson reads "id" with getInt.
					fmb.setMemberId(Integer.valueOf(memberJson.getString("id")));// 用户id
					fmb.setNickname(memberJson.getString("nickname"));// 用户昵称
					fmb.setIsSelected(false);
					// "figure" is itself a JSON string holding "pic" and "type", so it is parsed
					// into its own object before the head figure is filled.
					if (!memberJson.isNull("figure")) {
						HeadFigureBean hfb = new HeadFigureBean();
						JSONObject figureObj = new JSONObject(memberJson.getString("figure"));
						hfb.setPic(figureObj.getString("pic"));// 图片路径
						hfb.setPicType(figureObj.getInt("type"));
						fmb.setFigure(hfb);// 图片
					}
					// A missing remark is stored as an empty string, so every member parsed here
					// has a non-null remark.
					if (!memberJson.isNull("remark")) {
						fmb.setRemark(memberJson.getString("remark"));// 备注
					} else {
						fmb.setRemark("");// 备注
					}
					fmb.setUserName(memberJson.getString("account"));// 用户名
					fmb.setBlocked(memberJson.getBoolean("blocked"));// 是否已屏蔽
					fmb.setFamilial(memberJson.getBoolean("familial"));// 是否为亲人
					// Each member keeps a reference back to its group bean, and the group holds
					// the member list, so the two point at each other.
					fmb.setGroup(mfgb);
					iListmember.add(fmb);
				}
				// The member list is set only when it is non-empty, so a group without members
				// keeps whatever list the bean starts with.
				if (iListmember != null && iListmember.size() > 0) {
					mfgb.setMemberList(iListmember);// 分组成员列表
				}
				// Every group parsed here gets the same check mode, 1003.
				mfgb.setGroupChickMode(1003);
				iListGroup.add(mfgb);
			}
			return iListGroup;
		} catch (JSONException e) {
			log.e("getFriendsInfoFromJson err:"+e);
			return iListGroup;
		}
	}

	/**
	 * 
	 *@描述: 从json中搜索的好友信息
	 *@参数:@param jo
	 *@参数:@return 
	 *@return List<MyFriendMemberBean>
	 */
	public static List<MyFriendMemberBean> getSearchInfoFromJson(JSONObject jo) {
		// Builds one member per entry of "users". Unlike the friend-list parser, it sets no
		// remark, group, selection, blocked or familial values, and it reads the id as a number. A
		// JSONException returns the users parsed before it.
		List<MyFriendMemberBean> iListmember = new ArrayList<MyFriendMemberBean>();
		try {
			JSONArray users = jo.getJSONArray("users");
			int usersLength = users.length();
			for (int i = 0; i < usersLength; i++) {
				MyFriendMemberBean fmb = new MyFriendMemberBean();
				JSONObject userJson = users.getJSONObject(i);
				fmb.setMemberId(userJson.getInt("id"));// 用户id
				fmb.setNickname(userJson.getString("nickname"));// 用户昵称
				fmb.setUserName(userJson.getString("account"));// 用户名
				// The optional "figure" is a JSON string parsed into its own object. A bad figure
				// string aborts the whole loop, not just this user.
				if(!userJson.isNull("figure")){
					JSONObject figureJO=new JSONObject(userJson.getString("figure"));
				    HeadFigureBean hfbBean=new HeadFigureBean();
				    hfbBean.setPicType(figureJO.getInt("type"));
				    hfbBean.setPic(figureJO.getString("pic"));
				    fmb.setFigure(hfbBean);
				}
				iListmember.add(fmb);
			}
			return iListmember;
		} catch (JSONException e) {
			log.e("getSearchInfoFromJson err:"+e);
			return iListmember;
		}
	}

	/**
	 * 
	 *@描述:转换好友个人信息
	 *@参数:@param jo
	 *@参数:@return 
	 *@return ShareFriendInfoBean
	 */
	public static ShareFriendInfoBean getOneShareFriendInfoBean(JSONObject jo) {
		// Fields are filled in order. On a JSONException the bean is returned with only the fields
		// set before the failing key, e.g. a missing "figure" still leaves nickname, remark,
		// signature and group id set. Errors are logged at verbose level only.
		ShareFriendInfoBean mShareFriendInfoBean = new ShareFriendInfoBean();
		try {
			mShareFriendInfoBean.setNickname(jo.getString("nickname"));
			mShareFriendInfoBean.setRemark(jo.getString("remark"));
			mShareFriendInfoBean.setSignature(jo.getString("signature"));
			mShareFriendInfoBean.setGroupId(jo.getInt("group_id"));
			HeadFigureBean mHeadFiguerBean = new HeadFigureBean();
			JSONObject figureObj = new JSONObject(jo.getString("figure"));
			mHeadFiguerBean.setPicType(figureObj.getInt("type"));
			mHeadFiguerBean.setPic(figureObj.getString("pic"));
			mShareFriendInfoBean.setFiguer(mHeadFiguerBean);
		} catch (JSONException e) {
			log.v(" getOneShareFriendInfoBean err:"+e);
		}
		return mShareFriendInfoBean;
	}

	/**
	 * 
	 *@描述:转换文件列表信息
	 *@参数:@param jo
	 *@参数:@return 
	 *@return List<ShareFilesBean>
	 */
	public static List<ShareFilesBean> getShareFilesBean(JSONObject jo) {
		// For each entry of "shares" it reads the header fields, delegates the nested "files" to
		// getShareFilesKeysBean, then reads the optional sender figure and the required counters.
		List<ShareFilesBean> listShareFiles = new ArrayList<ShareFilesBean>();
		try {
			JSONArray shares = jo.getJSONArray("shares");
			int length = shares.length();
			for (int i = 0; i < length; i++) {
				JSONObject jo1 = shares.getJSONObject(i);
				ShareFilesBean mShareFilesBean = new ShareFilesBean();
				mShareFilesBean.setShareId(jo1.getInt("id"));
				if (!jo1.isNull("from_id")) {
					mShareFilesBean.setFromId(jo1.getInt("from_id"));
				}
				if (!jo1.isNull("from_nickname")) {
					mShareFilesBean.setFromUser(jo1.getString("from_nickname"));
				}
				if (!jo1.isNull("description")) {
					mShareFilesBean.setDescription(jo1.getString("description"));
				}
				mShareFilesBean.setShareTime(jo1.getLong("share_time"));
				// The from-my-cloud flag passed down is true when the sender nickname equals the
				// current account's nickname. getShareFilesKeysBean turns that flag into cloud
				// type 2003 or 2004 for each nested file.
				mShareFilesBean.setShareFiles(getShareFilesKeysBean(jo1,mShareFilesBean.getShareId(),(mShareFilesBean.getFromUser())
						    .equals(SysApp.currentAccount.getUsernick())==true?true:false));
				// A malformed sender figure is swallowed here, so the counters below are still
				// read and the share is kept.
				if (!jo1.isNull("from_figure")) {
					try {
						String figureStr = jo1.getString("from_figure");
						JSONObject figureObj = new JSONObject(figureStr);
						HeadFigureBean mHeadFiguerBean = new HeadFigureBean();
						mHeadFiguerBean.setPicType(figureObj.getInt("type"));
						mHeadFiguerBean.setPic(figureObj.getString("pic"));
						mShareFilesBean.setFromFigure(mHeadFiguerBean);
					} catch (JSONException e) {

					}
				}
				// "flags", "comment_counts", "like_counts" and "liked" are required. If any is
				// missing, this share is not added and the shares after it are not parsed.
				mShareFilesBean.setFlags(jo1.getInt("flags"));
				mShareFilesBean.setCommentCount(jo1.getInt("comment_counts"));
				mShareFilesBean.setLikeCount(jo1.getInt("like_counts"));
				mShareFilesBean.setLiked(jo1.getBoolean("liked"));
				listShareFiles.add(mShareFilesBean);
			}
			return listShareFiles;
		} catch (JSONException e) {
			log.e(" getShareFilesBean err:"+e);
			return listShareFiles;
		}
	}

	/**
	 * 
	 *@描述:解析文件列表下的文件或目录
	 *@参数:@param jo 
	 *@参数:@param id
	 *@参数:@param isfromMyCloud
	 *@参数:@return 
	 *@return List<FileBean>
	 */
	private static List<FileBean> getShareFilesKeysBean(JSONObject jo,int id,boolean isfromMyCloud) {
		// "files" is stored as a JSON string inside the share and parsed again. On a JSONException
		// the files built so far are returned, and getShareFilesBean attaches that list to the
		// share as it is.
		List<FileBean> listFileBean = new ArrayList<FileBean>();
		try {
			JSONArray files = new JSONArray(jo.getString("files"));
			int size = files.length();
			for (int i = 0; i < size; i++) {
				FileBean mFileBean = new FileBean();
				JSONObject jo1 = files.getJSONObject(i);
				// The key is required on every file, and a file without it stops the loop.
				mFileBean.setKey(jo1.getString("key"));
				boolean isDir = jo1.getBoolean("is_dir");
				if (isDir) {
					mFileBean.setFileType(0);
				} else {
					// The MIME prefixes are tested in a different order than in the contents
					// parsers, but no type string can start with two of them, so the mapping is
					// the same: image 4, text 6, video 3, audio 2, other 6.
					if (jo1.getString("mime_type").startsWith("image")) {
						mFileBean.setFileType(4);
					} else if (jo1.getString("mime_type").startsWith("text")) {
						mFileBean.setFileType(6);
					} else if (jo1.getString("mime_type").startsWith("video")) {
						mFileBean.setFileType(3);
					} else if (jo1.getString("mime_type").startsWith("audio")) {
						mFileBean.setFileType(2);
					} else {
						mFileBean.setFileType(6);
					}
				}
				if (!jo1.isNull("size")) {
					mFileBean.setFileSize(jo1.getLong("size"));
				}
				if (!jo1.isNull("update_time")) {
					mFileBean.setUpdateTime(jo1.getLong("update_time"));
				}
				if (!jo1.isNull("file_id")) {
					mFileBean.setFileId(jo1.getInt("file_id"));
				}
				// A missing "file_name" or "share_id" is only logged as a warning, and the file is
				// still added with that field unset.
				if (!jo1.isNull("file_name")) {
					mFileBean.setFileName(jo1.getString("file_name"));
				}else{
					log.w("file_name is null!");
				}
                if (!jo1.isNull("share_id")) {
                	mFileBean.setShareId(jo1.getInt("share_id"));
				}else{
					log.w("share_id is null!");
				}
				// The id is the parent share's id from the caller, and every file gets the current
				// account's user name.
				mFileBean.setId(id);
			    mFileBean.setFromMyCloud(isfromMyCloud);
			    mFileBean.setUserName(SysApp.currentAccount.getUserAccount());
			    if (isfromMyCloud) {
					mFileBean.setCloudType(2003);
				} else {
					mFileBean.setCloudType(2004);
				}
				listFileBean.add(mFileBean);
			}
			return listFileBean;
		} catch (JSONException e) {
			log.e(" getShareFilesKeysBean err:"+e);
			return listFileBean;
		}
	}

	/**
	 * 
	 *@描述:提取所有的外链
	 *@参数:@param jo
	 *@参数:@return 
	 *@return List<ShareLinkBean>
	 */
	public static List<ShareLinkBean> getAllLinksBean(JSONObject jo) {
		// "links" arrives as a JSON string and is parsed again. Short URL, file name, create time,
		// size, is_dir, share id, link id, downloads and views are required, as is "mime_type" for
		// non-directories. Only "description" is optional. Links parsed before a failure are
		// returned.
		List<ShareLinkBean> mListShareLinkBean = new ArrayList<>();
		try {
			JSONArray jsonArray = new JSONArray(jo.getString("links"));
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				ShareLinkBean mShareLinkBean = new ShareLinkBean();
				JSONObject jo1 = jsonArray.getJSONObject(i);
				mShareLinkBean.setUrl(jo1.getString("short_url"));
				mShareLinkBean.setFileName(jo1.getString("file_name"));
			    mShareLinkBean.setCreateTime(jo1.getLong("create_time"));
				mShareLinkBean.setFileSize(jo1.getLong("size"));
				boolean isDir = jo1.getBoolean("is_dir");
				if (isDir) {
					mShareLinkBean.setFileType(0);
				} else {
					if (jo1.getString("mime_type").startsWith("image")) {
						mShareLinkBean.setFileType(4);
					} else if (jo1.getString("mime_type").startsWith("text")) {
						mShareLinkBean.setFileType(6);
					} else if (jo1.getString("mime_type").startsWith("video")) {
						mShareLinkBean.setFileType(3);
					} else if (jo1.getString("mime_type").startsWith("audio")) {
						mShareLinkBean.setFileType(2);
					} else {
						mShareLinkBean.setFileType(6);
					}
				}
				mShareLinkBean.setShareId(jo1.getInt("share_id"));
				mShareLinkBean.setLinkId(jo1.getInt("link_id"));
				mShareLinkBean.setDownloads(jo1.getInt("downloads"));
				mShareLinkBean.setViews(jo1.getInt("views"));
				if(!jo1.isNull("description")){
				   mShareLinkBean.setDescription(jo1.getString("description"));
				}
				mListShareLinkBean.add(mShareLinkBean);
			}
			return mListShareLinkBean;
		} catch (JSONException e) {
			e.printStackTrace();
			log.e("getAllLinksBean err:"+e);
			return mListShareLinkBean;
		}
	}
	
	/**
	 * 
	 *@描述: 解析分享下的目录
	 *@参数:@param jo
	 *@参数:@param shareid
	 *@参数:@param sharepro
	 *@参数:@param type
	 *@参数:@return 
	 *@return List<FileBean>
	 */
	public static ArrayList<FileBean> getShareFolderFilesFromJson (JSONObject jo,int shareid,String sharepro,int type) {
		// Works like getMyFileContentsFromJson with three differences: the caller sets the cloud
		// type through "type" instead of it being derived from shareid, "update_time" is required,
		// and "create_time" is not read.
		ArrayList<FileBean> listFiles = new ArrayList<>();
		try {

			JSONArray ja = jo.getJSONArray("contents");
			int iLength = ja.length();
			for (int i = 0; i < iLength; i++) {
				JSONObject jo1 = ja.getJSONObject(i);
				FileBean mfilebean = new FileBean();

				String sourcePath = jo1.getString("path");
				String displayName = "";
				int pos = sourcePath.lastIndexOf('/');
				if (pos > 1) {
					displayName = sourcePath.substring(pos + 1);
				} else {
					displayName = sourcePath.substring(0);
					if (displayName.startsWith("/")) {
						displayName = displayName.substring(1);
					}
				}
				

				if (!jo1.isNull("status")) {
					String status = jo1.getString("status");
					if (status.equals("n")) {
						mfilebean.setFileStatus(0);
					} else {
						mfilebean.setFileStatus(mapNormal.get(status));
					}
				}
				// The shareid argument becomes the bean id, and the user name comes from the
				// global current account, which must be set.
				mfilebean.setId(shareid);
				mfilebean.setUserName(SysApp.currentAccount.getUserAccount());
				mfilebean.setCloudType(type);
				mfilebean.setUpdateTime(jo1.getLong("update_time"));
				mfilebean.setFileName(displayName);
				if (!jo1.isNull("file_id")) {
					int mfileId = jo1.getInt("file_id");
					mfilebean.setFileId(mfileId);
				}
				
				if (!jo1.isNull("share_id")) {
					int sharefileid = jo1.getInt("share_id");
					mfilebean.setFileId(sharefileid);
				}
				mfilebean.setFileSize(jo1.getLong("bytes"));
				mfilebean.setSourcePath(sourcePath);

				boolean isDir = jo1.getBoolean("is_dir");
				if (isDir) {
					mfilebean.setFileType(0);
				} else {
					String mime_type = jo1.getString("mime_type");
					if (mime_type.startsWith("text")) {
						mfilebean.setFileType(6);
					} else if (mime_type.startsWith("audio")) {
						mfilebean.setFileType(2);
					} else if (mime_type.startsWith("image")) {
						mfilebean.setFileType(4);
					} else if (mime_type.startsWith("video")) {
						mfilebean.setFileType(3);
					} else {
						mfilebean.setFileType(6);
					}
				}
				if(!TextUtils.isEmpty(sharepro)){
					mfilebean.setKey(sharepro);
				}
				try{
				boolean hasThumbnail = jo1.getBoolean("thumb_exists");
				String hashcode = jo1.getString("hash");
				mfilebean.setStrHashcode(hashcode);
				if (hasThumbnail) {
					mfilebean.setThumbnailsUrl(sourcePath);
				}
				}catch(JSONException e){
					
				}
				
				listFiles.add(mfilebean);
			}
			return listFiles;
		} catch (JSONException e) {
			log.e("getFileContentsFromJson:"+e);
		}
		return listFiles;
	}
	
	
	
	/**
	 * Copies the host address fields in order. On a JSONException the remaining fields stay unset
	 * and the partly filled bean is still returned, e.g. a missing "proxy" also leaves the port
	 * unset.
	 */
	public static CloudHostBean getCloudHostBean(JSONObject jo){
		CloudHostBean mCloudHostBean=new CloudHostBean();
		try{
			mCloudHostBean.setIp(jo.getString("ip"));
			mCloudHostBean.setClientIp(jo.getString("client_ip"));
			mCloudHostBean.setLanIp(jo.getString("lan_ip"));
			mCloudHostBean.setWanIp(jo.getString("wan_ip"));
			mCloudHostBean.setProxy(jo.getString("proxy"));
			mCloudHostBean.setPort(jo.getInt("port"));
		}catch(JSONException e){
			log.e(" FriendCloudHostBean err:"+e);
		}
		return mCloudHostBean;
	}

	/**
	 * 
	 *@描述:登陆成功后的账户信息
	 *@参数:@param jo
	 *@参数:@return 
	 *@return boolean
	 */
	public static boolean getCloudInfoFromJson(JSONObject jo) {
		// Writes directly into global state (SysApp.UserNickName and SysApp.currentAccount)
		// instead of returning a bean. The boolean reports whether every required key was read. On
		// failure, fields written before the failing key stay changed and the login status becomes
		// -6, the same value getCode returns for a missing code.
		boolean retValue = false;
		try {
			SysApp.UserNickName = jo.getString("nickname");
			SysApp.currentAccount.setUserId(jo.getInt("id"));
			SysApp.currentAccount.setStrClientIp(jo.getString("client_ip"));
			SysApp.currentAccount.setStrLanIp(jo.getString("lan_ip"));
			SysApp.currentAccount.setStrNormalIp(jo.getString("ip"));
			SysApp.currentAccount.setStrWanIp(jo.getString("wan_ip"));
		    // The port is kept as a string here, while getCloudHostBean reads the same key as an
		    // int.
		    SysApp.currentAccount.setStrPort(jo.getString("port"));

			String strproxy = jo.getString("proxy");
			// The proxy string is stored as the account's proxy URL, keeping the "port" value
			// stored just above.
			SysApp.currentAccount.setStrProxyUrl(strproxy);

			// pin 为代理地址中 "http://" 之后、第一个 "." 之前的部分
			int nstart = strproxy.indexOf("http://") + "http://".length();
			int nend = strproxy.indexOf(".", nstart);
			// With no dot after nstart, indexOf returns -1 and the pin is stored as an empty
			// string instead of the substring call throwing.
			String pin = nend >= 0 ? strproxy.substring(nstart, nend) : "";

			SysApp.currentAccount.setStrPin(pin);
			String cookieStrr = jo.getString("cookie");
			// The cookie arrives URL-encoded and is decoded with the one-argument
			// URLDecoder.decode, which uses the platform default charset.
			SysApp.currentAccount.setCookie(URLDecoder.decode(cookieStrr));
			SysApp.currentAccount.setUserId(jo.getInt("id"));
			SysApp.currentAccount.setUserNick(SysApp.UserNickName);
			retValue = true;
		} catch (JSONException e) {
			SysApp.currentAccount.setLoginStatus(-6);
			retValue = false;
		}
		return retValue;
	}
	

	/**
	 * 
	 *@描述:获取离线下载任务
	 *@参数:@param jo
	 *@参数:@return 
	 *@return List<OfflineTaskBean>
	 */
	public static List<OfflineTaskBean> getOfflineTaskStatus(JSONObject jo){
		// "tasks" arrives as a JSON string and is parsed again. Status and download speed are kept
		// as strings. Every listed key is required, and tasks before a failing one are returned.
		List<OfflineTaskBean> iListOfflineTaskBeanTasks=new ArrayList<OfflineTaskBean>();
		try{
			JSONArray jsonArray=new JSONArray(jo.getString("tasks"));
			int arrayLength=jsonArray.length();
			for(int i=0;i<arrayLength;i++){
				OfflineTaskBean oneTaskBean=new OfflineTaskBean();
				JSONObject oneTaskJo=jsonArray.getJSONObject(i);
				oneTaskBean.setTaskId(oneTaskJo.getInt("task_id"));
				oneTaskBean.setTaskName(oneTaskJo.getString("task_name"));
				oneTaskBean.setStatus(oneTaskJo.getString("status"));
				oneTaskBean.setSpeed(oneTaskJo.getString("download_speed"));
				oneTaskBean.setCreatTime(oneTaskJo.getLong("create_time"));
				oneTaskBean.setTotal(oneTaskJo.getLong("total_size"));
				oneTaskBean.setDownloadSize(oneTaskJo.getLong("download_size"));
				oneTaskBean.setFilePath(oneTaskJo.getString("file_path"));
				// "is_bt" picks the task type: true gives 11, false gives 10.
				oneTaskBean.setTaskType(oneTaskJo.getBoolean("is_bt")==true?11:10);
				iListOfflineTaskBeanTasks.add(oneTaskBean);
			}
			return iListOfflineTaskBeanTasks;
		}catch(JSONException e){
			log.e(" getOfflineTaskStatus err:"+e);
			return iListOfflineTaskBeanTasks;
		}
	}
	
	/**
	 * 
	 *@描述:转化用户账户信息
	 *@参数:@param jo
	 *@参数:@return 
	 *@return AccountInfoBean
	 */
	public static AccountInfoBean getAccountInfo(JSONObject jo){
	   // Each key is checked with isNull, so a reply with none of them yields an empty bean. A
	   // JSONException can still come from a wrongly typed value or a bad "image" string, in which
	   // case the fields set before it are kept.
	   AccountInfoBean mAI=new AccountInfoBean();
	  try{
		 if(!jo.isNull("username")){
			 mAI.setAccount(jo.getString("username"));
		 }
		 if(!jo.isNull("nickname")){
			 mAI.setNickname(jo.getString("nickname"));
		 }
		 if(!jo.isNull("sex")){
			 mAI.setSex(jo.getString("sex"));
		 }
		 if(!jo.isNull("signature")){
			 mAI.setSignature(jo.getString("signature"));
		 }
		 if(!jo.isNull("image")){
			 HeadFigureBean mHeadFigureBean=new HeadFigureBean();
			 // The avatar sits under "image" here, as a JSON string with "pic" and "type", rather
			 // than under "figure" as in the friend parsers.
			 JSONObject figuer=new JSONObject(jo.getString("image"));
			 mHeadFigureBean.setPic(figuer.getString("pic"));
			 mHeadFigureBean.setPicType(figuer.getInt("type"));
			 mAI.setFiguer(mHeadFigureBean);
		 }
	  }catch(JSONException e){
		  log.e("getAccountInfo :"+e);
	  }
	  return mAI;
	}

	/**
	 * 
	 *@描述:获取所需移动（剪切、复制、删除）文件的总数
	 *@参数:@param jo
	 *@参数:@return 
	 *@return int
	 */
	public static int getOperationFilesCount(JSONObject jo){
		// Like getFileCountFromJson it returns 0 when "count" is missing or not an integer, but it
		// prints the stack trace instead of logging.
		int operionCount=0;
		try {
			operionCount=jo.getInt("count");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return operionCount;
	}
	
	/**
	 * 
	 *@描述: 移动（剪切、复制、删除）文件或文件夹时需要转化的需要内容队列
	 *@参数:@param jo
	 *@参数:@return 
	 *@return List<FileBean>
	 */
	public static List<FileBean> getOperFiles(JSONObject jo) {
		// For each item, the status letter picks the table and the operation letter picks the
		// code: "n" uses mapNormal, "e" uses mapErr, and any other status uses mapEnd. For
		// example, status "e" with operation "u" gives 1003, and status "f" with operation "r"
		// gives 1020.
		List<FileBean> operFiles = new ArrayList<FileBean>();
		try {
			JSONArray jsonArray = new JSONArray(jo.getString("contents"));
			int lenght = jsonArray.length();
			for (int i = 0; i < lenght; i++) {
				JSONObject jo1 = jsonArray.getJSONObject(i);
				FileBean mFileBean = new FileBean();
				mFileBean.setSourcePath(jo1.getString("path"));
				// "path", "status" and "operation" are all required. Items before a failing one
				// are returned.
				String status = jo1.getString("status");
				String operation = jo1.getString("operation");
				if (status.equals("n")) {
					mFileBean.setFileStatus(mapNormal.get(operation));
				} else if (status.equals("e")) {
					mFileBean.setFileStatus(mapErr.get(operation));
				} else {
					mFileBean.setFileStatus(mapEnd.get(operation));
				}
				operFiles.add(mFileBean);
			}

			return operFiles;
		} catch (JSONException e) {
			log.e("getOperFiles :"+e);
			return operFiles;
		}
	}
  
	/**
	 * 
	 *@描述: 获取对资源的评论、赞的列表
	 *@参数:@param jo
	 *@参数:@param msgType 0 评论，1 赞
	 *@参数:@return 
	 *@return List<ShareMsgBean>
	 */
	public static List<ShareMsgBean> getMsgs(JSONObject jo,int msgType){
		// msgType 0 reads "comments" and 1 reads "likes". Any other value returns an empty list
		// without reading the JSON. A JSONException returns the messages built so far.
		List<ShareMsgBean> msgBeans=new ArrayList<ShareMsgBean>();
		try {
			if(msgType==0){
				JSONArray jsonArray = new JSONArray(jo.getString("comments"));
				int lenght = jsonArray.length();
				for(int i=0;i<lenght;i++){
					JSONObject jo1 = jsonArray.getJSONObject(i);
					ShareMsgBean msgBean=new ShareMsgBean();
					msgBean.setComment(jo1.getString("comment"));
					// Comments require text, time, sender nickname and id, target user and comment
					// id. Both remarks, the target nickname and the sender figure are optional.
					msgBean.setCreatTime(jo1.getLong("comment_time"));
					msgBean.setFromNickname(jo1.getString("from_nickname"));
					msgBean.setFromUserId(jo1.getInt("from_user"));
					if(!jo1.isNull("from_remark")){
					 msgBean.setFromRemark(jo1.getString("from_remark"));
					}
					if(!jo1.isNull("to_remark")){
						 msgBean.setTpRemark(jo1.getString("to_remark"));
					}
					msgBean.setToUserId(jo1.getInt("to_user"));
					if(!jo1.isNull("to_nickname")){
						msgBean.setToNickname(jo1.getString("to_nickname"));
					}
					msgBean.setCommentId(jo1.getInt("id"));
					// The sender figure is a JSON string parsed into "pic" and "type". A malformed
					// one ends the whole loop.
					if(!jo1.isNull("from_figure")){
						HeadFigureBean figure = new HeadFigureBean();
						JSONObject figureObj = new JSONObject(jo1.getString("from_figure"));
						figure.setPic(figureObj.getString("pic"));
						figure.setPicType(figureObj.getInt("type"));
						msgBean.setFromFiguer(figure);
					}
					
					msgBean.setMsgType(msgType);
					msgBeans.add(msgBean);
				}
			}else if(msgType==1){
				JSONArray jsonArray=new JSONArray(jo.getString("likes"));
				int lenght=jsonArray.length();
				for(int i=0;i<lenght;i++){
					JSONObject jo1 = jsonArray.getJSONObject(i);
					ShareMsgBean msgBean=new ShareMsgBean();
					// Likes carry only time, sender id, nickname and the optional remark and
					// figure. There is no comment text, target or id, so those fields keep their
					// defaults.
					msgBean.setCreatTime(jo1.getLong("like_time"));
					msgBean.setFromUserId(jo1.getInt("from_user"));
					msgBean.setFromNickname(jo1.getString("from_nickname"));
					if(!jo1.isNull("from_remark")){
						msgBean.setFromRemark(jo1.getString("from_remark"));
					}
					if(!jo1.isNull("from_figure")){
						HeadFigureBean figure = new HeadFigureBean();
						JSONObject figureObj = new JSONObject(jo1.getString("from_figure"));
						figure.setPic(figureObj.getString("pic"));
						figure.setPicType(figureObj.getInt("type"));
						msgBean.setFromFiguer(figure);
					}
					msgBean.setMsgType(msgType);
					msgBeans.add(msgBean);
				}
			}
		} catch (JSONException e) {
			log.e("JSONException e:"+e);
		}
		return msgBeans;
	}
	
   /**
    * 
    *@描述: 获取账户信息
    *@参数:@param jo
    *@参数:@return 
    *@return CloudAccountBean
    */
   public static CloudAccountBean getAccountBean(JSONObject jo) {
    	// Reads everything from the nested "data" object into a fresh CloudAccountBean rather than
    	// into SysApp.currentAccount. Space values, port and pin are kept as strings, and the pin
    	// is taken as given rather than derived from the proxy as in getCloudInfoFromJson. After a
    	// JSONException, the fields set before the failing key remain and the bean is returned.
    	CloudAccountBean currentAccount=new CloudAccountBean();
		try {
			JSONObject data= jo.getJSONObject("data");
			currentAccount.setCloudTerminalFreeSpace(data.getString("free_space"));
			currentAccount.setCloudTerminalTotalSpace(data.getString("total_space"));
			currentAccount.setCloudTerminalUsedSpace(data.getString("used_space"));
			currentAccount.setCloudTerminalURL(data.getString("url"));
			currentAccount.setCookie(data.getString("cookie"));
			currentAccount.setStrClientIp(data.getString("client_ip"));
			currentAccount.setStrProxyUrl(data.getString("proxy"));
			currentAccount.setFirmver(data.getString("firmver"));
			currentAccount.setStrLanIp(data.getString("lan_ip"));
			currentAccount.setStrWanIp(data.getString("wan_ip"));
			currentAccount.setStrNormalIp(data.getString("ip"));
			currentAccount.setStrPin(data.getString("pin"));
			currentAccount.setStrPort(data.getString("port"));
			currentAccount.setToken(data.getString("token"));
			currentAccount.setUserAccount(data.getString("username"));
			if(!data.isNull("nickname")){
				currentAccount.setUserNick(data.getString("nickname"));
			}
			currentAccount.setUserId(data.getInt("user_id"));
			if(!data.isNull("signature")){
				currentAccount.setSignature(data.getString("signature"));
			}
			// The avatar is under "figureurl", again a JSON string with "pic" and "type".
			if(!data.isNull("figureurl")){
				HeadFigureBean figure=new HeadFigureBean();
				JSONObject figureObj = new JSONObject(data.getString("figureurl"));
				figure.setPic(figureObj.getString("pic"));
				figure.setPicType(figureObj.getInt("type"));
				currentAccount.setFigure(figure);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return currentAccount;
	}
    
    /**
     * 
     *@描述:获取错误码
     *@参数:@param jo
     *@参数:@return 
     *@return int
     */
    public static int getCode(JSONObject jo){
    	// Returns -6 when "code" is absent, JSON null or not an int. Otherwise it returns the
    	// server's value.
    	int code=-6;
    	if(!jo.isNull("code")){
    	 try {
			code=jo.getInt("code");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	}
    	return code;
    }
    
    /**
     * 
     *@描述:判断是否有新消息。该方法中包含有错误码。
     *@参数:@param jo
     *@参数:@return 
     *@return int
     */
    public static int isNewMsg(JSONObject jo){
    	// Returns "flag" only when getCode gives 0. A non-zero code, including the -6 default for
    	// a missing code, a missing flag or a non-integer flag all give -1.
    	int result=0;
    	int code=JSON2BeanManager.getCode(jo);
    	if(code==0){
    		try {
    			if(!jo.isNull("flag")){
    			 result=jo.getInt("flag");
    			}else{
    				result=-1;//查询新消息错误
    			}
			} catch (JSONException e) {
				result=-1;//查询新消息错误
			}
    	}else{
    		result=-1;//查询新消息错误
    	}
    	return result;
    }

	/**
	 * True only when "code" is present, "result_async" is true and code equals 0. A missing or
	 * non-boolean "result_async" throws, the trace is printed and the result is false. The async
	 * flag is tested before the code, so a reply that is not async returns false whatever its
	 * code.
	 */
	public static boolean isAsyncExecute(JSONObject jo) {
		if (!jo.isNull("code")) {
			try {
				if (jo.getBoolean("result_async")) {
					if (jo.getInt("code") == 0) {
						return true;
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

}
