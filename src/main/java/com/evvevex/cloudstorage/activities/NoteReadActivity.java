/*
 * Shows one stored note read-only, loading its text and attachments in the background, and lets
 * the user open it for editing, move it to another group or delete it. onCreate reads the note
 * from the intent, and the first window focus starts NoteLoadOneTask through displayNoteContent.
 * Bundles handed to onPostExecuteTask are sorted by flags into streamed content pieces, the end of
 * a load, or the finished move or delete, the last two told apart by the type field. resultCode
 * holds what is returned to the caller on back, and becomes RESULT_OK once a move is started or an
 * edit comes back OK.
 */
package com.evvevex.cloudstorage.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.music.CustomDialog;
import com.evvevex.cloudstorage.bean.CloudNoteContentsBean;
import com.evvevex.cloudstorage.bean.CloudNoteGroupBean;
import com.evvevex.cloudstorage.bean.MyImageSpan;
import com.evvevex.cloudstorage.bean.NoteContentType;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.db.NoteNativeDBHelper;
import com.evvevex.cloudstorage.interfaces.IShowActivity;
import com.evvevex.cloudstorage.tasks.NoteCheckMVTask;
import com.evvevex.cloudstorage.tasks.NoteLoadOneTask;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.FileUtil;
import com.evvevex.cloudstorage.utils.NetUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NoteReadActivity extends IShowActivity implements View.OnClickListener {

	private static final String TAG = "NoteReadActivity";
	private CustomDialog mDialog;
	/**
	 * Note being shown; it is replaced by a fresh database copy after a successful edit, and its
	 * group fields change after a confirmed move.
	 */
	private CloudNoteContentsBean noteBean = null;
	/**
	 * Group chosen in the move dialog; it is kept only while a move task runs, so
	 * onPostExecuteTask can copy its name and UUID into the note.
	 */
	private CloudNoteGroupBean moveToGroupBean = null;

	private ImageView ivBack = null, ivDelete = null;
	private TextView noteTitle = null;

	private EditText noteContent = null;
	private TextView noteGroup = null;
	private LinearLayout groupLinear = null;
	private ImageView noteState = null;

	private ImageView editView = null;
	/**
	 * Group list shown by the move dialog; NoteBookAdapter reads it directly, so it must be set
	 * before the adapter is attached.
	 */
	private List<CloudNoteGroupBean> booklists = null;

	private NoteNativeDBHelper dbHelper = null;

	/**
	 * Set only after the first displayNoteContent, so later reloads leave the group label alone.
	 */
	private boolean isLoaded = false;
	private int resultCode = Activity.RESULT_CANCELED;
	/**
	 * Operation whose result onPostExecuteTask expects: 6 for a move, 7 for a delete.
	 */
	private int type = 0;
	private boolean isdoodle = false;

	private final String ENTER = "\n";
	/**
	 * Paths of type-2 images in content-list order, rebuilt when a load ends and passed whole to
	 * the image viewer.
	 */
	private ArrayList<String> imagePath = null;
	/**
	 * Next index given to an image span; it is reset to 0 before each load.
	 */
	private int imageIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_read_activity);
		noteBean = (CloudNoteContentsBean) getIntent().getSerializableExtra("EDIT_NOTE_BEAN");
		dbHelper = new NoteNativeDBHelper(this);
		initView();
	}

	/**
	 * Binds views and normalises the group: a note whose group UUID equals the current user id as
	 * a string is shown under the default group's name and UUID when that group exists.
	 */
	public void initView(){

		noteTitle = (TextView)findViewById(R.id.note_read_title);
		noteContent = (EditText)findViewById(R.id.note_read_content);
		noteGroup = (TextView)findViewById(R.id.note_read_current_group_name);
		groupLinear = (LinearLayout)findViewById(R.id.note_read_check_group);
		groupLinear.setOnClickListener(this);
		noteState = (ImageView)findViewById(R.id.note_read_no_sync);
		// State 0 hides the no-sync marker; any other state shows it.
		if(noteBean.getState() == 0){
			noteState.setVisibility(View.GONE);
		}else{
			noteState.setVisibility(View.VISIBLE);
		}
		if(noteBean.getGroupUUID().equals(String.valueOf(dbHelper.getCurrentUserId()))){
			CloudNoteGroupBean groupBean = dbHelper.queryDefaultGroupInfo();
			if(groupBean!=null){
				noteBean.setGroupName(groupBean.getGroupName());
				noteBean.setGroupUUID(groupBean.getUuid());
			}
		}

		// Editing is hidden while a cloud sync is running; the click listener is still attached.
		editView = (ImageView)findViewById(R.id.note_update_skittle);
		if(NoteMainActivity.isSyncToCloud){
			editView.setVisibility(View.GONE);
		}
		editView.setOnClickListener(this);
		ivBack = (ImageView)findViewById(R.id.main_back);
		ivBack.setOnClickListener(this);
		ivDelete = (ImageView)findViewById(R.id.note_delete);
		ivDelete.setOnClickListener(this);

	}

	/**
	 * Clears the content view and starts a fresh load, showing the mask layer until the load ends
	 * or the dialog is cancelled.
	 */
	public void displayNoteContent(){
		addMaskLayer();
		imageIndex = 0;
		noteTitle.setText(noteBean.getTitle());
		if(!isLoaded){
			noteGroup.setText(noteBean.getGroupName());
		}
		noteContent.setText("");
		loadNoteTask = new NoteLoadOneTask(this, noteContent);
		// Below API 14 the task runs with plain execute; otherwise it runs on the shared executor
		// from SysApp.
		if(Build.VERSION.SDK_INT<14){
			loadNoteTask.execute(noteBean);
		}else{
			loadNoteTask.executeOnExecutor(SysApp.getExecutorNum(), noteBean);
		}
	}

	/**
	 * The first focus event starts the load; the flag stops later focus changes from reloading.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		if(!isLoaded){
			displayNoteContent();
			isLoaded = true;
		}
	}

	/**
	 * Back key down returns resultCode and finishes here rather than in the default handler, so
	 * moves and edits are reported to the caller.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			setResult(resultCode);
			finish();
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.main_back:
			setResult(resultCode);
			finish();
			break;
		// Request code 1; an OK result is handled in onActivityResult by reloading the note.
		case R.id.note_update_skittle:
			Intent intent = new Intent(this, NoteEditAndReadActivity.class);
			intent.putExtra("EDIT_NOTE_BEAN", noteBean);
			startActivityForResult(intent, 1);
			break;
		// Moving needs both no running sync and a network connection; otherwise only a toast is
		// shown.
		case R.id.note_read_check_group:
			if(NoteMainActivity.isSyncToCloud){
				ToastUtil.TextToast(this, R.string.note_is_sync_ing, 1000);
			}else{
				if(NetUtil.checkNetState(this))
					moveNoteToOtherGroup();
				else
					ToastUtil.TextToast(this, R.string.net_cannot_use, 1000);
			}
			break;
		case R.id.note_delete:
			deleteNoteBook();
			break;
		}
	}

	/**
	 * Asks for confirmation; the inflated checkbox is stored in noteBookDelCheck but its value is
	 * not read here.
	 */
	public void deleteNoteBook(){

		noteBookDelCheck = null;
		View delView = LayoutInflater.from(this).inflate(R.layout.note_book_dialog_delete_view, null);
		noteBookDelCheck = (CheckBox)delView.findViewById(R.id.note_book_delete_check);
		TextView tvDelInfo = (TextView)delView.findViewById(R.id.note_book_delete_info);
		tvDelInfo.setText(R.string.note_delete_cloud_msg);

		CustomDialog.Builder manageBuilder = new CustomDialog.Builder(this);
		manageBuilder.setContentView(delView);
		manageBuilder.setTitle(R.string.del);
		manageBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// A note with a positive sync version is only marked deleted (state -1), its group
				// is flagged with state 1, and a type-7 task finishes the work; the activity
				// closes when that task reports success.
				noteBean.setState(-1);
				if(noteBean.getSnycVersion()>0){
					if(dbHelper.updateNoteState(noteBean.getId(), -1)>0){
						addDeleteDialog();
						dbHelper.updateNotesAndGroupState(1, noteBean.getGroupUUID());
						NoteCheckMVTask task = new NoteCheckMVTask(NoteReadActivity.this, noteBean);
						type = 7;
						if(Build.VERSION.SDK_INT<14){
							task.execute(type);
						}else{
							task.executeOnExecutor(SysApp.getExecutorNum(), type);
						}
					}
				}else{
					// A note never synced is removed from the database and the activity closes
					// with RESULT_OK at once, even when the delete returns 0.
					if(dbHelper.deleteOneNote(noteBean)>0){
						if(noteBean.getSnycVersion()>0){
							dbHelper.updateNotesAndGroupState(1, noteBean.getGroupUUID());
						}
						ToastUtil.TextToast(NoteReadActivity.this, R.string.delSuccess, 2000);
					}
					setResult(Activity.RESULT_OK);
					finish();
				}
			}
		});
		manageBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		manageBuilder.create().show();
	}

	/**
	 * Opens a list dialog of groups; picking one validates the target and, if allowed, starts a
	 * type-6 move task.
	 */
	private void moveNoteToOtherGroup(){
		booklists = dbHelper.queryNotesGroupList(false);
		ListView listView = new ListView(this);
		NoteBookAdapter listAdapter = new NoteBookAdapter();
		listView.setAdapter(listAdapter);
		CustomDialog.Builder manageBuilder = new CustomDialog.Builder(this);
		manageBuilder.setTitle(R.string.note_move_to_group);
		manageBuilder.setContentView(listView);
		mDialog = manageBuilder.create();
		mDialog.show();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				moveToGroupBean = booklists.get(position);
				mDialog.dismiss();
				Log.e(TAG,moveToGroupBean.getGroupName()+"  "+moveToGroupBean.getUuid()+"  "+moveToGroupBean.getId());
				// Picking the note's current group does nothing except clear the selection.
				if(!moveToGroupBean.getUuid().equals(noteBean.getGroupUUID())){
					// A never-synced group that is not the default, or a note in state 1, is
					// refused with a failure toast.
					if(moveToGroupBean.getGroupVersion() <= 0 && !moveToGroupBean.isDefault()){
						Log.e(TAG,"group is NOTE_CONTENTS_STATE_NO_SYNC");
					}else if(noteBean.getState() != 1){
						// The label changes before the server answers; onPostExecuteTask puts the
						// old name back if the move fails.
						resultCode = Activity.RESULT_OK;
						noteGroup.setText(moveToGroupBean.getGroupName());
						noteBean.setToGroupUUID(moveToGroupBean.getUuid());
						moveTask = new NoteCheckMVTask(NoteReadActivity.this, noteBean, moveToGroupBean);
						type = 6;
						if(Build.VERSION.SDK_INT<14)
							moveTask.execute(type);
						else
							moveTask.executeOnExecutor(SysApp.getExecutorNum(), type);
						addMaskLayer();
						// Returning here keeps moveToGroupBean for onPostExecuteTask; every other
						// path clears it below.
						return;
					}else{
						Log.e(TAG,"noteBean.getState() is NOTE_CONTENTS_STATE_NO_SYNC");
					}
					ToastUtil.TextToast(NoteReadActivity.this, R.string.note_move_failed, 3000);
				}
				moveToGroupBean = null;

			}
		});
	}


	/**
	 * Lists booklists for the move dialog, hiding each row's more icon; item ids and objects are
	 * not used because the click handler reads booklists by position.
	 */
	class NoteBookAdapter extends BaseAdapter {

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public int getCount() {
			return booklists.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows keep their ViewHolder in the view tag, so child views are looked up
			// once per row.
			if(convertView==null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(NoteReadActivity.this).inflate(R.layout.note_book_list_item, null);
				holder.noteBookTitle = (TextView)convertView.findViewById(R.id.note_book_item_title);
				holder.noteCount = (TextView)convertView.findViewById(R.id.note_book_item_count);
				holder.ivMore = (ImageView)convertView.findViewById(R.id.note_book_item_more);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}

			CloudNoteGroupBean bean = booklists.get(position);
			holder.noteBookTitle.setText(bean.getGroupName());
			holder.noteCount.setText(bean.getNoteCount()+" "+getString(R.string.note_book));
			holder.ivMore.setVisibility(View.GONE);
			return convertView;
		}

		class ViewHolder{
			TextView noteBookTitle;
			TextView noteCount;
			ImageView ivMore;
		}

	}
	
	/**
	 * Shows a loading dialog after a delay; cancelling it calls removeMaskLayer, which also stops
	 * the running tasks.
	 */
	@Override
	public void addMaskLayer() {
		DialogUtil.dialogDelayShow(this, R.string.app_list_footer_loading, 10, new DialogUtil.onCancelDialogListener() {
			
			@Override
			public void cancelDialog() {
				removeMaskLayer();
			}
		});
	}
	
	/**
	 * Clears any mask first, so a running load or move task is cancelled, then shows a dialog with
	 * no message; the delete task is held in a local variable, not moveTask, so removeMaskLayer
	 * does not cancel it.
	 */
	public void addDeleteDialog(){
		removeMaskLayer();
		DialogUtil.dialogDelayShow(this, null, 100l, new DialogUtil.onCancelDialogListener() {
			
			@Override
			public void cancelDialog() {
				removeMaskLayer();
			}
		});
	}

	/**
	 * Closes the dialog and cancels both tracked tasks with interruption, dropping the references.
	 */
	@Override
	public void removeMaskLayer() {
		DialogUtil.cancelDialog();
		if(moveTask!=null){
			moveTask.cancel(true);
			moveTask = null;
		}
		if(loadNoteTask!=null){
			loadNoteTask.cancel(true);
			loadNoteTask=null;
		}
	}

	private AlertDialog workProgress = null;
	private NoteLoadOneTask loadNoteTask = null;
	private NoteCheckMVTask moveTask = null;
	@Override
	public void onPostExecuteTask(Bundle bundle) {
		// End of a load: make attachment spans clickable, then gather image paths in the same rule
		// as the click handler, prefixing the local root only when the file id is positive.
		if(bundle.getBoolean("isLoaded")){
			DialogUtil.cancelDialog();
			setSpanClickable();
			if(noteBean.getContentList()!=null && noteBean.getContentList().size()>0){
				imagePath = new ArrayList<String>();
				for(NoteContentType typeBean : noteBean.getContentList()){
					if(typeBean.getContentType() == 2){
						if(typeBean.getFileId()>0)
							imagePath.add(SysApp.LOCAL_ROOT_FLODER + typeBean.getContent());
						else
							imagePath.add(typeBean.getContent());
					}
				}
			}
		}else{
			// Completion of a move or delete task.
			if(bundle.getBoolean("isSuccess")){
				removeMaskLayer();
				if(type==6){
					noteBean.setToGroupUUID(null);
					// A failed or unconnected move restores the label to the note's unchanged
					// group name.
					if(bundle.getBoolean("isMovedFailed")){
						noteGroup.setText(noteBean.getGroupName());
						ToastUtil.TextToast(this, R.string.note_server_move_failed	, 3000);
					}else if(bundle.getBoolean("isNotConnected")){
						noteGroup.setText(noteBean.getGroupName());
						ToastUtil.TextToast(this, R.string.cloudconnecterr	, 3000);
					}else{
						// The note now belongs to the target group, which a later delete or edit
						// marks for syncing.
						if(moveToGroupBean!=null){
							noteBean.setGroupName(moveToGroupBean.getGroupName());
							noteBean.setGroupUUID(moveToGroupBean.getUuid());
						}
					}
					
					moveToGroupBean = null;
				}else if(type==7){
					resultCode = Activity.RESULT_OK;
					setResult(resultCode);
					finish();
				}
			}else{
				// Otherwise the bundle carries one streamed content piece; this local named type
				// hides the field. Text (type 1) is appended; other pieces are inserted as image
				// spans.
				NoteContentType type = (NoteContentType) bundle.getSerializable("CONTENT_TAYPE");
				if(type!=null){
					if(type.getContentType()==1){
						noteContent.append(type.getContent());
					}else{
						Bitmap bitmap = bundle.getParcelable("FILE_IMAGE");
						if(bitmap!=null){
							AddFileImageToContent(bitmap, type);
						}else{
							// A type-2 image with no bitmap still uses up an index, keeping later
							// spans aligned with imagePath.
							if(type.getContentType()==2){
								imageIndex++;
							}
							if(type.getFileId()>0){
								ToastUtil.TextToast(this, R.string.note_display_file_failed, 3000);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Inserts a bitmap span for one attachment at the cursor, or at the end when there is none,
	 * padding it with newlines so it sits on its own line.
	 */
	public void AddFileImageToContent(Bitmap bmp, NoteContentType typeBean) {
		final MyImageSpan imageSpan = new MyImageSpan(this, bmp, typeBean.getContent(),typeBean.getContentType());
		imageSpan.setFile_id(typeBean.getFileId());
		imageSpan.setFileSize(typeBean.getTotalSize());
		// Image spans get indexes from 0, reset in displayNoteContent, in load order; an image whose
		// bitmap fails to load still takes up its index.
		// They must line up with imagePath, which is built in content-list order, because the
		// index becomes the "pos" into that list.
		if(imageSpan.getFileType() == 2){
			imageSpan.setListIndex(imageIndex);
			imageIndex++;
		}
		// The placeholder text is what the span replaces; its length fixes the span's range.
		SpannableString span = new SpannableString("[_TC_");
		span.setSpan(imageSpan, 0, "[_TC_".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		int nowLocation = noteContent.getSelectionStart();
		String contentText = noteContent.getText().toString();
		int contentLength = contentText.length();
		
		
		Log.e(TAG,"onProgressUpdate---------nowLocation = " + nowLocation +"  contentLength ---- "+contentLength);
		
		if( nowLocation < 0 )  // 光标不存在，将内容追加到尾部
		{
			nowLocation = contentLength;
		}
		
		String addEnter = "";
		int insertIndex = nowLocation;
		
		// Content type 4 is inserted inline with no newline padding.
		if(typeBean.getContentType() == 4)
			isdoodle = true;
		else
			isdoodle = false;
		
		// A newline is added before the span unless the previous char is one, and after it unless
		// the next char is one or the cursor is at the end. For "ab" with cursor 1: "\n\n" is
		// inserted at 1 and the span at 2, giving "a\n[_TC_\nb"; with cursor 2 the result is
		// "ab\n[_TC_".
		if(!isdoodle){
			if(contentLength>0){
				if(nowLocation>0){
					if(!contentText.substring(nowLocation-1, nowLocation).equals(ENTER)){
						addEnter+=ENTER;
						insertIndex++;
					}
					if(nowLocation<contentLength 
							&& !contentText.substring(nowLocation, nowLocation+1).equals(ENTER))
						addEnter+=ENTER;
						
				}else
					addEnter+=ENTER;
			}else{
				// Empty text gets one newline at 0 and the span before it: "[_TC_\n".
				addEnter+=ENTER;
			}
		}
		
		if(!addEnter.equals("")){
			noteContent.getText().insert(nowLocation, addEnter);
		}
		// insertIndex already accounts for the leading newline, so the span lands between the two
		// padding newlines.
		noteContent.getText().insert(insertIndex, span);
		// When the view is shorter than its measured height, it is grown by the bitmap height so
		// the new image fits.
		if(noteContent.getHeight()<noteContent.getMeasuredHeight()){
			noteContent.setHeight(bmp.getHeight()+noteContent.getMeasuredHeight());
		}
	}
	
	/**
	 * Adds a ClickableSpan over every image span of file type 0, 2, 3 or 5, and turns on link
	 * movement so taps reach them.
	 */
	public void setSpanClickable(){
		Spanned s = noteContent.getText();
		noteContent.setMovementMethod(LinkMovementMethod.getInstance());
		noteContent.setCursorVisible(true);
		MyImageSpan[] imageSpans = s.getSpans(0, s.length(), MyImageSpan.class);
		for (final MyImageSpan span : imageSpans) {
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			if (span.getFileType() == 3
					|| span.getFileType() == 5
					|| span.getFileType() == 2
					|| span.getFileType() == 0) {
				Log.i(TAG,"setSpanClickable ,  start = " + start + " , end = " + end);
				ClickableSpan click_span = new ClickableSpan() {

					@Override
					public void onClick(View widget) {
						// Images open the switcher at their list index within imagePath; other
						// files open through an intent chosen by FileUtil.
						if(span.getFileType() == 2){
							Intent intent = new Intent(NoteReadActivity.this, ImageSwitcherActivity.class);
							intent.putExtra("pos", span.getListIndex());
							intent.putStringArrayListExtra("pathes", imagePath);
							startActivity(intent);
						}else{
							try {
								// The local root prefix is used only for attachments with a
								// positive file id; others keep their stored path.
								String filePath = SysApp.LOCAL_ROOT_FLODER+span.getFilePath();
								if(span.getFile_id()<=0)
									filePath = span.getFilePath();
								startActivity(FileUtil.getSuitIntent(new File(filePath)));
							} catch (ActivityNotFoundException e) {
								ToastUtil.TextToast(getBaseContext(),getString(R.string.doNotOpenWay), 2000);
							}
						}
						Log.i(TAG,"click_span , onClick , "+noteContent.getSelectionStart());
					}
				};
				((Spannable) s).setSpan(click_span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	private CheckBox noteBookDelCheck = null;

	/**
	 * After an OK edit, the note is re-read by UUID, keeping the old object if none is found, and
	 * redisplayed; the OK code is also kept for back.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK){
			this.resultCode = resultCode;
			CloudNoteContentsBean bean = dbHelper.queryOneNoteByCloudId(noteBean.getUuid());
			if(bean!=null){
				noteBean = bean;
			}
			displayNoteContent();
		}
	}
}
