/*
 * Maps an integer file type code to the drawable resource id of its icon. A static block fills a
 * nine-slot table once at class load, and getFileIcon picks a slot for each type code, falling
 * back to the document icon for any code it does not list.
 */
package com.evvevex.cloudstorage.bean;

import com.evvevex.cloudstorage.R;

public class FileIconBean
{
	
	
	private final static int POSITION_FOLDER = 0;
	private final static int POSITION_OTHER_DOC = 1;
	private final static int POSITION_MUSIC = 2;
	private final static int POSITION_VIDEO = 3;
	private final static int POSITION_PHOTO = 4;
	private final static int POSTTION_DOC = 5;
	private final static int POSTTION_HTTP_DOWN = 6;
	private final static int POSTTION_BT_DOWN = 7;
	private final static int POSITION_VOLUME =8;
	
	/**
	 * Slots 1 and 5 both hold img_doc, so the other-doc and doc positions show the same picture.
	 */
	private static int[] icon;
	
	static {
		// positon starts at -1 and is bumped before each write, so the nine writes land in slots 0
		// to 8 in the same order as the POSITION constants.
		int positon = -1;
		icon =new int[9];
		positon += 1;
		icon[positon] = R.drawable.folder;
		positon += 1;
		icon[positon] = R.drawable.img_doc;
		positon += 1;
		icon[positon]  = R.drawable.img_music;
		positon += 1;
		icon[positon] = R.drawable.img_video;
		positon += 1;
		icon[positon] = R.drawable.img_photo;
		positon += 1;
		icon[positon] = R.drawable.img_doc;
		positon += 1;
		icon[positon] = R.drawable.ic_http_down;
		positon += 1;
		icon[positon] = R.drawable.ic_bt_down;
		positon += 1;
		icon[positon] = R.drawable.ic_volume;
	}
	public static int getFileIcon(int type)
	{   
		int resId;
		// Type codes are not slot numbers: 5 gives slot 8 (volume), 6 gives slot 1, 7 and 8 give
		// the folder icon, and 1 or any code outside 0 to 11 falls to the default.
		switch (type) {
		case 0:
			resId = icon[POSITION_FOLDER];
			break;
		case 2:
			 resId = icon[POSITION_MUSIC] ;
			break;
		case 3:
			 resId = icon[POSITION_VIDEO] ;
			break;
		case 4 :
			 resId = icon[POSITION_PHOTO] ;
			break;
		case 5 :
			 resId = icon[POSITION_VOLUME] ;
			break;
		case 6 :
			 resId = icon[POSITION_OTHER_DOC] ;
			break;
		case 7 :
			 resId = icon[POSITION_FOLDER] ;
			break;
		case 8 :
			 resId = icon[POSITION_FOLDER] ;
			break;
		case 9 :
			 resId = icon[POSTTION_DOC] ;
			break;
		case 10 :
			resId = icon[POSTTION_HTTP_DOWN];
			break;
		case 11 :
			resId = icon[POSTTION_BT_DOWN];
			break;
		default :
			resId =icon[POSITION_OTHER_DOC];
			break;
		}
		return resId;
		
	}
	

}
