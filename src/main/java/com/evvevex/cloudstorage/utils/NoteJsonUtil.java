/*
 * Translates between the note server's JSON and the group, note, version and content beans, in
 * both directions. Readers take a parsed JSONObject or raw response text. They either build beans
 * or fill fields of a bean passed in. On JSONException they print or log the error and fall back
 * to an empty or partial list, false, null, 0 or -1, leaving fields already set in place. Writers
 * build request bodies from beans and return null if building fails. A note's content is itself a
 * JSON document kept as a string on the bean: getNoteContentTypeJson encodes the content list into
 * it, and getNoteContentTypeList or getNoteContentsList decode it back.
 */
package com.evvevex.cloudstorage.utils;

import android.text.TextUtils;

import com.evvevex.cloudstorage.bean.CloudMainVersionBean;
import com.evvevex.cloudstorage.bean.CloudNoteContentsBean;
import com.evvevex.cloudstorage.bean.CloudNoteGroupBean;
import com.evvevex.cloudstorage.bean.NoteContentType;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析server版本的json
 *
 */
public class NoteJsonUtil {

	private static final String JSON_MAIN_UPDATE_TIME = "main_update_time";
	private static final String JSON_MAIN_CREATE_TIME = "main_create_time";
	private static final String JSON_MAIN_VERSION = "main_version";
	private static final String JSON_FROM_GROUP_VERSION = "from_group_version";
	private static final String JSON_TO_GROUP_VERSION = "to_group_version";
	private static final String JSON_FROM_GROUP_UPDATE_TIME = "from_group_update_time";
	private static final String JSON_TO_GROUP_UPDATE_TIME = "to_group_update_time";
	private static final String JSON_SERVER_UPDATE_TIME = "server_update_time";
	// code
	public static final String JSON_CODE = "code";
	private static final String JSON_COUNT = "count";
	// 笔记
	private static final String JSON_NAME = "name";
	private static final String JSON_CLIENT_CREATE_TIME = "client_create_time";
	private static final String JSON_CLIENT_UPDATE_TIME = "client_update_time";
	private static final String JSON_SERVER_CREATE_TIME = "server_create_time";
	private static final String JSON_NOTE_VERSION = "note_version";
	private static final String JSON_FILE_IDS = "file_ids";
	private static final String JSON_TITLE = "title";
	private static final String JSON_CONTENT = "content";
	// 组
	private static final String JSON_GROUPS = "groups";
	private static final String JSON_GROUP_UUID = "group_uuid";
	private static final String JSON_GROUP_VERSION = "group_version";
	private static final String JSON_GROUP_NAME = "group_name";
	private static final String JSON_GROUP_UPDATE_TIME = "group_update_time";
	private static final String JSON_GROUP_IS_DEFALUT = "is_default";
	// 笔记列表
	private static final String JSON_NOTES = "notes";
	private static final String JSON_NOTE_UUID = "note_uuid";
	public static final String JSON_OBJ_NOTES_ID = "note_ids";
    public static final String JSON_FILE_PATH = "path";
    /**
     * Key of the array inside a note's content document; each element carries the file_id,
     * content, content_type and total_size keys declared below.
     */
    public static final String JSON_NOTES_OBJ_CONTENTS = "contents";
    public static final String JSON_NOTES_ARR_FILE_ID = "file_id";
    public static final String JSON_NOTES_ARR_CONTENT = "content";
    public static final String JSON_NOTES_ARR_CONTENT_TYPE = "content_type";
    public static final String JSON_NOTES_ARR_FILE_SIZE = "total_size";
    
    //修改痕迹
    private static final String JSON_BY_NAME = "note_by_name";

	/**
	 * Version key sent only when uploading a group update; replies carry the version under
	 * group_version instead.
	 */
	private static final String JSON_VERSION = "version";

	
	/**
	 * Shared logger, used by the content encode and decode methods.
	 */
	private static CommonLog log = LogFactory.createLog("NoteJsonUtil");
	
	// ===================================================================================================
	// server通讯json
	// ===================================================================================================

	/**
	 * 将格式 {"code":0, "groups":["group_uuid":"1234","name":"aaa"
	 * ,"group_version":10, "client_create_time":1392360446664,
	 * "client_update_time":1392360446664, "server_create_time":1392360446664,
	 * "server_update_time":1392360446664, "is_default":true], "notes": [
	 * {"note_uuid":5,"name":"mynote2",
	 * "client_create_time":1392360446664,"client_update_time"
	 * :1392360446664,"server_create_time":1392360446664
	 * ,"server_update_time":1392360446664,"note_version":10, "title":"afdfd",
	 * "content":{}, "file_ids":[1,2,3,4]}, {...} ] }的json进行解析
	 * 
	 * @param mainObj
	 * @return
	 */
	public static List<CloudNoteGroupBean> getGroupListFromJson(JSONObject mainObj) {
		List<CloudNoteGroupBean> groupList = new ArrayList<CloudNoteGroupBean>();
		try {
			// A non-zero code yields an empty list without reading the groups array.
			if (mainObj.getInt(JSON_CODE) == 0) {
				JSONArray groupArray = mainObj.getJSONArray(JSON_GROUPS);
				int count = groupArray.length();
				for (int index = 0; index < count; index++) {
					JSONObject group = groupArray.getJSONObject(index);
					CloudNoteGroupBean bean = new CloudNoteGroupBean();
					bean.setUuid(group.getString(JSON_GROUP_UUID));
					bean.setGroupVersion(group.getInt(JSON_GROUP_VERSION));
					// The group name comes from the generic name key in this list, while the add
					// and version-info replies read group_name.
					bean.setGroupName(group.getString(JSON_NAME));
					bean.setClientCreateTime(group.getLong(JSON_CLIENT_CREATE_TIME));
					bean.setClientUpdateTime(group.getLong(JSON_CLIENT_UPDATE_TIME));
					bean.setServerCreateTime(group.getLong(JSON_SERVER_CREATE_TIME));
					bean.setServerUpdateTime(group.getLong(JSON_SERVER_UPDATE_TIME));
					bean.setDefault(group.getBoolean(JSON_GROUP_IS_DEFALUT));
					groupList.add(bean);
				}
			} else {
				return groupList;
			}
		} catch (JSONException e) {
			// A missing key or wrong type stops the loop, so groups parsed before the failing one
			// are still returned.
			e.printStackTrace();
		}
		return groupList;
	}

	/**
	 * 将格式 {"code":0, "notes": [
	 * {"note_uuid":5,"name":"mynote2",
	 * "client_create_time":1392360446664,"client_update_time"
	 * :1392360446664,"server_create_time":1392360446664
	 * ,"server_update_time":1392360446664,"note_version":10, "title":"afdfd",
	 * "content":{}, "file_ids":[1,2,3,4]}, {...} ] }的json进行解析
	 * 
	 * @param mainObj
	 * @param groupUUID
	 * @return
	 */
	public static List<CloudNoteContentsBean> getNoteListFromJson(JSONObject mainObj, String groupUUID) {
		List<CloudNoteContentsBean> noteList = new ArrayList<CloudNoteContentsBean>();
		try {
			// No code check is made here, unlike the group list, and every note gets the caller's
			// groupUUID rather than a group key from the note itself.
			JSONArray groupArray = mainObj.getJSONArray(JSON_NOTES);
			int count = groupArray.length();
			for (int index = 0; index < count; index++) {
				JSONObject oneNote = groupArray.getJSONObject(index);
				CloudNoteContentsBean bean = new CloudNoteContentsBean();
				bean.setGroupUUID(groupUUID);
				bean.setUuid(oneNote.getString(JSON_NOTE_UUID));
				bean.setSnycVersion(oneNote.getInt(JSON_NOTE_VERSION));
				bean.setTitle(oneNote.getString(JSON_TITLE));
				bean.setClientCreateTime(oneNote.getLong(JSON_CLIENT_CREATE_TIME));
				bean.setClientUpdateTime(oneNote.getLong(JSON_CLIENT_UPDATE_TIME));
				bean.setServerCreateTime(oneNote.getLong(JSON_SERVER_CREATE_TIME));
				bean.setServerUpdateTime(oneNote.getLong(JSON_SERVER_UPDATE_TIME));
				// The content document arrives as a string and is decoded at once into the bean's
				// content list, author and summary; the boolean result is not checked, so a note
				// whose content fails to decode is still added.
				bean.setContentArrayStr(oneNote.getString(JSON_CONTENT));
				getNoteContentTypeList(bean);
				// file_ids is kept as JSON array text, e.g. [1,2,3,4], which getAddNoteJson and
				// getUpdateNoteJson turn back into an array with new JSONArray.
				bean.setFileIds(oneNote.getJSONArray(JSON_FILE_IDS).toString());
				noteList.add(bean);
			}
		} catch (JSONException e) {
			// As with groups, notes parsed before the failing one are returned.
			e.printStackTrace();
		}
		return noteList;
	}

	/**
	 * Fields are set one by one, so a failure partway returns false with the earlier fields of the
	 * bean already overwritten.
	 */
	public static boolean getAddGroupResultFromJson(JSONObject mainObj, CloudNoteGroupBean bean) {
		try {
			bean.setGroupVersion(mainObj.getInt(JSON_GROUP_VERSION));
			bean.setClientCreateTime(mainObj.getLong(JSON_CLIENT_CREATE_TIME));
			bean.setClientUpdateTime(mainObj.getLong(JSON_CLIENT_UPDATE_TIME));
			bean.setServerCreateTime(mainObj.getLong(JSON_SERVER_CREATE_TIME));
			bean.setServerUpdateTime(mainObj.getLong(JSON_SERVER_UPDATE_TIME));
			bean.setGroupName(mainObj.getString(JSON_GROUP_NAME));
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Only the version and server update time are taken from a modify reply; false if either is
	 * missing.
	 */
	public static boolean getModifyGroupResultFromJson(JSONObject mainObj, CloudNoteGroupBean bean) {
		try {
			bean.setGroupVersion(mainObj.getInt(JSON_GROUP_VERSION));
			bean.setServerUpdateTime(mainObj.getLong(JSON_SERVER_UPDATE_TIME));
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Same partial-update behaviour as the add reply: earlier fields stay set when a later key
	 * fails.
	 */
	public static boolean getGroupVersionInfoFromJson(JSONObject mainObj, CloudNoteGroupBean bean) {
		try {
			bean.setGroupVersion(mainObj.getInt(JSON_GROUP_VERSION));
			bean.setGroupName(mainObj.getString(JSON_GROUP_NAME));
			bean.setClientUpdateTime(mainObj.getLong(JSON_CLIENT_UPDATE_TIME));
			bean.setServerUpdateTime(mainObj.getLong(JSON_SERVER_UPDATE_TIME));
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 将格式 {"code":0, "main_version":10 }的json进行解析
	 * 
	 * @param mainObj
	 * @return
	 */
	public static CloudMainVersionBean getMainVersionAndUpdateTime(JSONObject mainObj) {
		CloudMainVersionBean bean = new CloudMainVersionBean();
		try {
			bean.setMainVersion(mainObj.getInt(JSON_MAIN_VERSION));
			bean.setUpdateTime(mainObj.getLong(JSON_MAIN_UPDATE_TIME));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// On failure the bean is still returned, holding whatever was set before the error, so a
		// missing update time leaves only the version filled.
		return bean;
	}

	/**
	 * 将格式 {"code":0, "main_version":10 }的json进行解析
	 * 
	 * @param mainObj
	 * @return
	 */
	public static CloudMainVersionBean getMainVersionInfo(JSONObject mainObj) {
		CloudMainVersionBean bean = new CloudMainVersionBean();
		try {
			bean.setMainVersion(mainObj.getInt(JSON_MAIN_VERSION));
			bean.setCreateTime(mainObj.getLong(JSON_MAIN_CREATE_TIME));
			bean.setUpdateTime(mainObj.getLong(JSON_MAIN_UPDATE_TIME));
		} catch (JSONException e) {
			e.printStackTrace();
			// Unlike getMainVersionAndUpdateTime, any missing field, including the required create
			// time, makes this return null.
			bean = null;
		}
		return bean;
	}
	
	/**
	 * 将格式 {"group_version":10 }的json进行解析
	 * 
	 * @param mainObj
	 * @return
	 */
	public static int getGroupVersion(JSONObject mainObj) {
		try {
			return mainObj.getInt(JSON_GROUP_VERSION);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returns 0 when the key is missing or not an int.
		return 0;
	}

	
	/**
	 * Each of these four getters reads one key and returns 0 when it is missing or malformed.
	 */
	public static long getFromGroupUpdateTime(JSONObject mainObj) {
		try {
			return mainObj.getLong(JSON_FROM_GROUP_UPDATE_TIME);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public static long getToGroupUpdateTime(JSONObject mainObj) {
		try {
			return mainObj.getLong(JSON_TO_GROUP_UPDATE_TIME);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static int getFromGroupVersion(JSONObject mainObj) {
		try {
			return mainObj.getInt(JSON_FROM_GROUP_VERSION);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static int getToGroupVersion(JSONObject mainObj) {
		try {
			return mainObj.getInt(JSON_TO_GROUP_VERSION);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * 将格式 {"server_update_time":10 }的json进行解析
	 * 
	 * @param mainObj
	 * @return
	 */
	public static long getNoteServerUpdateTime(JSONObject mainObj) {
		try {
			return mainObj.getLong(JSON_SERVER_UPDATE_TIME);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * 将格式 {"main_create_time":10 }的json进行解析
	 * 
	 * @param mainObj
	 * @return
	 */
	public static long getMainNoteCreateTime(JSONObject mainObj) {
		try {
			return mainObj.getLong(JSON_MAIN_CREATE_TIME);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// -1 rather than 0 marks a missing or malformed create time.
		return -1;
	}

	/**
	 * 将格式 {"group_update_time":10 }的json进行解析
	 * 
	 * @param mainObj
	 * @return
	 */
	public static long getGroupUpdateTime(JSONObject mainObj) {
		try {
			return mainObj.getLong(JSON_GROUP_UPDATE_TIME);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}

	// ===================================================================================================
	// 上行server的json
	// ===================================================================================================
	/**
	 * 获取更新笔记组的 {"group_uuid":"9dd0aaaa-a3fc-49eb-a97a-21846ccd3dea",
	 * "version":1, }的json数据
	 * 
	 * @param bean
	 * @return
	 */
	public static String getUpdateGroupVersionJson(CloudNoteGroupBean bean) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put(JSON_GROUP_UUID, bean.getUuid());
			// Both update times are sent alongside the version so the server receives the bean's
			// current timestamps with it.
			jsonObj.put(JSON_VERSION, bean.getGroupVersion());
			jsonObj.put(JSON_CLIENT_UPDATE_TIME, bean.getClientUpdateTime());
			jsonObj.put(JSON_SERVER_UPDATE_TIME, bean.getServerUpdateTime());
		} catch (JSONException e) {
			e.printStackTrace();
			// Null rather than a partial body when any put fails.
			return null;
		}
		return jsonObj.toString();
	}

	/**
	 * 获取添加笔记的 {"note_uuid":"9dd0aaaa-a3fc-49eb-a97a-21846ccd3dea",
	 * "group_uuid":"9dd0aaaa-a3fc-49eb-a97a-21846ccd3dea",
	 * "client_create_time":4423495, "client_update_time":4423495, "title":"aaa",
	 * "content":{}, "file_ids":[1,2,3,4]}的json数据
	 * 
	 * @param bean
	 * @return
	 */
	public static String getAddNoteJson(CloudNoteContentsBean bean) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put(JSON_NOTE_UUID, bean.getUuid());
			jsonObj.put(JSON_GROUP_UUID, bean.getGroupUUID());
			jsonObj.put(JSON_TITLE, bean.getTitle());
			jsonObj.put(JSON_CLIENT_CREATE_TIME, bean.getClientCreateTime());
			jsonObj.put(JSON_CLIENT_UPDATE_TIME, bean.getClientUpdateTime());
			// The content is put as a string value, so the server receives the encoded content
			// document as quoted text rather than a nested object.
			jsonObj.put(JSON_CONTENT, bean.getContentArrayStr());
			JSONArray json;
			// Stored array text such as [1,2] becomes a real array and null sends []; text that is
			// not a JSON array throws and the method returns null.
			if(bean.getFileIds()!=null){
				json = new JSONArray(bean.getFileIds());
			}else{
				json = new JSONArray();
			}
			jsonObj.put(JSON_FILE_IDS, json);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return jsonObj.toString();
	}
	
	/**
	 * Decodes a single content item, such as the file JSON that getNoteContentTypeJson stores on a
	 * note bean. Null or empty input, an item of type 1, or unparseable text all give null. Any
	 * other type gives a NoteContentType with its file id and size, and content run through
	 * UnicodeUtil.unicode2String.
	 */
	public static NoteContentType getFileTypeFormJsonStr(String fileJsonStr){
		try {
			if(fileJsonStr!=null&&!fileJsonStr.equals("")){
				JSONObject mainObj = new JSONObject(fileJsonStr);
				int type = mainObj.getInt(JSON_NOTES_ARR_CONTENT_TYPE);
				if(type!=1){
					NoteContentType contentType = new NoteContentType();
					contentType.setContentType(type);
					contentType.setContent(UnicodeUtil.unicode2String(mainObj.getString(JSON_NOTES_ARR_CONTENT)));
					contentType.setFileId(mainObj.getInt(JSON_NOTES_ARR_FILE_ID));
					contentType.setTotalSize(mainObj.getLong(JSON_NOTES_ARR_FILE_SIZE));
					return contentType;
				}else{
					return null;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取修改笔记的 {"title":"aaa", "client_update_time":4423495,
	 * "content":value, "group_uuid":"9dd0aaaa-a3fc-49eb-a97a-21846ccd3dea",
	 * "note_uuid":"9dd0aaaa-a3fc-49eb-a97a-21846ccd3dea", "file_ids":[1,2,3,4]
	 * }的json数据
	 * 
	 * @param bean
	 * @return
	 */
	public static String getUpdateNoteJson(CloudNoteContentsBean bean) {
		JSONObject jsonObj = new JSONObject();
		try {
			// Same fields as getAddNoteJson minus the create time, with content and file ids in
			// the same string and array forms.
			jsonObj.put(JSON_TITLE, bean.getTitle());
			jsonObj.put(JSON_CLIENT_UPDATE_TIME, bean.getClientUpdateTime());
			jsonObj.put(JSON_CONTENT, bean.getContentArrayStr());
			jsonObj.put(JSON_GROUP_UUID, bean.getGroupUUID());
			jsonObj.put(JSON_NOTE_UUID, bean.getUuid());
			JSONArray json;
			if(bean.getFileIds()!=null){
				json = new JSONArray(bean.getFileIds());
			}else{
				json = new JSONArray();
			}
			jsonObj.put(JSON_FILE_IDS, json);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return jsonObj.toString();
	}

	/**
	 * 获取多个文件id的 [1,2,3,4] 的json数据
	 * 
	 * @param fileIdList
	 * @return
	 */
	public static String getFileIdsJson(List<Integer> fileIdList) {
		// Produces the array text stored as a bean's fileIds, e.g. ids 3 and 7 give [3,7]; an
		// empty list gives [].
		JSONArray jsonArray = new JSONArray();
		for(Integer id : fileIdList){
			jsonArray.put(id);
		}
		return jsonArray.toString();
	}

	/**
	 * 解析添加笔记返回的{"note_version":1, "server_create_time":..., "server_update_time":...}的json数据
	 * 
	 * @param mainObj
	 * @param bean
	 * @return
	 */
	public static boolean getAddNoteResultFromJson(JSONObject mainObj, CloudNoteContentsBean bean) {
		// Fills version and both server times from an add-note reply; fields set before a missing
		// key stay set when false is returned.
		try {
			bean.setSnycVersion(mainObj.getInt(JSON_NOTE_VERSION));
			bean.setServerCreateTime(mainObj.getLong(JSON_SERVER_CREATE_TIME));
			bean.setServerUpdateTime(mainObj.getLong(JSON_SERVER_UPDATE_TIME));
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}
	
    /**
     * Rebuilds the note's content document from bean.getContentList(). It starts from the existing
     * document string, or an empty object when that is null or empty, so unrelated keys are kept
     * while the author and contents array are overwritten. Returns false for a null bean or on
     * JSONException.
     */
    public static boolean getNoteContentTypeJson(CloudNoteContentsBean bean){
		if(bean!=null){
			try {
				JSONObject mainObj = null;
				if(TextUtils.isEmpty(bean.getContentArrayStr())){
					mainObj = new JSONObject();
				}else{
					mainObj = new JSONObject(bean.getContentArrayStr());
				}
				mainObj.put(JSON_BY_NAME, bean.getUpdateByName());
				
				JSONArray jsonArray = new JSONArray();
				JSONObject fileJson = null;
				NoteContentType fileBean = null;
				// The content list must be non-null; every item is written whatever its type, so
				// the array keeps the list's order and length.
				List<NoteContentType> lists = bean.getContentList();
				int size = lists.size();
				for(int i=0;i<size;i++){
					NoteContentType typeBean = lists.get(i);
					JSONObject obj = new JSONObject();
					obj.put(JSON_NOTES_ARR_FILE_ID, typeBean.getFileId());
					// Each item's text passes through UnicodeUtil.toUnicode; the decoders below
					// reverse it with unicode2String.
					obj.put(JSON_NOTES_ARR_CONTENT, UnicodeUtil.toUnicode(typeBean.getContent()));
					obj.put(JSON_NOTES_ARR_CONTENT_TYPE, typeBean.getContentType());
					obj.put(JSON_NOTES_ARR_FILE_SIZE, typeBean.getTotalSize());		
					jsonArray.put(obj);
					//只取一个文件
					if(typeBean.getContentType()!=1){
						fileJson = obj;
						fileBean = typeBean;
					}
				}
				if(fileJson!=null){
				   bean.setContentFileJsonStr(fileJson.toString());
				   bean.setContentFileType(fileBean);
				}
				mainObj.put(JSON_NOTES_OBJ_CONTENTS, jsonArray);
				log.d("将json值解析出来 list.size()=" + size);
				// The whole document goes through UnicodeUtil.chinaToUnicode before being stored
				// back as the bean's content string.
				bean.setContentArrayStr(UnicodeUtil.chinaToUnicode(mainObj.toString()));
				log.d("将content json获取完成");
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Decodes the bean's content string into its content list and author. If the summary is still
	 * null, it also builds one from the type-1 items joined with newlines turned into spaces:
	 * texts "a\nb" and "c" with a file item between them give "a bc". Returns true only when every
	 * item parses.
	 */
	public static boolean getNoteContentTypeList(CloudNoteContentsBean bean){
		try {
			List<NoteContentType> typeList = new ArrayList<NoteContentType>();
			JSONObject mainObj;
			try {
				// Surrounding whitespace is trimmed; a NumberFormatException here returns false
				// with nothing on the bean changed.
				mainObj = new JSONObject(bean.getContentArrayStr().trim());
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return false;
			}
			// isNull is true for a missing key as well as an explicit null, so the author is
			// replaced only when a value is present.
			if(!mainObj.isNull(JSON_BY_NAME)){
				bean.setUpdateByName(mainObj.getString(JSON_BY_NAME));
			}
			JSONArray jsonArray = mainObj.getJSONArray(JSON_NOTES_OBJ_CONTENTS);
			int count = jsonArray.length();
			String text = "";
			for(int index=0; index < count; index++){
				JSONObject obj = jsonArray.getJSONObject(index);
				NoteContentType typeBean = new NoteContentType();
				typeBean.setFileId(obj.getInt(JSON_NOTES_ARR_FILE_ID));
				String itemTxt = UnicodeUtil.unicode2String(obj.getString(JSON_NOTES_ARR_CONTENT));
				typeBean.setContent(itemTxt);
				typeBean.setContentType(obj.getInt(JSON_NOTES_ARR_CONTENT_TYPE));
				typeBean.setTotalSize(obj.getLong(JSON_NOTES_ARR_FILE_SIZE));
				typeList.add(typeBean);
				// 文本类型的内容拼接为摘要
				if(typeBean.getContentType()==1){
					text += typeBean.getContent();
				}
			}
			// An existing summary is kept; only a null one is filled.
			if(bean.getContentText()==null){
				if (text != null){
					text = text.replaceAll("\n"," ");
				}
				bean.setContentText(text);
			}
			// The list is stored only after every item parses; on JSONException the bean keeps its
			// previous list, though the author may already have been updated.
			bean.setContentList(typeList);
			return true;
		} catch (JSONException e) {
			log.e("JSONException e:" + e);
		}
		return false;
	}

	/**
	 * Same decoding as getNoteContentTypeList, but the list is returned instead of stored on the
	 * bean. A blank content string returns an empty list early. On a parse error the items read
	 * before it are returned, while the author and summary are still written to the bean.
	 */
	public static List<NoteContentType> getNoteContentsList(CloudNoteContentsBean bean){
		List<NoteContentType> typeList = new ArrayList<NoteContentType>();
		try {
			if (TextUtils.isEmpty(bean.getContentArrayStr().trim())) {
				return typeList;
			}
			JSONObject mainObj;
			try {
				mainObj = new JSONObject(bean.getContentArrayStr().trim());
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return typeList;
			}
			if (!mainObj.isNull(JSON_BY_NAME)) {
				bean.setUpdateByName(mainObj.getString(JSON_BY_NAME));
			}
			JSONArray jsonArray = mainObj
					.getJSONArray(JSON_NOTES_OBJ_CONTENTS);
			int count = jsonArray.length();
			String text = "";
			for (int index = 0; index < count; index++) {
				JSONObject obj = jsonArray.getJSONObject(index);
				NoteContentType typeBean = new NoteContentType();
				typeBean.setFileId(obj.getInt(JSON_NOTES_ARR_FILE_ID));
				String itemTxt = UnicodeUtil.unicode2String(obj
						.getString(JSON_NOTES_ARR_CONTENT));
				typeBean.setContent(itemTxt);
				typeBean.setContentType(obj
						.getInt(JSON_NOTES_ARR_CONTENT_TYPE));
				typeBean.setTotalSize(obj.getLong(JSON_NOTES_ARR_FILE_SIZE));
				typeList.add(typeBean);
				// 文本类型的内容拼接为摘要
				if (typeBean.getContentType() == 1) {
					text += typeBean.getContent();
				}
			}
			if (bean.getContentText() == null) {
				if (text != null) {
					text = text.replaceAll("\n", " ");
				}
				bean.setContentText(text);
			}
			return typeList;
		} catch (JSONException e) {
			log.e("JSONException e:" + e);
		}
		return typeList;
	}
	
	
	/**
	 * 清除content中与云端相关的信息(file_id、版本号、服务器时间)，恢复为本地新建状态
	 * 
	 * @param bean
	 * @return
	 */
	public static boolean clearNoteContentAboutCloudInfo(CloudNoteContentsBean bean){
		// Rewrites every content item with file_id 0 and copies its content, type and size
		// unchanged, dropping any other keys the item had. Content text is copied in its stored
		// encoded form. On JSONException nothing on the bean has been changed yet.
		try {
			JSONObject mainObj = new JSONObject(bean.getContentArrayStr());
			JSONArray jsonArray = mainObj.getJSONArray(JSON_NOTES_OBJ_CONTENTS);
			int count = jsonArray.length();
			JSONArray resultjsonArray =new JSONArray();
			for(int index=0; index < count; index++){
				JSONObject obj = jsonArray.getJSONObject(index);
				JSONObject resultObj = new JSONObject();
				resultObj.put(JSON_NOTES_ARR_FILE_ID,0);
				resultObj.put(JSON_NOTES_ARR_CONTENT, obj.getString(JSON_NOTES_ARR_CONTENT));
				resultObj.put(JSON_NOTES_ARR_CONTENT_TYPE, obj.getInt(JSON_NOTES_ARR_CONTENT_TYPE));
				resultObj.put(JSON_NOTES_ARR_FILE_SIZE, obj.getLong(JSON_NOTES_ARR_FILE_SIZE));
				resultjsonArray.put(resultObj);
			}
			mainObj.put(JSON_NOTES_OBJ_CONTENTS, resultjsonArray);
			//作者
			if(!mainObj.isNull(JSON_BY_NAME)){
				mainObj.put(JSON_BY_NAME, mainObj.getString(JSON_BY_NAME));
			}
			bean.setContentArrayStr(mainObj.toString());
			//恢复为默认参数
			bean.setSnycVersion(0);
			// Both client times get the same moment in seconds, not milliseconds, while the
			// version and server times go to 0.
			long time = System.currentTimeMillis()/1000;
			bean.setServerCreateTime(0);
			bean.setServerUpdateTime(0);
			bean.setClientCreateTime(time);
			bean.setClientUpdateTime(time);
			bean.setState(1);
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 保存文件服务器返回的json {"file_id":123,"path":"path/abc.jpg"}的json数据
	 * 
	 * @param responseJson
	 * @param bean
	 * @return
	 */
	public static int getFileTypeInfo(String responseJson, NoteContentType bean) {
		try {
			JSONObject obj = new JSONObject(responseJson);
			bean.setFileId(obj.getInt(JSON_NOTES_ARR_FILE_ID));
			bean.setContent(obj.getString(JSON_FILE_PATH));
			// Returns the file id just set, or 0 on failure; a failure on the path key leaves the
			// new file id on the bean.
			return bean.getFileId();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public static String getValue(String responseJson, String key) {
		try {
			JSONObject obj = new JSONObject(responseJson);
			// Gives null for a missing key, a JSON null or unparseable text; non-string values
			// come back in their string form.
			if(!obj.isNull(key)){
				return obj.getString(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	
	public static int getCode(JSONObject mainObj) {
		try {
			return mainObj.getInt(JSON_CODE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// -1 signals the code could not be read; a code of 0 is what getGroupListFromJson treats
		// as success.
		return -1;
	}

	public static int getCode(String responseJson) {
		try {
			JSONObject obj = new JSONObject(responseJson);
			return obj.getInt(JSON_CODE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Same -1 fallback as the JSONObject overload, also covering text that is not valid JSON.
		return -1;
	}

	/**
	 * Text variant of getMainVersionInfo: version and update time are required and give null if
	 * missing, while a missing create time is caught on its own and leaves the bean's default
	 * create time.
	 */
	public static CloudMainVersionBean getMainVersionInfo(String responseJson) {
		CloudMainVersionBean bean = null;
		try {
			bean = new CloudMainVersionBean();
			JSONObject obj = new JSONObject(responseJson);
			bean.setMainVersion(obj.getInt(JSON_MAIN_VERSION));
			bean.setUpdateTime(obj.getLong(JSON_MAIN_UPDATE_TIME));
			try {
				bean.setCreateTime(obj.getLong(JSON_MAIN_CREATE_TIME));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bean;
		} catch (JSONException e) {
			e.printStackTrace();
			bean = null;
		}
		return bean;
	}
}
