/*
 * Edits or creates a note whose body mixes plain text with inline attachments (pictures, doodles,
 * files, video and audio). Each attachment is stored in the editable text as the five-character
 * placeholder "[_TC_" covered by one MyImageSpan. initView takes the note bean from the intent, or
 * builds a new one for the group in the intent. The first window focus loads an existing note
 * through NoteLoadOneTask, whose pieces come back through onPostExecuteTask. Picked media go
 * through onActivityResult, startTask, AsyncLoadImageTask and AddFileImageToContent. Saving runs
 * SaveNoteTask, which uses getContentList to split the text back into ordered pieces and writes
 * them with NoteNativeDBHelper, while the textChanged and isSaveFinished flags steer the back and
 * save paths.
 */
package com.evvevex.cloudstorage.activities;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.evvevex.cloudstorage.utils.BitmapUtil;
import com.evvevex.cloudstorage.utils.CapacityUtil;
import com.evvevex.cloudstorage.utils.DensityUtil;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.InputUtils;
import com.evvevex.cloudstorage.utils.MediaFileUtil;
import com.evvevex.cloudstorage.utils.NoteJsonUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.view.MyEditText;
import com.evvevex.cloudstorage.view.audio.MyRecordView;
import com.evvevex.cloudstorage.view.doodle.DoodlePopupWindowUtil;
import com.github.gcacace.handwrite.views.HandWriteView;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NoteEditAndReadActivity extends IShowActivity implements View.OnClickListener, View.OnTouchListener {
	private static final String TAG = "EditAndReadNoteBookActivity";

	/**
	 * Regex form of the placeholder, with brackets and underscores escaped, used by String.split
	 * in getContentList to cut the text at every attachment.
	 */
	public static final String NOTE_CONTEXT_IMG_SPLIT = "\\[\\_TC\\_";
	/**
	 * Literal placeholder put into the text for each attachment; its length (5) is the width used
	 * to detect, delete and span attachments.
	 */
	public static final String NOTE_CONTEXT_IMG_TEXT = "[_TC_";

	private CommonLog log = LogFactory.createLog(TAG);

	private Button noteSaveBtn = null;
	private EditText noteTitle = null;
	private TextView addOrEditTitle = null;
	private MyEditText noteContent = null;
	private HandWriteView handWrite = null;
	private LinearLayout manageBtnLinear = null;
	private LinearLayout handWriteLinear = null;
	private LinearLayout handWriteManage = null;
	private NoteNativeDBHelper dbHelper = null;

	/**
	 * Request codes for the picker, camera and doodle screens; onActivityResult and startTask
	 * branch on them, and the video and file codes are handed to the "more" popup.
	 */
	public final int REQUEST_CHECK_IMG = 101;
	private final int REQUEST_CHECK_VIDEO = 102;
	public final int REQUEST_CHECK_ANNEX = 103;
	private final int REQUEST_ADD_CAMERA = 104;
	private final int REQUEST_ADD_DOODLE = 105;

	private AsyncLoadImageTask loadTask = null;
	private NoteCheckMVTask addEditTask;
	/**
	 * Content type applied to the next batch of loaded files: 2 picture, 3 video, 0 means detect
	 * per file; onPostExecute of the load task resets it to 0.
	 */
	private int fileType = 0;

	private Uri photoUri = null;
	private MyRecordView recordView = null;
	private CloudNoteGroupBean groupBean = null;
	/**
	 * Ensures the existing note is loaded only on the first window focus gain, not on later ones.
	 */
	private boolean isLoaded = false;
	/**
	 * Set once a save starts, so later focus changes neither re-layout the pad nor reload the
	 * note.
	 */
	private boolean isBack = false;
	private boolean isdoodle = false;

	private SysApp app;
	private CloudNoteContentsBean currentEditbean;

	private final String ENTER = "\n";
	private boolean isTouchContent = false;
	/**
	 * Stays false while a save is running; this blocks a second save and stops the back key from
	 * being intercepted.
	 */
	private boolean isSaveFinished = true;
	/**
	 * Set by the shared text watcher on any title or content edit, including text inserted while
	 * loading; cleared when loading reports it has finished.
	 */
	private boolean textChanged = false;
	/**
	 * Newlines added with the handwriting return button minus those removed by its delete button;
	 * when it drops to zero or below, the text toolbar and keyboard come back. ShowContentInput
	 * resets it.
	 */
	private int handWriteEnterCount = 0;

	private DoodlePopupWindowUtil doodleUitl;

	public static final String PREF_HAND_WRITE_SIZE = "hand_write_size_index";

	private SharedPreferences mPrefs;
	/**
	 * Stroke width bounds per size index, read from resources; both arrays are indexed by the same
	 * saved preference value.
	 */
	private int[] handMinWidth = null;
	private int[] handMaxWidth = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_book_add_activity);
		// Keeps the keyboard hidden on entry and lets the window resize when it opens, so the
		// bottom toolbars stay visible.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		app = (SysApp) getApplicationContext();
		dbHelper = new NoteNativeDBHelper(this);

		doodleUitl = new DoodlePopupWindowUtil(this);
		initView();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {

		// Touches on the scroll container go to onTouch, which moves focus into the content field.
		findViewById(R.id.note_content_scorll).setOnTouchListener(this);
		recordView = new MyRecordView(this, findViewById(R.id.record_relatvie));

		handWrite = (HandWriteView) findViewById(R.id.note_add_signature_pad);
		getHandWriteSize();
		handWrite.setActivity(this);
		handWrite.setOnSignedListener(new HandWriteView.OnSignedListener() {
			@Override
			public void onSigned() {

			}

			@Override
			public void onClear() {
			}
		});
		addOrEditTitle = (TextView) findViewById(R.id.add_or_edit_note_title);

		manageBtnLinear = (LinearLayout) findViewById(R.id.note_manage_btn_linear);
		handWriteLinear = (LinearLayout) findViewById(R.id.note_add_hand_write_linear);
		handWriteManage = (LinearLayout) findViewById(R.id.note_add_hand_write_manage);

		noteSaveBtn = (Button) findViewById(R.id.note_save_btn);
		noteSaveBtn.setOnClickListener(this);

		noteTitle = (EditText) findViewById(R.id.note_add_title);
		noteTitle.setOnTouchListener(this);

		noteContent = (MyEditText) findViewById(R.id.note_add_content_edit);
		noteContent.setOnTouchListener(this);

		findViewById(R.id.note_edit_handwriting).setOnClickListener(this);
		findViewById(R.id.note_edit_image).setOnClickListener(this);
		findViewById(R.id.note_edit_camera).setOnClickListener(this);
		findViewById(R.id.note_edit_doodle).setOnClickListener(this);
		findViewById(R.id.note_edit_record).setOnClickListener(this);
		findViewById(R.id.note_edit_more).setOnClickListener(this);
		findViewById(R.id.main_back).setOnClickListener(this);

		findViewById(R.id.handwrite_image).setOnClickListener(this);
		findViewById(R.id.handwrite_blank).setOnClickListener(this);
		findViewById(R.id.handwrite_paint).setOnClickListener(this);
		findViewById(R.id.handwrite_delete).setOnClickListener(this);
		findViewById(R.id.handwrite_return).setOnClickListener(this);

		// A bean in EDIT_NOTE_BEAN means edit mode. Otherwise the GROUP_BEAN extra must be
		// present, since its uuid is read directly to bind the new note to its group.
		if (currentEditbean == null) {
			currentEditbean = (CloudNoteContentsBean) getIntent().getSerializableExtra("EDIT_NOTE_BEAN");
			if (currentEditbean == null) {
				groupBean = (CloudNoteGroupBean) getIntent().getSerializableExtra("GROUP_BEAN");

				currentEditbean = new CloudNoteContentsBean();
				currentEditbean.setGroupUUID(groupBean.getUuid());
				currentEditbean.setUpdateByName(dbHelper.getInfo());
			} else {
				addOrEditTitle.setText(R.string.note_book_edit_book_title);
				noteTitle.setText(currentEditbean.getTitle());
			}
		}
		// Reacts only to the first selection change after a touch on the content, because
		// isTouchContent is consumed here. When a file-type-4 span touches the cursor, the
		// handwriting panel is shown and the keyboard hidden; otherwise the normal toolbar and
		// keyboard are shown.
		noteContent.setOnSelectionListener(new MyEditText.OnSelectionChangedListener() {
			@Override
			public void onChanged(int selStart, int selEnd) {

				if (isTouchContent) {
					isTouchContent = false;
					int index = hasDoodle();
					System.out.println("idnex--------------" + index);
					if (index <= 0) {
						manageBtnLinear.setVisibility(View.VISIBLE);
						handWriteLinear.setVisibility(View.GONE);
						handWriteManage.setVisibility(View.GONE);

						ShowContentInput();
					} else {
						manageBtnLinear.setVisibility(View.GONE);
						handWriteLinear.setVisibility(View.VISIBLE);
						handWriteManage.setVisibility(View.VISIBLE);
						HideContentInput();
					}
				}
			}
		});
		noteContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				System.out.println("hasFocus-------" + hasFocus);
			}
		});
		noteTitle.setOnClickListener(this);
		noteTitle.addTextChangedListener(textWatcherListener);
		noteContent.addTextChangedListener(textWatcherListener);
	}

	/**
	 * Restores the saved pen size index (default 2) and applies it. It relies on doodleUitl having
	 * been created in onCreate before initView runs.
	 */
	private void getHandWriteSize() {
		mPrefs = getPreferences(MODE_PRIVATE);
		handMinWidth = getResources().getIntArray(R.array.hand_write_min_width);
		handMaxWidth = getResources().getIntArray(R.array.hand_write_max_width);
		int index = mPrefs.getInt(PREF_HAND_WRITE_SIZE, 2);
		setPaintHandSizeIndex(index);
	}

	/**
	 * 显示键盘
	 */
	private void ShowContentInput() {
		handWriteEnterCount = 0;
		InputUtils.ShowKeyboard(noteContent);
	}

	/**
	 * 隐藏键盘
	 */
	private void HideContentInput() {
		InputUtils.HideKeyboard(noteContent);
	}

	/**
	 * Pushes the size index to the popup and the pad, then stores it. The index must be valid for
	 * both width arrays.
	 */
	public void setPaintHandSizeIndex(int index) {
		doodleUitl.setHandSizeIndex(index);
		handWrite.setWidth(handMinWidth[index], handMaxWidth[index]);
		mPrefs.edit().putInt(PREF_HAND_WRITE_SIZE, index).commit();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Until a save starts, each focus change sets the handwriting pad to the full screen width
		// and a height of 0.875 of it; for example, a width of 720 px gives 630 px.
		if (!isBack) {

			String msg2 = " width:" + noteContent.getWidth() + " height:" + noteContent.getHeight() + "  measuredWidth:" + noteContent.getMeasuredWidth() + "measuredHeight:" + noteContent.getMeasuredHeight();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(SysApp.SCREEN_WIDTH, (int) (0.875 * SysApp.SCREEN_WIDTH));
			handWrite.setLayoutParams(params);
			log.i("noteContent--------- " + msg2);
			super.onWindowFocusChanged(hasFocus);
			Log.d(TAG, "onWindowFocusChanged-------------------------------------");
			// Only notes with a database id above zero are loaded. A blocking dialog covers the
			// screen while NoteLoadOneTask fills noteContent, using plain execute below API 14 and
			// the shared executor otherwise.
			if (!isLoaded) {
				isLoaded = true;
				if (currentEditbean.getId() > 0) {
					noteTitle.setText(currentEditbean.getTitle());
					addMaskLayer();
					loadNoteTaks = new NoteLoadOneTask(this, noteContent);

					if (Build.VERSION.SDK_INT < 14) {
						loadNoteTaks.execute(currentEditbean);
					} else {
						loadNoteTaks.executeOnExecutor(SysApp.getExecutorNum(), currentEditbean);
					}
				}
			}
		}
	}

	@Override
	public void addMaskLayer() {
		// Shows a dialog that cannot be cancelled, after a 10 ms delay, to block input during
		// loading or saving.
		DialogUtil.noCancelDialogDelayShow(this, null, 10L);
	}

	@Override
	public void removeMaskLayer() {
		// Closes the blocking dialog and cancels both the load task and the save-related task,
		// dropping their references.
		super.removeMaskLayer();
		DialogUtil.cancelDialog();

		if (loadNoteTaks != null) {
			loadNoteTaks.cancel(true);
			loadNoteTaks = null;
		}

		if (addEditTask != null) {
			addEditTask.cancel(true);
			addEditTask = null;
		}
	}

	@Override
	public void onPostExecuteTask(Bundle entityBundle) {
		// Background tasks report here through three cases. "isLoaded" means loading ended:
		// textChanged is cleared because the inserted content fired the watcher. "isSuccess"
		// closes with RESULT_OK. Otherwise the bundle carries one content piece to insert.
		if (entityBundle.getBoolean("isLoaded")) {
			isSaveFinished = true;
			textChanged = false;
			DialogUtil.cancelDialog();
			return;
		} else if (entityBundle.getBoolean("isSuccess")) {
			DialogUtil.cancelDialog();
			setResult(RESULT_OK);
			finish();
		} else {
			NoteContentType type = (NoteContentType) entityBundle.getSerializable("CONTENT_TAYPE");
			if (type != null) {
				// Text pieces (type 1) are appended at the end. Other types are inserted at the
				// cursor as attachments. When there is no bitmap, the toast depends on whether the
				// piece has a stored file id.
				if (type.getContentType() == 1) {
					getCharAppearCount(type.getContent(), ENTER);
					noteContent.getText().append(type.getContent());
				} else {
					Bitmap bitmap = (Bitmap) entityBundle.getParcelable("FILE_IMAGE");
					if (bitmap != null) {
						AddFileImageToContent(bitmap, type);
					} else {
						if (type.getFileId() > 0)
							ToastUtil.TextToast(this, R.string.note_display_file_failed, 3000);
						else
							ToastUtil.TextToast(this, R.string.note_add_file_failed, 3000);

					}
				}
			}
		}
	}

	/**
	 * Counts non-overlapping matches by cutting the string just after each hit; for example,
	 * "a\nb\n" with "\n" gives 2. A null content gives 0.
	 */
	private int getCharAppearCount(String content, String check) {
		String temp = content;
		int checkLen = check.length();
		int count = 0, index;
		while (temp != null && temp.length() >= checkLen) {
			index = temp.indexOf(check);
			if (index < 0) {
				break;
			}
			count++;
			temp = temp.substring(index + checkLen);
		}
		return count;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.main_back:
				// Back and save both close at once when nothing changed. On a change, back asks
				// before discarding and save starts saveBrushList.
				if (textChanged) {
					onBackSaveDialog();
				} else {
					finish();
				}
				break;

			case R.id.note_save_btn:
				if (textChanged) {
					saveBrushList();
				} else {
					finish();
				}
				break;
			case R.id.note_edit_handwriting:
				// Switches to handwriting mode: hides the keyboard and the toolbar, shows the pad,
				// then setDoodleSelection puts the cursor on a line of its own.
				HideContentInput();
				manageBtnLinear.setVisibility(View.GONE);
				noteContent.requestFocus();
				handWrite.requestFocus();
				handWriteLinear.setVisibility(View.VISIBLE);
				handWriteManage.setVisibility(View.VISIBLE);
				log.e("noteContent.getSelectionStart()  -----------" + noteContent.getSelectionStart());

				setDoodleSelection();
				break;
			case R.id.note_edit_image:
				HideContentInput();
				Intent intent = new Intent(this, NoteCheckImageActivity.class);
				intent.putExtra("CHECK_TYPE", NoteCheckImageActivity.CHECK_IMAGE);
				startActivityForResult(intent, REQUEST_CHECK_IMG);
				break;
			case R.id.note_edit_camera:
				// Inserts a MediaStore row first, so the camera has a uri to write to. The uri is
				// kept in photoUri because some cameras return no data intent. Any failure shows a
				// toast.
				try {
					HideContentInput();
					Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					String path = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
					File path1 = new File(path);
					if (!path1.exists()) {
						path1.mkdirs();
					}
					SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, timeStampFormat.format(new Date()));
					photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
					startActivityForResult(openCameraIntent, REQUEST_ADD_CAMERA);
				} catch (Exception e) {
					Toast.makeText(this, R.string.note_open_camera_failed, 1000).show();
				}
				break;
			case R.id.note_edit_record:
				// Recording needs at least 10 MiB free (10 * 1024 * 1024 = 10485760 bytes).
				if (CapacityUtil.isStorageEnough(10 * 1024 * 1024L)) {
					manageBtnLinear.setVisibility(View.GONE);
					HideContentInput();
					recordView.displayAudio();
				} else {
					ToastUtil.TextToast(this, R.string.local_space_is_insuffcient, 3000);
				}
				break;
			case R.id.note_edit_doodle:
				HideContentInput();
				Intent intentDoodle = new Intent(this, NoteDoodleActivity.class);
				startActivityForResult(intentDoodle, REQUEST_ADD_DOODLE);
				break;
			case R.id.note_edit_more:
				HideContentInput();
				doodleUitl.getMorePopupWindow(v, REQUEST_CHECK_VIDEO, REQUEST_CHECK_ANNEX);
				break;
			case R.id.handwrite_image:
				manageBtnLinear.setVisibility(View.VISIBLE);
				handWriteLinear.setVisibility(View.GONE);
				handWriteManage.setVisibility(View.GONE);
				// Moves the cursor just past the next newline at or after it. If there is none,
				// indexOf gives -1, so the cursor goes to position 0.
				noteContent.setSelection(noteContent.getText().toString().indexOf(ENTER, noteContent.getSelectionStart()) + 1);
				ShowContentInput();
				break;

			case R.id.handwrite_blank:
				handWrite.saveHandlerWrite();
				break;
			case R.id.handwrite_return:
				// Adds a line break at the cursor and counts it, so the delete button knows when
				// to leave handwriting mode.
				noteContent.getText().insert(noteContent.getSelectionStart(), ENTER);
				handWriteEnterCount++;
				break;
			case R.id.handwrite_paint:
				doodleUitl.getPaintSizePopupWindow(v);
				break;
			case R.id.handwrite_delete:
				// Backspace for handwriting mode. With no type-4 span just before the cursor
				// (result 0, or 2 with the cursor past 0), one character is removed and the
				// newline count drops. With such a span before the cursor (result 1 or 3), its
				// five placeholder characters are removed, which removes the span.
				int index = hasDoodle();
				int currentIndex = noteContent.getSelectionStart();
				if (index == 0 || (noteContent.getSelectionStart() > 0 && index == 2)) {
					handWriteEnterCount--;
					if (handWriteEnterCount <= 0) {
						manageBtnLinear.setVisibility(View.VISIBLE);
						handWriteLinear.setVisibility(View.GONE);
						handWriteManage.setVisibility(View.GONE);

						ShowContentInput();
					}
					if (currentIndex > 0) {
						noteContent.getText().replace(currentIndex - 1, currentIndex, "");
					}
				} else if (index == 1 || index == 3) {
					noteContent.getText().replace(currentIndex - NOTE_CONTEXT_IMG_TEXT.length(), currentIndex, "");
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Makes the cursor sit on an empty line. It adds a newline before the cursor if the previous
	 * character is not one, and adds one after if the next character is not a newline or the
	 * cursor is at the end. Example: "ab|cd" becomes "ab\n\ncd"; the cursor lands after the insert
	 * at 4 and is stepped back to 3, between the two newlines. When the next character is already
	 * a newline, only the leading one is added and the cursor stays after it.
	 */
	public void setDoodleSelection() {
		int spanLength = noteContent.length();
		String spanStr = noteContent.getText().toString();
		int nowCurrent = noteContent.getSelectionStart();
		boolean isNeedSelect = true;
		String enterStr = "";
		if (nowCurrent > 0 && !spanStr.substring(nowCurrent - 1, nowCurrent).equals(ENTER)) {
			enterStr += ENTER;
		}
		if (nowCurrent < spanLength) {
			if (!spanStr.substring(nowCurrent, nowCurrent + 1).equals(ENTER)) {
				enterStr += ENTER;
			} else {
				isNeedSelect = false;
			}
		} else {
			enterStr += ENTER;
		}
		noteContent.getText().insert(noteContent.getSelectionStart(), enterStr);
		if (isNeedSelect) {
			noteContent.setSelection(noteContent.getSelectionStart() - 1);
		}
	}

	/**
	 * 判断光标前后是否为涂鸦
	 * @return 0 没有涂鸦，1 光标前为涂鸦，2 光标后为涂鸦，3 前后都是涂鸦
	 */
	public int hasDoodle() {
		// Builds bit flags: it adds 1 when the five characters before the cursor are the
		// placeholder under exactly one type-4 span, and 2 for the five after. A negative
		// selection counts as the end of the text. Example: "x[_TC_" with a doodle and the cursor
		// at 6 gives 1.
		int index = 0;
		Spanned s = noteContent.getText();
		String spanStr = s.toString();
		int spanLength = spanStr.length();
		if (spanLength > 0) {
			int spanImgLength = NOTE_CONTEXT_IMG_TEXT.length();
			int selection = noteContent.getSelectionStart();
			if (selection < 0) {
				selection = spanLength;
			}

			if (selection >= spanImgLength && spanStr.substring(selection - spanImgLength, selection).equals(NOTE_CONTEXT_IMG_TEXT)) {
				MyImageSpan[] imageSpans = s.getSpans(selection - spanImgLength, selection, MyImageSpan.class);
				if (imageSpans != null && imageSpans.length == 1 && imageSpans[0].getFileType() == 4) {
					index += 1;
				}
			}
			if (selection + spanImgLength <= spanLength && spanStr.substring(selection, selection + spanImgLength).equals(NOTE_CONTEXT_IMG_TEXT)) {
				MyImageSpan[] imageSpans = s.getSpans(selection, selection + spanImgLength, MyImageSpan.class);
				if (imageSpans != null && imageSpans.length == 1 && imageSpans[0].getFileType() == 4) {
					index += 2;
				}
			}
		}

		return index;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns true only on the first touch of non-empty, unfocused content. It then moves
		// focus there with the cursor at 0 and consumes the event; every other case lets the touch
		// continue.
		switch (v.getId()) {
			case R.id.note_add_title:
				manageBtnLinear.setVisibility(View.VISIBLE);
				handWriteLinear.setVisibility(View.GONE);
				handWriteManage.setVisibility(View.GONE);
				InputUtils.ShowKeyboard(noteTitle);
				break;
			case R.id.note_content_scorll:
				if (!noteContent.isFocused()) {
					isTouchContent = true;
					InputUtils.HideKeyboard(noteTitle);
					noteContent.requestFocus();
					noteContent.setSelected(true);
				}
				InputUtils.ShowKeyboard(noteContent);
				break;
			case R.id.note_add_content_edit:
				isTouchContent = true;
				System.out.println("isTouchContent--------------" + isTouchContent + "   " + noteContent.getSelectionStart());
				if (noteContent.getText().length() > 0) {
					if (!noteContent.isFocused()) {
						InputUtils.HideKeyboard(noteTitle);
						noteContent.requestFocus();
						noteContent.setSelected(true);
						noteContent.setSelection(0);
						return true;
					}
				}
				break;
			default:
				break;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		log.e("resultCode ------------" + resultCode + " requestCode------" + requestCode);
		// Only RESULT_OK is handled. The camera uses the returned uri or else photoUri, resolved
		// to a file path. The doodle screen must return both a uri and the DOODLE_IMAGE_FILE path.
		// Pickers return CHECK_MEDIA, and a failure there leaves the list null.
		if (resultCode == RESULT_OK) {
			ArrayList<String> mediaList = null;
			if (requestCode == REQUEST_ADD_CAMERA) {
				Uri uri = null;
				if (data != null) {
					uri = data.getData();
				}
				if ((uri == null) && (photoUri != null)) {
					uri = photoUri;
				}
				if (uri != null) {
					fileType = 2;
					String path = getPhotoPath(uri);
					if (path != null) {
						mediaList = new ArrayList<String>();
						mediaList.add(path);
					}
				}
			} else if (requestCode == REQUEST_ADD_DOODLE) {
				System.out.println("a-----------" + data.getData());
				Uri uri = data.getData();
				String path = data.getStringExtra("DOODLE_IMAGE_FILE");
				log.e("file ------------" + path);
				if (uri != null && path != null) {
					fileType = 2;
					mediaList = new ArrayList<String>();
					mediaList.add(path);
				}
			} else {
				try {
					mediaList = data.getStringArrayListExtra("CHECK_MEDIA");
				} catch (Exception e) {
					e.printStackTrace();
					mediaList = null;
				}
			}
			startTask(requestCode, mediaList);
		}
	}

	public void setFileType(int type) {
		fileType = type;
	}

	/**
	 * With a null list, only the toolbar is shown again. Otherwise a dialog is shown and fileType
	 * is set from the picker code. Camera and doodle codes match none of these, so they keep the 2
	 * set in onActivityResult. Any earlier load task is cancelled before the new one starts.
	 */
	public void startTask(int requestCode, List<String> mediaList) {
		manageBtnLinear.setVisibility(View.VISIBLE);
		if (mediaList != null) {
			DialogUtil.dialogDelayShow(this, null, 0L, null);
			if (requestCode == REQUEST_CHECK_IMG) {
				fileType = 2;
			} else if (requestCode == REQUEST_CHECK_VIDEO) {
				fileType = 3;
			} else if (requestCode == REQUEST_CHECK_ANNEX) {
				fileType = 0;
			}
			log.e("mediaList.length ---------- " + mediaList.size());

			if (loadTask != null) {
				loadTask.cancel(true);
				loadTask = null;
			}
			loadTask = new AsyncLoadImageTask(mediaList);
			loadTask.execute();

		}
	}

	/**
	 * Looks up the file path in the MediaStore DATA column of the first row. It returns null when
	 * there is no cursor or the path is empty.
	 */
	private String getPhotoPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			String imagePath = cursor.getString(column_index);
			if (Build.VERSION.SDK_INT < 14) {
				//close cursor for device android version < 4.0
				cursor.close();
			}
			if (imagePath != null && !imagePath.equals("")) {
				System.out.println("imagePath = " + imagePath);
				return imagePath;
			}
		}
		return null;
	}

	/**
	 * Puts a ClickableSpan over the range of every MyImageSpan in the text on each call; a click
	 * shows a toast with that attachment's path.
	 */
	public void setSpanClickable() {
		Spanned s = noteContent.getText();
		noteContent.setCursorVisible(true);
		MyImageSpan[] imageSpans = s.getSpans(0, s.length(), MyImageSpan.class);

		for (int i = 0; i < imageSpans.length; i++) {
			final String image_src = imageSpans[i].getFilePath();
			int start = s.getSpanStart(imageSpans[i]);
			int end = s.getSpanEnd(imageSpans[i]);

			log.i("setSpanClickable , image_src = " + image_src + " , start = " + start + " , end = " + end);

			ClickableSpan click_span = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					log.i("click_span , onClick , " + noteContent.getSelectionStart());
					Toast.makeText(NoteEditAndReadActivity.this, "Image Clicked " + image_src, Toast.LENGTH_SHORT).show();
				}
			};

			((Spannable) s).setSpan(click_span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * Reads the chosen files off the UI thread. For each file that exists it builds a
	 * NoteContentType and publishes it with an optional bitmap; files that do not exist are
	 * skipped without notice.
	 */
	class AsyncLoadImageTask extends AsyncTask<Integer, Object, Integer> {

		private List<String> fileLists = null;

		public AsyncLoadImageTask(List<String> fileLists) {
			this.fileLists = fileLists;
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			if (fileLists != null) {
				for (String path : fileLists) {

					Bitmap bitmap = null;
					if (isCancelled()) {
						return 0;
					}
					File file = new File(path);
					if (file.exists()) {
						NoteContentType typeBean = new NoteContentType();
						typeBean.setContent(path);
						// Reads the shared fileType for each file. Type 0 falls back to detection
						// by path (5 audio, 3 video, 2 picture). Only pictures get a decoded
						// bitmap; other types get a card drawn later on the UI thread.
						int type = fileType;
						if (type == 2) {
							bitmap = getImageFromPhoto(path);
						} else if (type == 0) {
							type = getFileType(path);
							if (type == 2) {
								bitmap = getImageFromPhoto(path);
							}
						}
						try {
							typeBean.setTotalSize(file.length());
						} catch (Exception e) {
							e.printStackTrace();
						}

						typeBean.setContentType(type);
						publishProgress(bitmap, typeBean);
					}
				}
			}
			return 1;
		}

		/**
		 * First decodes bounds only, so opt holds the source size. BitmapUtil then loads the image
		 * for a target of screen width minus 22 dp. A result wider than the content width minus 10
		 * px is scaled down evenly; for example, 1000 px wide with a 710 px field gives a scale of
		 * 0.7 and 700 px.
		 */
		private Bitmap getImageFromPhoto(String path) {
			Bitmap bitmap = null;
			android.graphics.BitmapFactory.Options opt = new android.graphics.BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			opt.inJustDecodeBounds = true;
			bitmap = BitmapFactory.decodeFile(path, opt);
			Log.e("Test", "Bitmap Height == " + opt.outHeight + "    Bitmap Width == " + opt.outWidth);
			if (opt != null) {
				try {
					int width = SysApp.SCREEN_WIDTH - DensityUtil.dip2px(app, 22.0F);

					bitmap = BitmapUtil.getBitmapByPath(path, opt, width, width);
					if (bitmap != null && bitmap.getWidth() > noteContent.getWidth() - 10) {
						Matrix matrix = new Matrix();
						float scale = (noteContent.getWidth() - 10) * 1.F / bitmap.getWidth();
						matrix.postScale(scale, scale);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					}
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					bitmap = null;
				}
			}
			return bitmap;
		}

		@Override
		protected void onProgressUpdate(Object... values) {

			if (values != null) {
				NoteContentType bean = (NoteContentType) values[1];
				if (bean.getContentType() == 2) {
					bean.setTotalSize(0L);
					Bitmap bmp = (Bitmap) values[0];
					AddFileImageToContent(bmp, bean);
				} else {

					Bitmap bmp = getFileBitmap(bean.getContent(), bean.getContentType());
					AddFileImageToContent(bmp, bean);
				}
			} else {
				ToastUtil.TextToast(NoteEditAndReadActivity.this, R.string.note_add_file_failed, 3000);
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			DialogUtil.cancelDialog();
			fileType = 0;
			if (loadTask != null) {
				loadTask = null;
			}
		}
	}

	/**
	 * Hidden layout reused as a template for drawing file cards; looked up once and cached.
	 */
	private LinearLayout fileBitmap = null;

	/**
	 * Fills the template with the file name, its size in a readable unit and an icon by type (3
	 * video, 5 album, anything else document). It then copies its drawing cache, scaled down to
	 * fit the content width minus 10 px. getName holds no separator, so lastIndexOf returns -1 and
	 * the whole name is kept. For a missing file, the title and info keep the previous card's
	 * text.
	 */
	private Bitmap getFileBitmap(String filePath, int fileType) {
		if (fileBitmap == null) {
			fileBitmap = (LinearLayout) findViewById(R.id.note_get_bitmap_by_file);
		}
		fileBitmap.setDrawingCacheEnabled(true);
		ImageView img = (ImageView) fileBitmap.findViewById(R.id.icon);
		TextView title = (TextView) fileBitmap.findViewById(R.id.title);
		TextView info = (TextView) fileBitmap.findViewById(R.id.info);
		File file = new File(filePath);
		if (file.exists()) {
			String fileName = file.getName().substring(file.getName().lastIndexOf(File.separator) + 1);
			title.setText(fileName);
			info.setText(StringUtil.getSuitByteUnit(file.length()));
		}

		if (fileType == 3) {
			img.setImageResource(R.drawable.img_video);
		} else if (fileType == 5) {
			img.setImageResource(R.drawable.mini_default_album);
		} else {
			img.setImageResource(R.drawable.img_doc);
		}
		Bitmap bitmap = fileBitmap.getDrawingCache();
		if (bitmap != null) {
			Matrix matrix = new Matrix();
			if (bitmap.getWidth() > noteContent.getWidth() - 10) {
				float scale = (noteContent.getWidth() - 10) * 1.F / bitmap.getWidth();
				matrix.postScale(scale, scale);
			} else {
				matrix.postScale(1.f, 1.f);
			}
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		return bitmap;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Intercepts back key presses only when no save is running. It cancels any media loading,
		// and when text changed it shows the discard dialog and consumes the key. Otherwise the
		// key goes to default handling.
		boolean handled = true;
		int keyCode = event.getKeyCode();
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK && isSaveFinished) {

				if (loadTask != null) {
					loadTask.cancel(true);
					loadTask = null;
				}

				if (textChanged) {
					onBackSaveDialog();
					return handled;
				}
			}
		}
		handled = super.dispatchKeyEvent(event);
		return handled;
	}

	/**
	 * Inserts the placeholder with its span at the cursor, or at the end when there is no cursor.
	 */
	public void AddFileImageToContent(Bitmap bmp, NoteContentType bean) {
		int nowLocation = noteContent.getSelectionStart();
		String contentText = noteContent.getText().toString();
		int contentLength = contentText.length();
		log.e("onProgressUpdate---------nowLocation = " + nowLocation + "  contentLength ---- " + contentLength);
		if (nowLocation < 0) {
			nowLocation = contentLength;
		}
		int insertIndex = nowLocation;

		MyImageSpan imageSpan = new MyImageSpan(this, bmp, bean.getContent(), bean.getContentType());
		imageSpan.setFileSize(bean.getTotalSize());
		imageSpan.setFile_id(bean.getFileId());
		SpannableString spanString = new SpannableString(NOTE_CONTEXT_IMG_TEXT);
		spanString.setSpan(imageSpan, 0, NOTE_CONTEXT_IMG_TEXT.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		String addEnter = "";
		// Attachments other than type 4 get a line of their own. A newline is added before when
		// the previous character is not one, and insertIndex moves past it. A newline is added
		// after when the next character is not one. Example: "ab|cd" becomes "ab\n[_TC_\ncd". At
		// position 0, or in empty text, one newline is inserted and the placeholder goes before
		// it, so empty text becomes "[_TC_\n". Type-4 items are inserted with no newlines.
		if (bean.getContentType() == 4) {
			isdoodle = true;
		} else {
			isdoodle = false;
		}
		if (!isdoodle) {
			if (contentLength > 0) {
				if (nowLocation > 0) {
					if (!contentText.substring(nowLocation - 1, nowLocation).equals(ENTER)) {
						addEnter += ENTER;
						insertIndex++;
					}
					if (nowLocation < contentLength && !contentText.substring(nowLocation, nowLocation + 1).equals(ENTER)) {
						addEnter += ENTER;
					}
				} else {
					addEnter = ENTER;
				}
			} else {
				addEnter = ENTER;
			}
		}
		if (!addEnter.equals("")) {
			noteContent.getText().insert(nowLocation, addEnter);
		}
		log.v("addEnter--------" + addEnter + "  insertIndex ---- " + insertIndex);
		noteContent.getText().insert(insertIndex, spanString);
		setSpanClickable();
	}

	/**
	 * Checks audio, then video, then picture, and returns 5, 3 or 2; any other file gives 0.
	 */
	private int getFileType(String filePath) {
		int type = 0;
		if (MediaFileUtil.isAudioFileType(filePath)) {
			type = 5;
		} else if (MediaFileUtil.isVideoFileType(filePath)) {
			type = 3;
		} else if (MediaFileUtil.isImageFileType(filePath)) {
			type = 2;
		}
		return type;
	}

	public void saveBrushList() {
		// Runs only when no save is in progress. When the title and content are both empty, an
		// existing note is refused with a toast and the guard is reset, while a new note just
		// closes unsaved. Otherwise an empty title gets the default string and SaveNoteTask runs
		// behind the blocking dialog.
		if (isSaveFinished) {
			isSaveFinished = false;
			Spanned s = noteContent.getText();
			log.v("content ---------- " + s.toString());
			String title = noteTitle.getText().toString();
			boolean notTitle = (title == null || title.equals("")) ? true : false;
			boolean notContent = (s == null || s.toString().equals("")) ? true : false;
			if (notContent && notTitle) { // if title and content are both empty
				if (currentEditbean.getId() > 0) {
					isSaveFinished = true;
					noteTitle.requestFocus();
					Toast.makeText(this, R.string.note_book_no_title_msg, 500).show();
				} else {
					finish();
				}
			} else {
				addMaskLayer();
				if (notTitle) {
					title = getString(R.string.no_title_note);
				}
				currentEditbean.setTitle(title);
				SaveNoteTask task = new SaveNoteTask();
				if (Build.VERSION.SDK_INT < 14) {
					task.execute();
				} else {
					task.executeOnExecutor(SysApp.getExecutorNum());
				}
				isBack = true;

			}
		}
	}

	/**
	 * Turns the editable text into an ordered list of text and attachment pieces. It also stores
	 * the first attachment as the note's content file type and a flattened text summary. It relies
	 * on each placeholder being covered by exactly one span, so the k-th split boundary lines up
	 * with the k-th sorted span.
	 */
	private List<NoteContentType> getContentList() {

		Spanned s = noteContent.getText();
		List<NoteContentType> contentList = new ArrayList<NoteContentType>();
		MyImageSpan[] imageSpans = s.getSpans(0, s.length(), MyImageSpan.class);
		List<MyImageSpan> curImageSpans = new ArrayList<MyImageSpan>();
		NoteContentType[] imageList = new NoteContentType[imageSpans.length];

		String contentText = "";
		int i;
		if (imageSpans.length > 0) {

			for (i = 0; i < imageSpans.length; i++) {
				// 按在文本中的位置排序插入
				if (i != 0) {
					int getStart = s.getSpanStart(imageSpans[i]);
					int count = curImageSpans.size();
					for (int j = 0; j < count; j++) {
						MyImageSpan span = curImageSpans.get(j);
						int start2 = s.getSpanStart(span);
						if (start2 > getStart) {
							curImageSpans.add(j, imageSpans[i]);
							break;
						} else if (j + 1 == count) {
							curImageSpans.add(imageSpans[i]);
						}
					}
				} else {
					curImageSpans.add(imageSpans[i]);
				}
			}
			for (i = 0; i < imageSpans.length; i++) {
				MyImageSpan span = curImageSpans.get(i);
				NoteContentType bean = new NoteContentType();
				bean.setContentType(span.getFileType());
				bean.setFileId(span.getFile_id());
				bean.setTotalSize(span.getFileSize());
				bean.setContent(span.getFilePath());
				imageList[i] = bean;
				if (i == 0) {
					currentEditbean.setContentFileType(bean);
				}
				log.i("file is --" + s.getSpanStart(span) + "---- " + bean.getContent());
			}
		}
		// A trailing space is added before splitting and then cut from the last piece, because
		// split drops trailing empty strings. Example: "a[_TC_" becomes ["a", ""] rather than
		// ["a"], so the final attachment is not lost. Carriage returns are removed first.
		String contentStr = s.toString().replaceAll("\r", "") + " ";
		String[] contentTexts = contentStr.split(NOTE_CONTEXT_IMG_SPLIT);
		contentTexts[contentTexts.length - 1] = contentTexts[contentTexts.length - 1].substring(0, contentTexts[contentTexts.length - 1].length() - 1);
		int imageIndex = 0;
		if (contentTexts.length > 0) {
			for (i = 0; i < contentTexts.length; i++) {
				boolean isNotEmpty = contentTexts[i].equals("") ? false : true;
				// The first piece is text before any attachment. Each later piece is preceded by
				// the next sorted attachment, and empty text pieces are skipped.
				if (i == 0) {
					if (isNotEmpty)
						contentList.add(getTextContentType(contentTexts[i]));
				} else {
					contentList.add(imageList[imageIndex]);
					imageIndex++;
					if (i + 1 < contentTexts.length) {
						if (isNotEmpty)
							contentList.add(getTextContentType(contentTexts[i]));
					} else {
						if (isNotEmpty)
							contentList.add(getTextContentType(contentTexts[i]));
					}
				}
				if (!contentTexts[i].equals("")) {
					contentText += contentTexts[i];
					log.i("contacts is ------ " + contentTexts[i]);
				}
			}
		}
		// Joins the text pieces, with newlines turned into spaces, as the note's plain text
		// summary.
		if (contentText != null) {
			contentText = contentText.replaceAll("\n", " ");
		}
		log.i("=====解析完成------ ");
		currentEditbean.setContentText(contentText);
		return contentList;
	}

	private NoteContentType getTextContentType(String textStr) {
		NoteContentType bean = new NoteContentType();
		bean.setContentType(1);
		bean.setContent(textStr);
		return bean;
	}

	/**
	 * The positive button, labelled cancel, only closes the dialog. The negative "yes" button
	 * discards the changes and finishes without saving.
	 */
	private void onBackSaveDialog() {
		CustomDialog.Builder manageBuilder = new CustomDialog.Builder(this);
		manageBuilder.setMessageForTextView(R.string.note_edit_discard_changed);
		manageBuilder.setTitle(R.string.note_edit_discard_changed_title);
		manageBuilder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		manageBuilder.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		CustomDialog dialog = manageBuilder.create();
		dialog.show();
	}

	/**
	 * Fills the bean in the background. Timestamps are in seconds, and the creation time is set
	 * only for notes without an id. It also sets the user id, the content list from getContentList
	 * and state 1.
	 */
	class SaveNoteTask extends AsyncTask<Void, Object, Integer> {

		private int noteId = -1;

		@Override
		protected Integer doInBackground(Void... params) {
			log.d("保存解析过程中...");
			long time = System.currentTimeMillis() / 1000l;
			if (currentEditbean.getId() <= 0) {

				currentEditbean.setClientCreateTime(time);
			}
			currentEditbean.setUserId(dbHelper.getCurrentUserId());
			currentEditbean.setClientUpdateTime(time);
			currentEditbean.setContentList(getContentList());
			currentEditbean.setState(1);
			// The database is written only when the JSON step returns true; otherwise noteId stays
			// -1. Notes never synced and without an id are inserted; all others are updated, after
			// the group's state is marked.
			if (NoteJsonUtil.getNoteContentTypeJson(currentEditbean)) {
				log.v("------将笔记内容写入数据库中------");
				dbHelper.updateNotesAndGroupState(1, currentEditbean.getGroupUUID());
				if (currentEditbean.getSnycVersion() <= 0) {
					if (currentEditbean.getId() > 0) {
						noteId = dbHelper.updateNote(currentEditbean);
					} else {
						noteId = dbHelper.addOneNoteContents(currentEditbean);
					}
				} else {
					noteId = dbHelper.updateNote(currentEditbean);
				}
			}
			log.v("------异步保存笔记完成------" + noteId);
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			isSaveFinished = true;
			cancel(true);
			removeMaskLayer();
			log.v("------关闭当前activity，回到上一activity------");
			Intent intent = new Intent();
			intent.putExtra("flag", 1);
			intent.putExtra("id", noteId);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * One watcher shared by title and content, so any edit in either marks the note as changed.
	 */
	private TextWatcher textWatcherListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			textChanged = true;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
	/**
	 * Load task for an existing note; removeMaskLayer cancels it and clears this reference.
	 */
	private NoteLoadOneTask loadNoteTaks = null;

	@Override
	public void onDestroy() {
		log.e("onDestroy");
		// Stops the record view before the activity is torn down.
		recordView.onStop();

		super.onDestroy();
	}

	@Override
	public void finish() {
		// Every exit path ends here, so the keyboard is hidden for both fields and any open dialog
		// is closed before the activity closes.
		InputUtils.HideKeyboard(noteTitle);
		InputUtils.HideKeyboard(noteContent);
		DialogUtil.cancelDialog();
		super.finish();
	}
}
