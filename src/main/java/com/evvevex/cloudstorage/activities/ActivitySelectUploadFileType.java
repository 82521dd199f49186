/*
 * Bottom menu that sends the user to an upload picker for one kind of file: photos, video, music
 * or documents. Each choice starts its picker and then finishes this menu, so backing out of the
 * picker does not return here. Cancel and the back key close the menu with the bottom slide
 * animation pair.
 */
package com.evvevex.cloudstorage.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evvevex.cloudstorage.R;

public class ActivitySelectUploadFileType extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_upload);

        // Each picker is started without a result, and the menu finishes right after so it is
        // removed from the back stack.
        findViewById(R.id.iv_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent_pho = new Intent(ActivitySelectUploadFileType.this, SelectUpAlbumFolderActivity.class);
                startActivity(intent_pho);
                finishActivity();
            }
        });
        findViewById(R.id.iv_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent_video = new Intent(ActivitySelectUploadFileType.this, PassVideoActivity.class);
                startActivity(intent_video);
                finishActivity();
            }
        });
        findViewById(R.id.iv_music).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent_music = new Intent(ActivitySelectUploadFileType.this, SelectUpMusicActivity.class);
                startActivity(intent_music);
                finishActivity();
            }
        });
        findViewById(R.id.iv_doc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent_doc = new Intent(ActivitySelectUploadFileType.this, PassDocActivity.class);
                startActivity(intent_doc);
                finishActivity();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
                // The transition is overridden right after finish so the menu leaves with the
                // bottom animations instead of the default ones.
                overridePendingTransition(R.anim.cloud_menu_bottom_in, R.anim.cloud_menu_bottom_out);
            }

        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same animation pair as the cancel button, applied after the default back
        // handling has finished the activity.
        overridePendingTransition(R.anim.cloud_menu_bottom_in, R.anim.cloud_menu_bottom_out);
    }

    /**
     * Plain finish wrapper used by every button in the menu.
     */
    private void finishActivity() {
        this.finish();

    }

}
