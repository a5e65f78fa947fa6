/*
 * Runs the main screen. It lists stored documents from DatabaseHelper in an expandable list
 * grouped by an int group id, and it starts the capture flows: document scanner, camera, table
 * camera, photo screen and gallery. Each flow's result comes back through onActivityResult, keyed
 * by request code, is decoded into a bitmap and is handed to OCRTask, TBLOCRTask or PHOTOTask. The
 * matching completion callback deletes the file at imagePath and opens a result screen, so
 * imagePath ties a start method, its result handler and the cleanup together. A coin balance in
 * the "pref_reward_ko_card" preferences gates the capture choices, and rewarded ads add to it.
 * Beside this the activity runs in-app updates, a daily server notice, an ad consent dialog and a
 * media mute toggle, and it switches between normal, select and search modes that change the menu
 * and the click behavior.
 */
package kr.cylevia.bizcardrecognition;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.scanlibrary.IScanner;
import com.scanlibrary.ScanActivity;
import com.scanlibrary.ScanFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import kr.cylevia.bizcardrecognition.camera2basic.CameraActivity;
import kr.cylevia.bizcardrecognition.permission.MonitorActivity;
import kr.cylevia.bizcardrecognition.util.DatabaseHelper;
import kr.cylevia.bizcardrecognition.util.MyExpandableListView;
import kr.cylevia.recognitionlib.google.OCRTask;
import kr.cylevia.recognitionlib.google.PHOTOTask;
import kr.cylevia.recognitionlib.google.PackageManagerUtils;
import kr.cylevia.recognitionlib.google.TBLOCRTask;
import kr.cylevia.recognitionlib.image.CrossFadeDrawable;
import kr.cylevia.recognitionlib.image.FastBitmapDrawable;
import kr.cylevia.recognitionlib.image.ImageHelper;
import kr.cylevia.recognitionlib.keystore.EncryptionUtils;
import kr.cylevia.recognitionlib.util.AlertHelper;
import kr.cylevia.recognitionlib.util.DebugUtil;
import kr.cylevia.recognitionlib.util.KeyboardHelper;
import kr.cylevia.recognitionlib.util.PathHelper;
import kr.cylevia.recognitionlib.util.PreferenceHelper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Acts as the listener for the scanner fragment flow and for the OCR, table OCR, photo and backup
 * tasks. Their results arrive in the on...Event methods near the end of the class.
 */
public class MainListActivity extends MonitorActivity implements IScanner, OCRTask.OCRTaskListener, TBLOCRTask.TBLOCRTaskListener, PHOTOTask.PHOTOTaskListener, BackupTask.BackupTaskListener {

    /**
     * Created once in onCreate and used there for the update check and the listener registration,
     * and later by completeAppUpdate. It is null until onCreate runs.
     */
    public AppUpdateManager appUpdateManager;

    /**
     * Registered with appUpdateManager in onCreate. Only the DOWNLOADED state is acted on; every
     * other install state passes through without effect.
     */
    public InstallStateUpdatedListener installStateListener = state -> {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateSnackbar();
        }
    };

    /**
     * Action handler of the update snackbar; the clicked view is not used. completeUpdate asks the
     * update library to install the already downloaded update, which restarts the app.
     */
    private void completeAppUpdate(View view) {
        appUpdateManager.completeUpdate();
    }

    /**
     * Shown once the download has finished. LENGTH_INDEFINITE keeps the bar on screen until the
     * user taps the action or it is dismissed, so the install waits for the user. The bar is
     * anchored to android.R.id.content, which exists whatever layout is set.
     */
    public final void showUpdateSnackbar() {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Update almost finished!", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Start............", this::completeAppUpdate);
        snackbar.setActionTextColor(getResources().getColor(R.color.colorAccent));
        snackbar.show();
    }


    /**
     * Log tag for the DebugUtil calls in this activity.
     */
    public static final String TAG = MainListActivity.class.getSimpleName();
    /**
     * True sends captures to the system camera app with a FileProvider Uri; false uses the in-app
     * CameraActivity with a raw file path. onCreate decides it once from hasCamera2Support and the
     * API level, and startCameraCapture and startTableCapture read it.
     */
    public boolean useLegacyCamera = true;

    public CoordinatorLayout coordinatorLayout;
    public MyExpandableListView expandableListView;
    public DocumentListAdapter documentAdapter;
    public FloatingActionButton fab;
    /**
     * These items are looked up in onCreateOptionsMenu and stay null until it runs.
     * switchToSearchMode and switchSelectMode call setVisible on them without null checks, so
     * those methods need the menu to exist first.
     */
    public MenuItem  searchMenuItem,  checkAllItem, deleteCheckedItem, cancelDeleteItem, noticeItem,restoreItem,mediaVolumeItem, rewardCoinItem;
    public MenuItem versionItem ;
    public SearchView searchView;

    /**
     * Wall-clock millis. jobStartedTime is set when a recognition task starts and ocrCompletedTime
     * when its callback runs; both go to the result screen as extras. For example, 1000 and 3350
     * describe a run of 2.35 seconds.
     */
    public long jobStartedTime, ocrCompletedTime;

    /**
     * Both values are decrypted with key through EncryptionUtils.decByKey only when a notice task
     * runs. The index address answers with a number that onCreate compares with the stored index;
     * the notice address answers with the text shown in the notice dialog.
     */
    public String encryptedIndexUrl="CVvz53adWl1Z3F7tLHXU7iIAIV9jxl7H4myq6kxLr30UBh/xraM2bA3NteWFZqsXg2ffWwkpPbNTq0YiUgLpmw==";
    public String encryptedNoticeUrl="CVvz53adWl1Z3F7tLHXU7iIAIV9jxl7H4myq6kxLr30UBh/xraM2bA3NteWFZqsXy3RXzMCG1IDpIZsFNgiUrQ==";


    /**
     * Requested below API 33 under request code 1000. The API 33 list below drops the two storage
     * permissions and adds POST_NOTIFICATIONS and READ_MEDIA_IMAGES.
     */
    public final String[] requiredPermissions = {
            Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.CALL_PHONE
            , Manifest.permission.RECORD_AUDIO
    };
    // permissions requested on Android 13 and later
    public final String[] cameraPermissions = {
            Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.CAMERA,
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.CALL_PHONE
            ,Manifest.permission.RECORD_AUDIO ,Manifest.permission.POST_NOTIFICATIONS,Manifest.permission.READ_MEDIA_IMAGES
    };

    /**
     * Drives thumbnail refreshes with message what = 1, whose obj is this activity. Every sender
     * removes any pending message 1 first, so at most one refresh is queued. The field is
     * initialized while the activity is constructed on the main thread, so the no-argument Handler
     * binds to the main looper.
     */
    public final Handler thumbnailHandler = new UiHandler();
    /**
     * Null means no search filter. runSearch sets it, quitSearch clears it, and reloadList passes
     * it both to DatabaseHelper.getGroups and to the adapter.
     */
    public String searchQuery = null;
    /**
     * Passed with searchQuery on every reload; null means no group filter.
     */
    public List<Integer> groupFilter = null;
    /**
     * False while a finger is on the list. When a fling ends, the thumbnail refresh is queued at
     * once if this is true and after 550 ms if it is false.
     */
    public boolean touchReleased = true;
    /**
     * Last state reported by the scroll listener, starting at idle. It is compared with each new
     * state to detect the end of a fling.
     */
    public int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * True from the moment a thumbnail refresh is queued until refreshThumbnails runs. A new fling
     * clears it together with the queued message. Other classes read it through
     * isPendingThumbnailUpdate.
     */
    public boolean pendingThumbnailUpdate = false;

    /**
     * Path of the file the current capture writes, or the file a result was read from. The start
     * methods and the result handlers set it, and the three completion callbacks delete the file
     * at this path when it exists. startGalleryPick resets it to null.
     */
    public String imagePath = null;

    /**
     * Read and written through the synchronized getMode and setMode. In normal and search mode a
     * child click opens the document; in select mode it toggles the selection.
     */
    public Mode mode = Mode.normal;

    /**
     * Ids of the expanded groups, taken from GroupViewHolder.getDate. The set outlives adapter
     * replacements so that reloadList can re-expand the same groups. restoreExpandedGroups prunes
     * ids whose group is gone.
     */
    public Set<Integer> expandedGroupIds = new HashSet<>();


    /**
     * Ad unit passed to RewardedAd.load in loadRewardAd.
     */
    public static String rewardAdUnitId = "ca-app-pub-0000000000000000/0000000000";


    /**
     * Holds one loaded rewarded ad, or null when none is ready. It is set on load and cleared on
     * load failure and as soon as the ad shows, so each loaded ad is shown at most once.
     */
    public RewardedAd rewardedAd;


    /**
     * Decryption key used by both notice tasks for the encrypted addresses.
     */
    public static String key = "0000000000000000";

    /**
     * List interaction modes. select shows the check-all, delete and cancel items and hides the
     * others. search hides the action items while the query field is active. normal is the
     * starting mode.
     */
    public enum Mode {
        normal,
        select,
        search,
    }

    /**
     * Called on the first start right after the starting coins are granted. The positive button
     * shows the loaded rewarded ad when one is ready and does nothing otherwise. It always returns
     * false.
     */
    public final boolean showRewardDialog() {

        PreferenceHelper.postponeRecommendShare(MainListActivity.this);

        SharedPreferences sharedPreferences2 = getSharedPreferences("pref_reward_ko_card" ,MODE_PRIVATE);
        int my_coin2=sharedPreferences2.getInt("key_coin_remain",0);


        String reward_title_msg = getString(R.string.coin_rcv_msg);
        String reward_msg_format = getString(R.string.msg_reward_format);


        new AlertDialog.Builder(this).setTitle(reward_title_msg).setMessage(reward_msg_format)
                .setPositiveButton(R.string.label_run_reward, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        if (rewardedAd!=null){

                            rewardedAd.show(MainListActivity.this, new OnUserEarnedRewardListener() {

                                @Override
                                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {

                                    int amount = rewardItem.getAmount();
                                    String type = rewardItem.getType();

                                    SharedPreferences sharedPreferences = getSharedPreferences("pref_reward_ko_card", MODE_PRIVATE);

                                    int my_coin = sharedPreferences.getInt("key_coin_remain", 0);

                                    // For example, a stored balance of 3 becomes 8. The balance is
                                    // read again inside the callback, so a change made while the
                                    // ad was playing is kept.
                                    my_coin += 5;

                                    SharedPreferences.Editor editor = sharedPreferences.edit();

                                    editor.putInt("key_coin_remain", my_coin);

                                    // commit writes synchronously, so the new balance is stored
                                    // before the toast appears and before showScanChoice next
                                    // checks it.
                                    editor.commit();
                                    String coin_recv_msg = getString(R.string.coin_rcv_msg);
                                    Toast.makeText(getApplicationContext(), coin_recv_msg, Toast.LENGTH_LONG).show();

                                }
                            });
                        }

                    }
                })

                .setNegativeButton(R.string.label_cancel, null).show();


        return false;
    }


    /**
     * Offered while the mute flag is off. The positive button saves the current music volume, sets
     * the stream to 0 and turns the flag on. The menu title then changes, so the next click offers
     * restoring instead. It always returns false.
     */
    public final boolean showMediaVolumeMuteDialog() {

        PreferenceHelper.postponeRecommendShare(MainListActivity.this);


        String application_name = getString(R.string.standard_app_name);
        String dialog_title_format = MessageFormat.format(getString(R.string.title_media_volume_format_1), application_name);
        String dialog_msg_format = MessageFormat.format(getString(R.string.msg_media_volume_format_1), application_name);


        new AlertDialog.Builder(this).setTitle(dialog_title_format).setMessage(dialog_msg_format)
                .setPositiveButton(R.string.label_allow_2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

                        // remember the current volume so it can be restored later
                        int current_val=mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        // FLAG_SHOW_UI brings up the system volume panel so the user sees the
                        // change.
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);


                        SharedPreferences sharedPreferences_media = getSharedPreferences("pref_media_volume_card", MODE_PRIVATE);
                        int self_val = sharedPreferences_media.getInt("key_pre_val", 0);
                        SharedPreferences.Editor editor = sharedPreferences_media.edit();
                        // key_pre_val holds the volume to restore. key_val_onoff = 1 tells
                        // onCreateOptionsMenu, the menu click handler and onDestroy that this app
                        // muted the stream. For example, a volume of 7 is stored as 7 and the
                        // stream drops to 0.
                        editor.putInt("key_pre_val", current_val);
                        editor.putInt("key_val_onoff", 1);
                        mediaVolumeItem.setTitle(getString(R.string.title_vol_per));

                        editor.commit();

                    }
                }).setNegativeButton(R.string.label_cancel, null).show();


        return false;
    }

    /**
     * Offered while the mute flag is on. The positive button restores the saved volume and clears
     * the flag; the saved value itself stays in place. It always returns false.
     */
    public final boolean showMediaVolumeRestoreDialog() {

        PreferenceHelper.postponeRecommendShare(MainListActivity.this);


        String application_name = getString(R.string.standard_app_name);
        String dialog_title_format = MessageFormat.format(getString(R.string.title_media_volume_format_0), application_name);
        String dialog_msg_format = MessageFormat.format(getString(R.string.msg_media_volume_format_0), application_name);


        new AlertDialog.Builder(this).setTitle(dialog_title_format).setMessage(dialog_msg_format)
                .setPositiveButton(R.string.label_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        SharedPreferences sharedPreferences_media = getSharedPreferences("pref_media_volume_card", MODE_PRIVATE);
                        int self_val = sharedPreferences_media.getInt("key_pre_val", 0);

                        AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                        // When no volume was ever saved, the default 0 is applied and the stream
                        // stays silent.
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, self_val, AudioManager.FLAG_SHOW_UI);


                        SharedPreferences.Editor editor = sharedPreferences_media.edit();
                        editor.putInt("key_val_onoff", 0);
                        mediaVolumeItem.setTitle(getString(R.string.title_vol_ban));

                        editor.commit();

                    }
                }).setNegativeButton(R.string.label_cancel, null).show();


        return false;
    }

    /**
     * Does nothing while fab is null, that is, before onCreate binds it. Showing plays the
     * bounceup animation and hiding plays bouncedown.
     */
    public final void showFab(boolean show) {
        if (fab == null) {
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(this, show ? R.anim.bounceup : R.anim.bouncedown);
        fab.startAnimation(animation);
        // INVISIBLE keeps the button's layout space, so hiding it does not shift the other views.
        fab.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * Fetches the notice text in the background. Callers block on get() for the string and build
     * the dialog from it.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public class NoticeTextTask extends AsyncTask<String, Integer, String> {
        @Override
        public String doInBackground(String... urls) {
            // Runs on the AsyncTask worker thread, so the network call happens off the thread that
            // called execute.
            return fetchNoticeText();
        }

        @Override
        public void onProgressUpdate(Integer... values) {
        }

        /**
         * Posts req_osversion and returns the trimmed response body. Returns "0" when the request
         * fails, an undecodable address included.
         */
        public String fetchNoticeText() {
            HttpClient httpclient = new DefaultHttpClient();
            String dec_noticeurl="";

            try {
                dec_noticeurl= EncryptionUtils.decByKey(key,encryptedNoticeUrl);
            }catch (Exception e){}

            HttpPost httppost = new HttpPost(dec_noticeurl);
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                // The only form field is the Android release string, for example "13", sent
                // URL-encoded.
                nameValuePairs.add(new BasicNameValuePair("req_osversion", "" + Build.VERSION.RELEASE));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                InputStream is = entity.getContent();

                InputStreamReader reader = new InputStreamReader(is);

                char[] buffer = new char[8192];
                int ret;
                StringBuffer sb = new StringBuffer();
                // Reads 8192-char chunks until read returns -1 at the end of the stream. The
                // reader uses the platform default charset.
                while ((ret = reader.read(buffer, 0, buffer.length)) > 0) {
                    sb.append(buffer, 0, ret);
                }

                // trim drops leading and trailing whitespace and line breaks, so the dialog shows
                // only the text.
                return sb.toString().trim();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                return "0";
            }
        }
    }
    /**
     * Sends the same request as NoticeTextTask to the index address. onCreate parses the body as a
     * number.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public class NoticeIndexTask extends AsyncTask<String, Integer, String> {
        @Override
        public String doInBackground(String... urls) {
            return fetchNoticeIndex();
        }

        @Override
        public void onProgressUpdate(Integer... values) {
        }

        /**
         * Returns the trimmed body, or "0" on failure. onCreate treats "0" as no new notice.
         */
        public String fetchNoticeIndex() {
            HttpClient httpclient = new DefaultHttpClient();
            String dec_indexurl="";

            try {
                dec_indexurl=EncryptionUtils.decByKey(key,encryptedIndexUrl);
            }catch (Exception e){}


            HttpPost httppost = new HttpPost(dec_indexurl);
            String noticeindex = "0";
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("req_osversion", "" + Build.VERSION.RELEASE));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                InputStream is = entity.getContent();
                InputStreamReader reader = new InputStreamReader(is);
                char[] buffer = new char[8192];
                int ret;
                StringBuffer sb = new StringBuffer();
                while ((ret = reader.read(buffer, 0, buffer.length)) > 0) {
                    sb.append(buffer, 0, ret);
                }
                noticeindex = sb.toString().trim();
                return noticeindex;
            } catch (IOException e) {
                e.printStackTrace();
                return "0";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return noticeindex;
        }
    }

    /**
     * Handler of the notice menu item. It runs NoticeTextTask, waits for the text and shows it
     * with clickable web links. When the fetch fails, the text is "0" and that is what the dialog
     * shows. It always returns false.
     */
    public final boolean showNoticeDialog(){
        try {
            NoticeTextTask task = new NoticeTextTask();
            task.execute();
            // get() waits until doInBackground returns. An exception thrown there arrives as
            // ExecutionException and skips the dialog.
            String notice_str = task.get();

            SpannableString stringConvert = new SpannableString(notice_str);
            // WEB_URLS turns the web addresses in the text into link spans.
            Linkify.addLinks(stringConvert,Linkify.WEB_URLS);
            AlertDialog.Builder alter = new AlertDialog.Builder(MainListActivity.this);
            alter.setTitle("공지사항")
                    .setIcon(R.mipmap.ic_launcher)
                    .setMessage(stringConvert)
                    .setNegativeButton("닫기" , new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = alter.show();
            TextView msgView = alert.findViewById(android.R.id.message);
            // The message view exists only after show(), so the movement method is set afterwards.
            // Without LinkMovementMethod the spans would render but not respond to taps.
            msgView.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Called from onCreate while no consent is stored. The dialog cannot be dismissed with back or
     * an outside touch. Accepting stores the marker 111 and declining closes the activity.
     */
    public final void showAdPermissionDialog(){
        int adConsent=0;
        SharedPreferences pref = getSharedPreferences("pref_ads",MODE_PRIVATE);
        adConsent= pref.getInt("key_ad_111",0);

        // Only the exact value 111 counts as consent, the same test isAdPermitted applies.
        if(adConsent!=111) {
            android.app.AlertDialog.Builder alert_return = new android.app.AlertDialog.Builder(MainListActivity.this);
            alert_return.setTitle(getString(R.string.voice_alert_msg_title4))
                    .setMessage(getString(R.string.voice_alert_msg4))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.voice_alert_msg_permit4),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences pf = getSharedPreferences("pref_ads", MODE_PRIVATE);
                                    SharedPreferences.Editor edit = pf.edit();
                                    edit.putInt("key_ad_111", 111);
                                    edit.commit();
                                }
                            }
                    )
                    .setNegativeButton(getString(R.string.voice_alert_msg_cancel3),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.cancel();
                                    // finish closes the main screen, so the app cannot be used
                                    // without consent.
                                    finish();

                                }});

            android.app.AlertDialog alert = alert_return.create();
            alert.show();
        }

    }

    /**
     * Handler of the data_restore menu item. The positive button records that a review was written
     * and opens the store listing for this package. It always returns false.
     */
    public final boolean showReviewDialog() {

        PreferenceHelper.postponeRecommendReview(MainListActivity.this);

        String application_name = getString(R.string.standard_app_name);
        String dialog_title_format = MessageFormat.format(getString(R.string.recommend_review_title_format), application_name);
        String dialog_msg_format = MessageFormat.format(getString(R.string.recommend_review_message_format), application_name);

        new AlertDialog.Builder(this).setTitle(dialog_title_format).setMessage(dialog_msg_format).setPositiveButton(R.string.label_goto_store, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceHelper.setStoreReviewWritten(MainListActivity.this, true);

                dialog.dismiss();
                String packageName = getPackageName();
                try {
                    // The market scheme opens the store app. When no activity handles it,
                    // ActivityNotFoundException falls back to the store's web page for the same
                    // package.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                    startActivity(intent);
                }
            }
        }).setNegativeButton(R.string.label_cancel, null).show();
        return false;
    }


    /**
     * Puts the current balance into the title; for example, a balance of 4 is formatted into
     * title_reward_format as "4". It then offers a rewarded ad. The reward menu item uses it, and
     * so does every capture choice that finds a balance of 0 or less. It always returns false.
     */
    public final boolean showRewardInfoDialog() {

        PreferenceHelper.postponeRecommendShare(MainListActivity.this);

        SharedPreferences sharedPreferences = getSharedPreferences("pref_reward_ko_card",MODE_PRIVATE);
        int my_coin=sharedPreferences.getInt("key_coin_remain",0);

        String reward_title_msg_format = MessageFormat.format(getString(R.string.title_reward_format), my_coin);
        String reward_msg_format = getString(R.string.msg_reward_format);


        new AlertDialog.Builder(this).setTitle(reward_title_msg_format).setMessage(reward_msg_format)
                .setPositiveButton(R.string.label_run_reward, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        if (rewardedAd!=null){

                            // With no ad loaded, the click only closes the dialog.
                            rewardedAd.show(MainListActivity.this,new OnUserEarnedRewardListener() {

                                @Override
                                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {

                                    int amount = rewardItem.getAmount();
                                    String type = rewardItem.getType();

                                    SharedPreferences sharedPreferences = getSharedPreferences("pref_reward_ko_card",MODE_PRIVATE);

                                    int my_coin=sharedPreferences.getInt("key_coin_remain",0);

                                    // The same fixed grant of 5 as in showRewardDialog; a balance
                                    // of 0 becomes 5.
                                    my_coin += 5;

                                    SharedPreferences.Editor editor = sharedPreferences.edit();

                                    editor.putInt("key_coin_remain", my_coin);

                                    editor.commit();
                                    String coin_recv_msg = getString(R.string.coin_rcv_msg);
                                    Toast.makeText(getApplicationContext(), coin_recv_msg, Toast.LENGTH_LONG).show();

                                }
                            });
                        }

                    }
                })

                .setNegativeButton(R.string.label_cancel, null).show();


        return false;
    }


    /**
     * Runs the start-up steps in order: first-start coins, ads initialization, the update check,
     * ad consent, a pending notice, the camera choice, the layout, permissions and the list,
     * native ads, and finally the daily notice check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // Requests the messaging token. A failed task returns early, and a successful one reads
        // the token into a local.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        String token = task.getResult();

                    }
                });


        // On the first start only, grants 5 starting coins and shows the reward dialog, if the
        // stored balance is exactly 0.
        int i_first_install;
        int prev_coin,my_coin;
        SharedPreferences sharedPreferences = getSharedPreferences("pref_reward_ko_card",MODE_PRIVATE);
        i_first_install = sharedPreferences.getInt("key_first_inst",0);
        // 0 means the first-start marker was never written.
        if(i_first_install<=0){

            prev_coin = sharedPreferences.getInt("key_coin_remain",0);
            if (prev_coin==0){
                my_coin = prev_coin;
                my_coin+=5;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("key_coin_remain", my_coin);
                // The marker is written only together with the grant, and any positive value ends
                // the first-start check. When the balance is not 0, nothing is written and the
                // check runs again on the next start.
                editor.putInt("key_first_inst",1000);
                editor.commit();
                showRewardDialog();

            }

        }

        // loadRewardAd runs once the SDK reports that initialization is complete. Later ads load
        // from the dismiss callback in loadRewardAd.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                loadRewardAd();

            }

        });

        // Uses the application context, so the manager does not hold a reference to this activity.
        appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());

        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                // Starts the flow only when an update exists and the immediate, full-screen type
                // is allowed. 13579 is the request code for the flow's result.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    try {
                        // A SendIntentException is swallowed and the app keeps running without the
                        // update.
                        appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.IMMEDIATE,
                                MainListActivity.this,
                                13579);
                    } catch (IntentSender.SendIntentException e) {
                    }
                }
            }
        });

        // Lets installStateListener follow install progress, so the snackbar appears once a
        // download is complete.
        appUpdateManager.registerListener(installStateListener);


        // Shows the consent dialog unless the 111 marker is stored.
        if(isAdPermitted(true) == false){

            showAdPermissionDialog();

        }

        // Records the first start with 100 in pref_first_cd; later starts find a non-zero value
        // and skip the write.
        SharedPreferences pref_firstad = getSharedPreferences("pref_first_cd",Context.MODE_PRIVATE);
        int int_ad_first = pref_firstad.getInt("key_ad_first", 0);
        if(int_ad_first==0){
            SharedPreferences.Editor ads_first = pref_firstad.edit();

            int_ad_first = 100;

            ads_first.putInt("key_ad_first", int_ad_first);

            ads_first.commit();
        }


        int gongji_id=0;
        SharedPreferences sharedPreferences_gongji = getSharedPreferences("pref_gongji_alarm_cd",MODE_PRIVATE);
        gongji_id = sharedPreferences_gongji.getInt("key_gongji_alarm",0);
        // 100 marks a pending notice. The flag is reset to 0 and committed before the fetch, so
        // the notice is attempted once even when the fetch fails.
        if(gongji_id==100){

            SharedPreferences.Editor editor = sharedPreferences_gongji.edit();

            gongji_id = 0;
            editor.putInt("key_gongji_alarm", gongji_id);
            editor.commit();

            try {
                NoticeTextTask task = new NoticeTextTask();
                task.execute();
                String notice_str = task.get();

                SpannableString stringConvert = new SpannableString(notice_str);
                Linkify.addLinks(stringConvert,Linkify.WEB_URLS);
                AlertDialog.Builder alter = new AlertDialog.Builder(MainListActivity.this);
                alter.setTitle("공지사항")
                        .setIcon(R.mipmap.ic_launcher)
                        .setMessage(stringConvert)
                        .setNegativeButton("닫기" , new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = alter.show();
                TextView msgView = alert.findViewById(android.R.id.message);
                // Any failure in the fetch or the dialog is swallowed, and the screen opens
                // without the notice.
                msgView.setMovementMethod(LinkMovementMethod.getInstance());
            }catch (Exception e){
            }
        }


        // Example: below API 26 with cameras [FULL, LEGACY], hasCamera2Support returns false
        // because the last camera decides, so the legacy intent is used. From API 26 the in-app
        // camera is chosen in every case.
        if (hasCamera2Support()) {
            useLegacyCamera = false;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                useLegacyCamera = false;
            else
                useLegacyCamera = true;
        }


        // The home icon is set only when the activity has an action bar.
        ActionBar ab = getSupportActionBar();
        if (ab!=null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setIcon(R.drawable.ic_person_add_white_24dp);
        }

        // Views can be looked up only after this layout is set; fab and coordinatorLayout below
        // depend on it.
        setContentView(R.layout.activity_main_list);

        setTitle(" " + getString(R.string.title_main));


        // The button opens the capture choice dialog.
        fab = findViewById(R.id.btn_choose_action_for_new_doc);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScanChoice();
            }
        });

        coordinatorLayout = findViewById(R.id.layout);

        // Android 13 and later request cameraPermissions and earlier releases requestedPermissions
        // is requiredPermissions, both under request code 1000. When ensurePermission returns true
        // the list is built at once; otherwise onPermissionGrantedEvent builds it when the answer
        // arrives.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){

            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M || ensurePermission(1000, cameraPermissions, R.string.msg_permission_explanation))
            {
                setupList();
                fab.setClickable(true);
            }
        }else{
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M || ensurePermission(1000, requiredPermissions, R.string.msg_permission_explanation))
            {
                setupList();
                fab.setClickable(true);
            }
        }


        // This second initialize call has no completion listener; the reward ad load stays tied to
        // the first call.
        MobileAds.initialize(this);


        // Two native ad loaders fill the small and the medium template views in the layout, both
        // from the same ad unit. Each callback styles its template without a background color and
        // then binds the ad.
        AdLoader smallAdLoader = new AdLoader.Builder(MainListActivity.this, "ca-app-pub-0000000000000000/1111111111")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(@NonNull NativeAd nativeAd) {

                        NativeTemplateStyle styles = new
                                NativeTemplateStyle.Builder().withMainBackgroundColor(null).build();
                        TemplateView tView = findViewById(R.id.my_template);
                        tView.setStyles(styles);
                        tView.setNativeAd(nativeAd);

                    }

                })
                .build();
        smallAdLoader.loadAd(new AdRequest.Builder().build());

        AdLoader mediumAdLoader = new AdLoader.Builder(MainListActivity.this, "ca-app-pub-0000000000000000/1111111111")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(@NonNull NativeAd nativeAd) {

                        NativeTemplateStyle styles = new
                                NativeTemplateStyle.Builder().withMainBackgroundColor(null).build();
                        TemplateView tView = findViewById(R.id.my_template_medium);
                        tView.setStyles(styles);
                        tView.setNativeAd(nativeAd);

                    }

                })
                .build();
        mediumAdLoader.loadAd(new AdRequest.Builder().build());


        // show the server notice at most once a day, when its index changed
        String fetchedIndex="0";
        // Builds the local date as yyyy-MM-dd. Comparing it with the stored string limits the
        // index check to once per calendar day.
        long now = System.currentTimeMillis();
        Date date = new Date(now);
        SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd");
        String formatDate = sdfNow.format(date);

        SharedPreferences pref = getSharedPreferences("pref_notice",MODE_PRIVATE);
        String storedDate=pref.getString("key_n_date","");
        int storedIndex= pref.getInt("key_n_index",0);

        // key_n_first is 0 only on the very first start. That start stores 100 and shows no
        // notice.
        if(pref.getInt("key_n_first",0)!=0){
            // Both branches store today's date before fetching, so a failed fetch still uses up
            // the day's check.
            if(!storedDate.equals(formatDate)) {

                // An empty stored date means this is the first daily check since install. Any
                // positive index is then stored and the notice shown, whatever key_n_index held.
                if (storedDate.equals("")) {

                    SharedPreferences.Editor editor_t = pref.edit();
                    editor_t.putString("key_n_date", formatDate);
                    editor_t.commit();

                    NoticeIndexTask task = new NoticeIndexTask();
                    task.execute();
                    fetchedIndex = "0";
                    try {
                        fetchedIndex = task.get();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // A body that is not a plain integer counts as 0, as network failures do, and
                    // shows nothing. For example, a stored 11 and a fetched "12" store 12 and show
                    // the notice. Fetching "12" again the next day shows nothing.
                    int noticeIndex = fetchedIndex.matches("\\d{1,9}") ? Integer.parseInt(fetchedIndex) : 0;

                    // For example, a fetched "7" is stored as 7, and NoticeTextTask then fetches
                    // the text for the dialog.
                    if (noticeIndex > 0) {
                        SharedPreferences.Editor editor_tx = pref.edit();
                        editor_tx.putInt("key_n_index", noticeIndex);

                        editor_tx.commit();
                        try {

                            NoticeTextTask task_second = new NoticeTextTask();
                            task_second.execute();
                            String notice_str_second = task_second.get();

                            SpannableString stringConvert_sec = new SpannableString(notice_str_second);
                            Linkify.addLinks(stringConvert_sec, Linkify.WEB_URLS);
                            AlertDialog.Builder alter_notice = new AlertDialog.Builder(MainListActivity.this);
                            alter_notice.setTitle("공지사항")
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setMessage(stringConvert_sec)
                                    .setNegativeButton("닫기" , new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            }
                                    );
                            AlertDialog alert = alter_notice.show();
                            TextView msgView = alert.findViewById(android.R.id.message);
                            msgView.setMovementMethod(LinkMovementMethod.getInstance());
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                } else {
                    // On later days the fetched index is compared with storedIndex, which was read
                    // before anything here was written.
                    SharedPreferences.Editor editor_t = pref.edit();
                    editor_t.putString("key_n_date", formatDate);
                    editor_t.commit();

                    NoticeIndexTask task = new NoticeIndexTask();
                    task.execute();

                    fetchedIndex = "0";
                    try {
                        fetchedIndex = task.get();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Allowing at most nine digits keeps parseInt in range: 999999999 is below
                    // Integer.MAX_VALUE, while "9999999999" fails the pattern and counts as 0.
                    int noticeIndex = fetchedIndex.matches("\\d{1,9}") ? Integer.parseInt(fetchedIndex) : 0;

                    // Both branches need a positive fetched index that differs from the stored
                    // one. With storedIndex at 0, any positive index differs.
                    if (storedIndex > 0) {
                        if (storedIndex != noticeIndex && noticeIndex > 0) {
                            SharedPreferences.Editor editor_tx2 = pref.edit();
                            editor_tx2.putInt("key_n_index", noticeIndex);

                            editor_tx2.commit();
                            try {
                                NoticeTextTask task_second = new NoticeTextTask();
                                task_second.execute();
                                String notice_str_second = task_second.get();

                                SpannableString stringConvert_second = new SpannableString(notice_str_second);
                                Linkify.addLinks(stringConvert_second, Linkify.WEB_URLS);
                                AlertDialog.Builder alter_notice = new AlertDialog.Builder(MainListActivity.this);
                                alter_notice.setTitle("공지사항")
                                        .setIcon(R.mipmap.ic_launcher)
                                        .setMessage(stringConvert_second)
                                        .setNegativeButton("닫기" , new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                    }
                                                }
                                        );
                                AlertDialog alert = alter_notice.show();
                                TextView msgView = alert.findViewById(android.R.id.message);
                                msgView.setMovementMethod(LinkMovementMethod.getInstance());
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (storedIndex != noticeIndex && noticeIndex > 0) {
                        SharedPreferences.Editor editor_tx2 = pref.edit();
                        editor_tx2.putInt("key_n_index", noticeIndex);

                        editor_tx2.commit();
                        try {
                            NoticeTextTask task_second = new NoticeTextTask();
                            task_second.execute();
                            String notice_str_second = task_second.get();

                            SpannableString stringConvert_second = new SpannableString(notice_str_second);
                            Linkify.addLinks(stringConvert_second, Linkify.WEB_URLS);
                            AlertDialog.Builder alter_notice = new AlertDialog.Builder(MainListActivity.this);
                            alter_notice.setTitle("공지사항")
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setMessage(stringConvert_second)
                                    .setNegativeButton("닫기" , new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            }
                                    );
                            AlertDialog alert = alter_notice.show();
                            TextView msgView = alert.findViewById(android.R.id.message);
                            msgView.setMovementMethod(LinkMovementMethod.getInstance());
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }
        else {
            // The next start finds key_n_first set and runs the daily check.
            SharedPreferences.Editor editor_t = pref.edit();
            editor_t.putInt("key_n_first",100);
            editor_t.commit();
        }

    }


    /**
     * Always returns true, so every caller that checks it proceeds.
     */
    public final boolean canProceed() {
        return true;
    }

    /**
     * Binds every menu item into its field and installs the listeners; the mode switches rely on
     * these fields. Returning true shows the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.actionbarmenu, menu);

        searchMenuItem = menu.findItem(R.id.search);
        // Collapsing the search item runs quitSearch, which restarts this activity. Expanding it
        // moves focus to the query field.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                return quitSearch();
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // requestFocusFromTouch fires the focus listener below, which shows the keyboard
                // and enters search mode.
                searchView.requestFocusFromTouch();
                return true;
            }
        });

        searchView = (SearchView)searchMenuItem.getActionView();
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(getString(R.string.msg_query_hint));
        // Text changes return true without filtering, so the list is filtered only on submit
        // through runSearch.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
            @Override
            public boolean onQueryTextSubmit(String query) {
                return runSearch(query);
            }
        });
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    KeyboardHelper.showKeyboard(MainListActivity.this);

                    // Search mode hides the button and the other menu items until quitSearch
                    // restarts the activity.
                    switchToSearchMode(true);
                }
            }
        });


        checkAllItem = menu.findItem(R.id.checkall);
        deleteCheckedItem = menu.findItem(R.id.deletechecked);
        cancelDeleteItem = menu.findItem(R.id.canceldelete);

        // One shared listener sends the three select-mode items to handleMenuItem, which branches
        // on the item id.
        MenuItem.OnMenuItemClickListener menuItemClickListener = new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item){
                return handleMenuItem(item);
            }
        };
        checkAllItem.setOnMenuItemClickListener(menuItemClickListener);
        deleteCheckedItem.setOnMenuItemClickListener(menuItemClickListener);
        cancelDeleteItem.setOnMenuItemClickListener(menuItemClickListener);

        rewardCoinItem = menu.findItem(R.id.reward_coin);
        rewardCoinItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return showRewardInfoDialog();
            }
        });

        noticeItem = menu.findItem(R.id.data_notice);
        noticeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return showNoticeDialog();
            }
        });


        restoreItem = menu.findItem(R.id.data_restore);
        restoreItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return showReviewDialog();
            }
        });

        mediaVolumeItem = menu.findItem(R.id.media_volume);
        SharedPreferences sharedPreferences_onoff=getSharedPreferences("pref_media_volume_card" ,MODE_PRIVATE);
        int self_onoff= sharedPreferences_onoff.getInt("key_val_onoff",0);
        // The title follows the stored mute flag. A value of 0 or less shows title_vol_ban, the
        // offer to mute; any other value shows title_vol_per, the offer to restore.
        if(self_onoff<=0){
            mediaVolumeItem.setTitle(getString(R.string.title_vol_ban));
        }else{
            mediaVolumeItem.setTitle(getString(R.string.title_vol_per));
        }
        mediaVolumeItem = menu.findItem(R.id.media_volume);
        mediaVolumeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The flag is read again on every click because the two dialogs change it.
                SharedPreferences sharedPreferences_onoff=getSharedPreferences("pref_media_volume_card" ,MODE_PRIVATE);
                int self_onoff= sharedPreferences_onoff.getInt("key_val_onoff",0);
                if(self_onoff<=0){
                    return showMediaVolumeMuteDialog();
                }else{
                    return showMediaVolumeRestoreDialog();
                }

            }
        });

        versionItem = menu.findItem(R.id.version);
        // Appends the version text from PackageManagerUtils.getVersions to the label.
        versionItem.setTitle(getString(R.string.label_app_version) + " " + PackageManagerUtils.getVersions(getPackageManager(), getPackageName()));


        return true;
    }

    /**
     * Always returns true, so the click counts as handled even for an id not listed.
     */
    public final boolean handleMenuItem(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.checkall:
                refreshItemChecks();
                break;
            case R.id.deletechecked:
                deleteSelectedDocuments();
                break;
            case R.id.canceldelete:
                switchSelectMode(false, true);
                break;
        }
        return true;
    }

    /**
     * With nothing selected, it shows a toast and leaves select mode without asking. Otherwise it
     * asks for confirmation before deleting.
     */
    public final void deleteSelectedDocuments() {
        final Set<Integer> selectedIds = documentAdapter.getSelectedIds();
        if (selectedIds.isEmpty()) {
            Toast.makeText(this, R.string.msg_no_document_to_delete, Toast.LENGTH_SHORT).show();
            switchSelectMode(false, true);
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.title_delete_documents)
                .setMessage(R.string.question_confirm_delete_documents)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.label_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DatabaseHelper.deleteDocuments(MainListActivity.this, selectedIds);
                        Toast.makeText(MainListActivity.this, R.string.msg_delete_completed, Toast.LENGTH_SHORT).show();
                        // invalidate is false because reloadList, called right after, replaces the
                        // adapter and redraws anyway.
                        switchSelectMode(false, false);
                        reloadList(true, true);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.label_cancel, null)
                .show();
    }

    /**
     * Called by the adapter while it binds a date group that grew since it was last bound. The
     * list is reloaded after the binding pass, keeping the expanded groups.
     */
    public void onGroupCountIncreased() {
        // Posting defers the reload until the adapter that called this method has finished binding
        // its view. reloadList(true, false) brings back the expanded groups but does not force
        // group 0 open.
        expandableListView.post(new Runnable() {
            @Override
            public void run() {
                reloadList(true, false);
            }
        });
    }

    /**
     * Fills in thumbnails for the visible rows only, walking the list's child views and their
     * ChildViewHolder tags. Rows whose holder is already marked loaded are skipped.
     */
    public final void refreshThumbnails() {
        pendingThumbnailUpdate = false;

        int childCount = expandableListView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            Object tag = expandableListView.getChildAt(i).getTag();
            if (DocumentListAdapter.ChildViewHolder.class.isInstance(tag)) {
                DocumentListAdapter.ChildViewHolder holder = (DocumentListAdapter.ChildViewHolder) tag;
                if (!holder.isThumbLoaded()) {
                    CrossFadeDrawable drawable = holder.getThumbDrawable();
                    int kind = holder.getKind();
                    // Kinds other than 0, 1 and 3 get the error image instead of a photo
                    // thumbnail.
                    if (kind != 0 && kind != 1 && kind != 3) {
                        drawable.setEnd(documentAdapter.getErrorDrawable().getBitmap());
                        holder.setThumbnail(drawable);
                        drawable.startTransition(375);
                    } else {
                        FastBitmapDrawable thumbnail = ImageHelper.getThumbnail(this, holder.getId(), holder.getPhotoUri());
                        // Compared by identity with the shared NULL_DRAWABLE marker.
                        if (thumbnail == FastBitmapDrawable.NULL_DRAWABLE) {
                            // no stored thumbnail, fall back to the default image
                            drawable.setEnd(documentAdapter.getErrorDrawable().getBitmap());
                            holder.setThumbnail(drawable);
                            drawable.startTransition(375);
                        } else {
                            try {
                                // A null bitmap or an exception leaves the placeholder in place.
                                if (thumbnail.getBitmap() != null) {
                                    drawable.setEnd(thumbnail.getBitmap());
                                    holder.setThumbnail(drawable);
                                    drawable.startTransition(375);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                    // Marked loaded even when no image was set, so the row is not retried until
                    // its holder is reset.
                    holder.setThumbLoaded(true);
                }
            }
        }

        // Redraws the list so the started transitions become visible.
        expandableListView.invalidate();
    }

    /**
     * Selects every document in every group, collapsed groups included, by creating each child's
     * view only to reach its holder.
     */
    public final void refreshItemChecks() {
        int groupCount = documentAdapter.getGroupCount();
        for (int groupPosition = 0; groupPosition < groupCount; groupPosition++) {
            int childrenCount = documentAdapter.getChildrenCount(groupPosition);
            for (int childPosition = 0; childPosition < childrenCount; childPosition++) {
                View itemView = documentAdapter.getChildView(groupPosition, childPosition, false, null, null);
                DocumentListAdapter.ChildViewHolder selectableDocument = (DocumentListAdapter.ChildViewHolder)itemView.getTag();
                documentAdapter.updateChildSelection(selectableDocument, true);
            }
        }

        // invalidateViews rebinds the visible rows so their check marks show.
        expandableListView.invalidateViews();
    }

    /**
     * Example: cameras [FULL, LEGACY] below API 26 give true for the first and false for the
     * second, so the result is false. From API 26 the loop stops at the first FULL or LIMITED
     * camera and returns true. No cameras, or an access error, gives false.
     */
    public final boolean hasCamera2Support() {
        CameraManager mgr = (CameraManager)getSystemService(Context.CAMERA_SERVICE);

        int cnt = 0;

        try {
            String[] ids = mgr.getCameraIdList();
            cnt = ids.length;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (AssertionError e) {
            e.printStackTrace();
        }

        boolean camera2Support = false;

        if (cnt == 0) {
            camera2Support = false;
        }
        else {
            for (int i = 0; i < cnt; i++) {
                boolean allow = allowCamera2Support(i);

                if (allow) {
                    camera2Support = true;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        break;
                    }
                }
                else {
                    camera2Support = false;
                }
            }
        }

        return camera2Support;
    }


    /**
     * Reads the camera list again and takes the hardware level of the camera at index cameraNum in
     * that list.
     */
    public boolean allowCamera2Support(int cameraNum) {
        CameraManager mgr = (CameraManager)getSystemService(Context.CAMERA_SERVICE);

        boolean isAllowed = false;

        try {
            String[] ids = mgr.getCameraIdList();
            CameraCharacteristics characteristics = mgr.getCameraCharacteristics(ids[cameraNum]);

            int supportLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

            // Only FULL and LIMITED count; LEGACY and every other level give false.
            switch (supportLevel) {
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                    isAllowed = true;
                    break;

                default:
                    isAllowed = false;
                    break;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
            isAllowed = false;
        }

        return isAllowed;
    }

    /**
     * Shows a refusal dialog when sending to the recognition server has been turned off; the
     * completion callbacks turn it off when the service reports itself disabled. Otherwise it
     * lists five actions whose positions match the cases below.
     */
    public final void showScanChoice() {
        if(!PreferenceHelper.isEnabledToSendMmsToServer(this)) {
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_cloud_off_black_24dp)
                    .setTitle(R.string.title_ocr_service_unable)
                    .setMessage(R.string.msg_ocr_service_unable)
                    .show();

            return ;
        }

        // every recognition needs at least one coin, otherwise the reward dialog is shown
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_choose_action_for_new_document)
                .setIcon(android.R.drawable.ic_menu_camera)
                .setItems(
                        new CharSequence[] {
                                getString(R.string.label_run_camera2),
                                getString(R.string.label_pick_from_gallery2),
                                getString(R.string.label_run_camera),
                                "표인식 (엑셀저장)",
                                getString(R.string.label_run_reward)
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The index follows the items array: 0 document scanner, 1
                                // gallery, 2 camera, 3 table capture, 4 reward info.
                                switch (which) {
                                    case 0:
                                        // The balance is read fresh on each choice, so a reward
                                        // earned a moment ago counts.
                                        if (getSharedPreferences("pref_reward_ko_card",MODE_PRIVATE).getInt("key_coin_remain",0)<=0) {
                                            showRewardInfoDialog();
                                        } else{
                                            startScanDoc();
                                        }
                                        dialog.dismiss();
                                        break;

                                    case 1:
                                        if (getSharedPreferences("pref_reward_ko_card",MODE_PRIVATE).getInt("key_coin_remain",0)<=0) {
                                            showRewardInfoDialog();
                                        } else{
                                            startGalleryPick();
                                        }
                                        dialog.dismiss();
                                        break;

                                    case 2:
                                        if (getSharedPreferences("pref_reward_ko_card",MODE_PRIVATE).getInt("key_coin_remain",0)<=0) {
                                            showRewardInfoDialog();
                                        } else{
                                            startCameraCapture();
                                        }
                                        dialog.dismiss();
                                        break;

                                    case 3:
                                        if (getSharedPreferences("pref_reward_ko_card",MODE_PRIVATE).getInt("key_coin_remain",0)<=0) {
                                            showRewardInfoDialog();
                                        } else{
                                            startTableCapture();
                                        }
                                        dialog.dismiss();
                                        break;

                                    case 4:
                                        showRewardInfoDialog();
                                        break;
                                }
                            }
                        })
                .show();
    }

    /**
     * Opens group 0 with an animation, but only while the list is scrolled to its top. An empty
     * adapter is left alone.
     */
    public void expandFirstGroup() {
        if (documentAdapter.isEmpty()) {
            return;
        }

        if (expandableListView.getFirstVisiblePosition() < 1) {
            expandableListView.expandGroup(0, true);
        }
    }

    /**
     * Queries the _data column, which holds a file path, and returns its value from the first row;
     * no row gives null. The cursor is closed in finally on every path.
     */
    public final String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {"_data"};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException when the provider has no
                // _data column, and that exception is not caught here.
                return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Builds the first adapter with no search and no group filter and installs all the list
     * listeners. It also runs again after permission answers and results 1006 and 1007.
     */
    public final void setupList() {
        expandableListView = findViewById(R.id.list);

        Cursor cursor = DatabaseHelper.getGroups(this, null, null);
        // The old adapter is handed a null cursor before it is replaced.
        if (documentAdapter != null) documentAdapter.changeCursor(null);
        documentAdapter = new DocumentListAdapter(this, cursor, R.layout.item_list_document, R.layout.item_list_group, true);
        expandableListView.setAdapter(documentAdapter);
        expandableListView.setLongClickable(true);
        // A long click enters select mode. Returning true from the handler consumes the event.
        expandableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return handleGroupLongClick(view, position);
            }
        });
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                return handleChildClick(v);
            }
        });
        // The scroll and touch listeners together decide when thumbnails load.
        expandableListView.setOnScrollListener(new ListScrollListener());
        expandableListView.setOnTouchListener(new ListTouchListener());
        // Expand and collapse events keep expandedGroupIds in step with what the user sees.
        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                onGroupToggled(groupPosition, true);
            }
        });
        expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                onGroupToggled(groupPosition, false);
            }
        });

        // The empty view is shown instead of the list whenever the adapter has no groups.
        View emptyView = findViewById(R.id.empty_view);
        expandableListView.setEmptyView(emptyView);

        expandFirstGroup();
    }

    /**
     * Turns a picked Uri into a file path that BitmapFactory can open. Document Uris are resolved
     * by provider (external storage, downloads, media), other content Uris through the _data
     * column, and file Uris directly. Returns null when no path is found.
     */
    public String getRealPathFromUri(Uri uri) {
        int sdkInt = Build.VERSION.SDK_INT;
        boolean isDocumentUri = DocumentsContract.isDocumentUri(this, uri);
        Uri contentUri = null;

        if (isDocumentUri) {
            if (isExternalStorageDocument(uri)) {
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                // Example: the id "primary:Pictures/a.jpg" splits into "primary" and
                // "Pictures/a.jpg" and yields the external storage directory plus
                // "/Pictures/a.jpg".
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }

                // secondary volume (e.g. SD card): resolve its path through the hidden StorageVolume.getPath()
                try {
                    StorageManager storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
                    List<StorageVolume> volumes = sdkInt >= Build.VERSION_CODES.N ? storageManager.getStorageVolumes() : null;
                    Method getPathMethod = Class.forName("android.os.storage.StorageVolume").getDeclaredMethod("getPath");
                    getPathMethod.setAccessible(true);
                    // Uses the second entry of getStorageVolumes. Below API 24 the list is null,
                    // the call throws, and null is returned.
                    return (String) getPathMethod.invoke(volumes.get(1)) + "/" + split[1];
                } catch (Exception e) {
                    return null;
                }
            }

            // From API 28 the document id is looked up as a MediaStore image _id. Older releases
            // parse it as a long for the public downloads Uri; a non-numeric id gives null.
            if (isDownloadsDocument(uri)) {
                if (sdkInt >= Build.VERSION_CODES.P) {
                    String documentId = DocumentsContract.getDocumentId(uri);
                    return getDataColumn(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[]{documentId});
                }
                String documentId = DocumentsContract.getDocumentId(uri);
                try {
                    return getDataColumn(this, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(documentId)), null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            }

            // Example: "image:42" selects the images table and queries _id = 42.
            if (isMediaDocument(uri)) {
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                String type = split[0];
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                return getDataColumn(this, contentUri, "_id=?", new String[]{split[1]});
            }
        } else {
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                // For this authority the path is taken from the last path segment instead of a
                // query.
                if (isGooglePhotosUri(uri)) {
                    return uri.getLastPathSegment();
                }
                return getDataColumn(this, uri, null, null);
            }

            // A file Uri already carries its path.
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }
        }

        return null;
    }

    /**
     * Each successful load replaces rewardedAd. The dismiss callback below starts the next load,
     * so a fresh ad is requested after every viewing.
     */
    public final void loadRewardAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(this, rewardAdUnitId, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull RewardedAd ad) {
                rewardedAd = ad;
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Requests the next ad once the user closes the current one.
                        loadRewardAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Cleared as soon as the ad shows, so the same ad cannot be shown twice.
                        rewardedAd = null;
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // A failed load leaves rewardedAd null, and the reward buttons then do nothing.
                rewardedAd = null;
            }
        });
    }


    /**
     * Routes results by request code. 2099 comes from ScanActivity, 12099 from table capture,
     * 21099 from the document scanner, 71001 from the photo screen, 1001 from the camera and 1002
     * from the gallery. 1003, 1004, 1005 and 71004 come back from the result and document screens
     * and reload the list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 2099: {
                if (resultCode == RESULT_OK) {

                    // The scanner returns its file as the "scannedResult" parcelable; a missing
                    // one shows an I/O error.
                    Uri fileUri = data.getExtras().getParcelable("scannedResult");

                    if (fileUri == null) {
                        new AlertDialog.Builder(MainListActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.title_io_error)
                                .setMessage(R.string.msg_cannot_create_image_file)
                                .show();
                        return;
                    }

                    String fileRealPath = ImageHelper.getRealPathFromURI(MainListActivity.this, fileUri);

                    if (fileRealPath == null) {
                        new AlertDialog.Builder(MainListActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.title_io_error)
                                .setMessage(R.string.msg_cannot_find_image_file)
                                .show();
                        return;
                    }

                    // Stored so that the completion callback deletes the scanned file after
                    // recognition.
                    imagePath = fileRealPath;

                    Bitmap originBitmap = decodeBitmapScaled(fileRealPath, OCRTask.MAX_BITMAP_WIDTH_OR_HEIGHT);

                    // portrait scans are turned to landscape before recognition
                    if (originBitmap.getHeight() > originBitmap.getWidth()) {
                        // Example: a 600x900 scan is rotated 90 degrees to 900x600. Landscape and
                        // square images pass unchanged.
                        Matrix matrix = new Matrix();
                        matrix.postRotate(90.0f);
                        originBitmap = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), matrix, true);
                    }

                    // This path passes locale 0; the camera and gallery paths pass 1.
                    startOcr(originBitmap, 0);
                }
                break;
            }

            // Table capture result. startTableCapture normally sets imagePath, so data is
            // consulted only when imagePath is null.
            case 12099: {
                if (resultCode == RESULT_OK) {

                    if (imagePath == null) {

                        if (data == null) {
                            AlertHelper.showErrorDialog(MainListActivity.this, R.string.title_io_error, R.string.msg_invalid_captured_information);
                            return;
                        }

                        Uri fileUri = data.getData();
                        if (fileUri == null) {
                            AlertHelper.showErrorDialog(MainListActivity.this, R.string.title_io_error, R.string.msg_cannot_create_image_file);
                            return;
                        }

                        String fileRealPath = ImageHelper.getRealPathFromURI(MainListActivity.this, fileUri);

                        if (fileRealPath == null) {
                            AlertHelper.showErrorDialog(MainListActivity.this, R.string.title_io_error, R.string.msg_cannot_find_image_file);

                            return;
                        } else {
                            imagePath = fileRealPath;
                        }
                    }

                    DebugUtil.d(TAG, MessageFormat.format("촬영 완료 : 파일 경로[{0}]", imagePath));

                    // The table task receives the file path as well as the bitmap.
                    startTblOcr(decodeBitmapScaled(imagePath, TBLOCRTask.MAX_BITMAP_WIDTH_OR_HEIGHT), imagePath);
                }
                break;
            }

            // Document scanner result from startScanDoc or startScanIDPhoto, decoded to the OCR
            // size limit.
            case 21099: {
                if (resultCode == RESULT_OK) {
                    if (imagePath == null) {

                        if (data == null) {
                            AlertHelper.showErrorDialog(MainListActivity.this, R.string.title_io_error, R.string.msg_invalid_captured_information);
                            return;
                        }

                        Uri fileUri = data.getData();
                        if (fileUri == null) {
                            new AlertDialog.Builder(MainListActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(R.string.title_io_error)
                                    .setMessage(R.string.msg_cannot_create_image_file)
                                    .show();
                            return;
                        }

                        String fileRealPath = ImageHelper.getRealPathFromURI(MainListActivity.this, fileUri);

                        if (fileRealPath == null) {
                            new AlertDialog.Builder(MainListActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(R.string.title_io_error)
                                    .setMessage(R.string.msg_cannot_find_image_file)
                                    .show();
                            return;
                        }
                        imagePath = fileRealPath;
                    }

                    DebugUtil.d(TAG, MessageFormat.format("촬영 완료 : 파일 경로[{0}]", imagePath));

                    Bitmap scaledBitmap = decodeBitmapScaled(imagePath, OCRTask.MAX_BITMAP_WIDTH_OR_HEIGHT);
                    if (data.getExtras().getString("success_value").equals("success")) {
                        startOcr(scaledBitmap, 0);
                    } else {
                        startOcr(scaledBitmap, 0);
                    }
                }
                break;
            }

            // Photo screen result from startPhoto. The image is decoded with decodeBitmapSampled,
            // and photo recognition runs only when "success_value" equals "success".
            case 71001: {
                if (resultCode == RESULT_OK) {
                    if (imagePath == null) {

                        if (data == null) {
                            AlertHelper.showErrorDialog(MainListActivity.this, R.string.title_io_error, R.string.msg_invalid_captured_information);
                            return;
                        }

                        Uri fileUri = data.getData();
                        if (fileUri == null) {
                            new AlertDialog.Builder(MainListActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(R.string.title_io_error)
                                    .setMessage(R.string.msg_cannot_create_image_file)
                                    .show();
                            return;
                        }

                        String fileRealPath = ImageHelper.getRealPathFromURI(MainListActivity.this, fileUri);

                        if (fileRealPath == null) {
                            new AlertDialog.Builder(MainListActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(R.string.title_io_error)
                                    .setMessage(R.string.msg_cannot_find_image_file)
                                    .show();
                            return;
                        }
                        imagePath = fileRealPath;
                    }

                    DebugUtil.d(TAG, MessageFormat.format("촬영 완료 : 파일 경로[{0}]", imagePath));

                    Bitmap sampledBitmap = decodeBitmapSampled(imagePath, 3024);
                    if (data.getExtras().getString("success_value").equals("success")) {
                        startPhotoOcr(sampledBitmap, 0);
                    }
                }
                break;
            }

            // Return from the photo result screen opened by onPHOTOCompletedEvent. The list is
            // reloaded whatever the result code.
            case 71004:
                reloadList(true, true);
                break;

            // Only a successful result reloads the list.
            case 5001:
            case 5002:
                if (resultCode == RESULT_OK) {
                    reloadList(true, true);
                }
                break;

            // Camera result from startCameraCapture; recognition runs with locale 1.
            case 1001: {
                if (resultCode == RESULT_OK) {
                    if (imagePath == null) {

                        if (data == null) {
                            AlertHelper.showErrorDialog(MainListActivity.this, R.string.title_io_error, R.string.msg_invalid_captured_information);
                            return;
                        }

                        Uri fileUri = data.getData();
                        if (fileUri == null) {
                            new AlertDialog.Builder(MainListActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(R.string.title_io_error)
                                    .setMessage(R.string.msg_cannot_create_image_file)
                                    .show();
                            return;
                        }

                        String fileRealPath = ImageHelper.getRealPathFromURI(MainListActivity.this, fileUri);

                        if (fileRealPath == null) {
                            new AlertDialog.Builder(MainListActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(R.string.title_io_error)
                                    .setMessage(R.string.msg_cannot_find_image_file)
                                    .show();
                            return;
                        }
                        imagePath = fileRealPath;
                    }

                    DebugUtil.d(TAG, MessageFormat.format("촬영 완료 : 파일 경로[{0}]", imagePath));

                    startOcr(decodeBitmapScaled(imagePath, OCRTask.MAX_BITMAP_WIDTH_OR_HEIGHT), 1);
                }
                break;
            }

            // Gallery pick result; only one image is accepted.
            case 1002: {
                if (resultCode == RESULT_OK) {
                    if (data == null) {
                        AlertHelper.showErrorDialog(MainListActivity.this, R.string.title_load_image_failed, R.string.msg_invalid_selected_gallery_image_information);
                        return;
                    }

                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        // Picking more than one image shows the limit dialog and stops.
                        if (clipData.getItemCount() > 1) {
                            showOverCount();
                            break;
                        }

                        // With exactly one item the loop runs once; an empty clip starts nothing.
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            String realPath = getRealPathFromUri(data.getClipData().getItemAt(i).getUri());
                            if (TextUtils.isEmpty(realPath)) {
                                AlertHelper.showErrorDialog(MainListActivity.this, R.string.title_load_image_failed, R.string.msg_cannot_load_image_from_gallery);
                                return;
                            }
                            startOcr(decodeBitmapScaled(realPath, OCRTask.MAX_BITMAP_WIDTH_OR_HEIGHT), 1);
                        }
                        break;
                    }

                    // A single pick carries its Uri in getData instead of ClipData.
                    String realPath = getRealPathFromUri(data.getData());
                    if (TextUtils.isEmpty(realPath)) {
                        AlertHelper.showErrorDialog(MainListActivity.this, R.string.title_load_image_failed, R.string.msg_cannot_load_image_from_gallery);
                        return;
                    }
                    startOcr(decodeBitmapScaled(realPath, OCRTask.MAX_BITMAP_WIDTH_OR_HEIGHT), 1);
                }
                break;
            }

            // 1003 returns from the table screens and 1004 from the card result screen. The list
            // is reloaded, and the handleBackNavigation(false) call after it does nothing.
            case 1003:
            case 1004:
                reloadList(true, true);
                handleBackNavigation(false);
                break;

            // Return from a document viewer opened by handleChildClick.
            case 1005:
                reloadList(true, true);
                break;

            case 1006:
                DebugUtil.v(TAG, "check again for write setting!");
                // Finishes when writing system settings is still not allowed on API 23 and later.
                // canProceed returns true, so the list is then set up in either case.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
                    finish();
                }
                if (canProceed()) {
                    setupList();
                    fab.setClickable(true);
                }
                break;

            // A result other than OK closes the activity; OK builds the list.
            case 1007:
                if (resultCode != RESULT_OK) {
                    finish();
                    return;
                }
                setupList();
                fab.setClickable(true);
                break;

            // Result 1008 always closes the activity.
            case 1008:
                finish();
                break;
        }
    }

    /**
     * In normal mode handleBackNavigation returns false, so back closes the activity. In select
     * mode back only leaves select mode. In search mode nothing is done here.
     */
    @Override
    public void onBackPressed() {

        switch (getMode()) {
            case normal:
                if (!handleBackNavigation(true)) {
                    finish();
                }
                break;

            case select:
                switchSelectMode(false, true);
                break;

            default:
                break;
        }
    }

    /**
     * Shows ScanFragment over R.id.content with the picked Uri under "selectedBitmap". Adding it
     * to the back stack lets back remove the fragment.
     */
    @Override
    public void onBitmapSelect(Uri uri) {
        Fragment fragment = new ScanFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("selectedBitmap", uri);
        fragment.setArguments(bundle);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.content, fragment);
        transaction.addToBackStack(ScanFragment.class.toString());
        transaction.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hands the adapter a null cursor so it lets go of the current one.
        if (documentAdapter != null) documentAdapter.changeCursor(null);

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // give back the media volume that was muted from the menu
        SharedPreferences sharedPreferences_media = getSharedPreferences("pref_media_volume_card", MODE_PRIVATE);
        int self_val = sharedPreferences_media.getInt("key_pre_val", 0);
        // The flag stays set, so the next start still offers restoring in the menu.
        if (sharedPreferences_media.getInt("key_val_onoff", 0) > 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, self_val, AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * Always returns false; onBackPressed then finishes, and the 1003/1004 path ignores the value.
     */
    public final boolean handleBackNavigation(boolean confirm) {
        return false;
    }

    /**
     * Answers request 1000 from onCreate. When every permission is granted, the list is built.
     */
    @Override
    public void onPermissionGrantedEvent(int requestCode, List<String> notGrantedPermissions) {
        if (requestCode == 1000) {
            if (notGrantedPermissions.isEmpty()) {
                setupList();
                fab.setClickable(true);
            } else {
                StringBuilder sb = new StringBuilder();
                for (String permission : notGrantedPermissions) {
                    if (sb.length() > 0) sb.append(", ");
                    sb.append(permission);
                }

                DebugUtil.e("test999", MessageFormat.format("permission not granted! [{0}]", sb.toString()));
                DebugUtil.isDebuggable();

                // On API 23 exactly, sb equals the single name CHANGE_NETWORK_STATE only when that
                // was the sole denial, and the list is then still built; any other denial
                // finishes. For example, CHANGE_NETWORK_STATE and CALL_PHONE both missing join
                // into a longer string and finish. API 24 to 32 finish on any denial, and from API
                // 33 a denial neither finishes nor builds the list.
                int sdkInt = Build.VERSION.SDK_INT;
                if (sdkInt == Build.VERSION_CODES.M) {
                    if (sb.toString().equals("android.permission.CHANGE_NETWORK_STATE")) {
                        if (canProceed()) {
                            setupList();
                            fab.setClickable(true);
                        }
                    } else {
                        finish();
                    }
                } else if (sdkInt < Build.VERSION_CODES.TIRAMISU) {
                    finish();
                }
            }
        }
    }

    /**
     * Static, so it holds no reference to an activity; the activity arrives in msg.obj.
     */
    public static class UiHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 1:

                    // msg.obj is always the activity that queued the message, so the refresh runs
                    // against that instance.
                    MainListActivity instance = (MainListActivity) msg.obj;

                    instance.refreshThumbnails();
                    break;
            }
        }
    }

    /**
     * Watches for the end of a fling to queue a thumbnail refresh.
     */
    public class ListScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int newState) {
            // Only the move out of FLING queues a refresh. A new fling cancels any queued one, so
            // thumbnails do not load during a fling.
            if (scrollState == SCROLL_STATE_FLING && newState != SCROLL_STATE_FLING) {
                // fling ended: refresh thumbnails, delayed while the finger is still down
                Message message = thumbnailHandler.obtainMessage(1, MainListActivity.this);
                thumbnailHandler.removeMessages(1);
                // For example, a fling that ends after the finger is lifted refreshes at once,
                // while a fling stopped by a touching finger waits 550 ms.
                thumbnailHandler.sendMessageDelayed(message, touchReleased ? 0L : 550L);
                pendingThumbnailUpdate = true;
            } else if (newState == SCROLL_STATE_FLING) {
                pendingThumbnailUpdate = false;
                thumbnailHandler.removeMessages(1);
            }

            // Stored after the comparison, so the next call sees this state as the previous one.
            scrollState = newState;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    }

    /**
     * Returns false so the list still scrolls and clicks as usual; the listener only records
     * whether the finger is up.
     */
    public class ListTouchListener implements View.OnTouchListener {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            touchReleased = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
            // A release during a fling is left to the scroll listener, which queues the refresh
            // once the fling ends.
            if (touchReleased && scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                scheduleThumbnailUpdate();
            }
            return false;
        }
    }

    /**
     * Builds a fresh group view only to read its id. Positions shift when the list reloads; the
     * ids stay the same.
     */
    public final void onGroupToggled(int groupPosition, boolean expanded) {
        View view = documentAdapter.getGroupView(groupPosition, expanded, null, null);
        DocumentListAdapter.GroupViewHolder groupHolder = (DocumentListAdapter.GroupViewHolder)view.getTag();
        int groupId = groupHolder.getDate();

        if (expanded) {
            // The contains check only avoids a repeated log line; the set would ignore a duplicate
            // anyway.
            if (expandedGroupIds.contains(groupId) == false) {
                DebugUtil.d(TAG, MessageFormat.format("리스트 그룹 [at {0}] 확장됨 : group id[{1}]", groupPosition, groupId));
                expandedGroupIds.add(groupId);
            }
        }
        else {
            DebugUtil.d(TAG, MessageFormat.format("리스트 그룹 [at {0}] 축소됨 : group id[{1}]", groupPosition, groupId));
            expandedGroupIds.remove(groupId);
        }
    }

    /**
     * Enters select mode first, which clears any earlier selection. A long click on a group
     * selects all its children; a long click on a child toggles that child. Always returns true.
     */
    public final boolean handleGroupLongClick(View view, int flatPosition) {
        if (mode != Mode.select) {
            switchToSelectMode();
        }

        // The flat position counts group rows and child rows together; the packed position says
        // which kind was clicked.
        long packedPosition = expandableListView.getExpandableListPosition(flatPosition);
        int type = ExpandableListView.getPackedPositionType(packedPosition);

        switch (type) {
            case ExpandableListView.PACKED_POSITION_TYPE_GROUP:
                int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
                int childCount = documentAdapter.getChildrenCount(groupPosition);
                for (int i = 0; i < childCount; i++) {
                    View childView = documentAdapter.getChildView(groupPosition, i, false, null, null);
                    DocumentListAdapter.ChildViewHolder childHolder = (DocumentListAdapter.ChildViewHolder)childView.getTag();

                    // Already checked children are skipped, so no selection is applied twice.
                    if (childHolder.isChecked() == false)
                        documentAdapter.updateChildSelection(childHolder, true);
                }
                break;

            case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
                DocumentListAdapter.ChildViewHolder childHolder = (DocumentListAdapter.ChildViewHolder)view.getTag();
                documentAdapter.toggleChildSelection(childHolder);
                break;
        }

        // Rebinds the visible rows so the new check marks show.
        expandableListView.invalidateViews();
        return true;
    }

    /**
     * Clears the query and reloads, then starts a new instance of this activity and finishes the
     * current one. The new instance rebuilds the menu and starts in normal mode.
     */
    public final boolean quitSearch() {
        searchQuery = null;
        searchView.clearFocus();

        reloadList(true, true);

        DebugUtil.d(TAG, "검색창 닫힘");

        startActivity(new Intent(MainListActivity.this, MainListActivity.class));
        finish();
        return true;
    }

    /**
     * Stores the query for reloadList and moves focus away from the query field. Returning true
     * tells the SearchView the submit was handled, so it runs no default action.
     */
    public final boolean runSearch(String queryText) {
        searchQuery = queryText;
        searchView.clearFocus();

        reloadList(true, true);

        DebugUtil.d(TAG, MessageFormat.format("검색 실행 : 검색식 [{0}]", queryText));
        return true;
    }

    /**
     * Builds a new adapter over a fresh group cursor for the current query and filter, then
     * re-expands the remembered groups and, when asked, group 0. Example: reloadList(true, false)
     * keeps the open groups; reloadList(true, true) also opens the first group.
     */
    public void reloadList(boolean retainExpandedGroups, boolean processFirstExpand) {

        Cursor cursor = DatabaseHelper.getGroups(this, searchQuery, groupFilter);
        // The old adapter gets a null cursor before it is dropped.
        if (documentAdapter != null) documentAdapter.changeCursor(null);
        documentAdapter = new DocumentListAdapter(this, cursor, R.layout.item_list_document, R.layout.item_list_group, true, searchQuery, groupFilter);
        expandableListView.setAdapter(documentAdapter);
        expandableListView.invalidate();

        // An empty result skips both steps and leaves expandedGroupIds as it was for the next
        // reload.
        if (documentAdapter.getGroupCount() > 0) {
            if (retainExpandedGroups)
                restoreExpandedGroups();

            if (processFirstExpand)
                expandableListView.expandGroup(0);
        }
    }

    /**
     * Example: remembered ids {5, 9} and current groups {9, 12}. Group 9 is expanded and 5 is
     * pruned by removeStaleGroupIds.
     */
    public final void restoreExpandedGroups() {
        if (expandedGroupIds.isEmpty()) {
            return;
        }

        Set<Integer> currentGroupIds = new HashSet<>();
        int groupCount = documentAdapter.getGroupCount();
        for (int groupPosition = 0; groupPosition < groupCount; groupPosition++) {
            View view = documentAdapter.getGroupView(groupPosition, false, null, null);
            DocumentListAdapter.GroupViewHolder groupHolder = (DocumentListAdapter.GroupViewHolder)view.getTag();
            int groupId = groupHolder.getDate();

            DebugUtil.d(TAG, MessageFormat.format("그룹 확장 상태 유지 : 현재 그룹 id[{0}]", groupId));
            if (expandedGroupIds.contains(groupId)) {
                DebugUtil.d(TAG, MessageFormat.format("그룹 확장 상태 유지 : 기존 확장 리스트[at {0}] 에 포함된 id[{1}] :: 확장 실행", groupPosition, groupId));
                expandableListView.expandGroup(groupPosition);
            }

            currentGroupIds.add(groupId);
        }

        removeStaleGroupIds(currentGroupIds);
    }

    /**
     * Collects stale ids first and removes them after the loop, because removing from
     * expandedGroupIds while iterating over it would throw ConcurrentModificationException. The
     * before and after id lists only feed the debug log.
     */
    public final void removeStaleGroupIds(Set<Integer> recentGroupIds) {
        Set<Integer> staleGroupIds = new HashSet<>();

        Iterator<Integer> groupIdIterator = expandedGroupIds.iterator();
        while (groupIdIterator.hasNext()) {
            int groupId = groupIdIterator.next();
            if (recentGroupIds.contains(groupId) == false) {
                DebugUtil.d(TAG, MessageFormat.format("사라진 그룹 확인 : group id[{0}]", groupId));
                staleGroupIds.add(groupId);
            }
        }

        if (staleGroupIds.isEmpty() == false) {
            StringBuilder idsBefore;

            idsBefore = new StringBuilder();
            for (int groupId : expandedGroupIds) {
                if (idsBefore.length() > 0) idsBefore.append(", ");
                idsBefore.append(Integer.toString(groupId));
            }

            expandedGroupIds.removeAll(staleGroupIds);

            StringBuilder idsAfter = new StringBuilder();
            for (int groupId : expandedGroupIds) {
                if (idsAfter.length() > 0) idsAfter.append(", ");
                idsAfter.append(Integer.toString(groupId));
            }

            DebugUtil.d(TAG, MessageFormat.format("사라진 그룹 삭제 group ids [ {0} ] >> [ {1} ]", idsBefore.toString(), idsAfter.toString()));
        }
    }

    public final boolean handleChildClick(View view) {
        // A row without a ChildViewHolder tag is consumed without any action.
        if (!DocumentListAdapter.ChildViewHolder.class.isInstance(view.getTag()))
            return true;
        DocumentListAdapter.ChildViewHolder childHolder = (DocumentListAdapter.ChildViewHolder)view.getTag();

        // Normal and search mode open the document; select mode toggles it.
        switch (mode) {

            case normal:
            case search:
                int docId = childHolder.getId();
                int srcType = childHolder.getKind();
                String spData = childHolder.getSummary();
                String calculatedAddress = childHolder.getContent();

                // the document kind decides which viewer is opened
                if (srcType == 0) {

                    // Kind 0 opens VoiceSingleDocumentActivity, kind 1 SingleDocumentActivity and
                    // kind 3 DocumentLoadTblActivity; any other kind opens nothing. The photo path
                    // may be null and is passed on as it is.
                    String imagePathForDoc = DatabaseHelper.getDocumentPhotoPath(this, docId);
                    if (imagePathForDoc != null) {
                        File f = new File(imagePathForDoc);
                        if (f.exists() == false) {
                            startActivityForResult(new Intent(MainListActivity.this, VoiceSingleDocumentActivity.class)
                                    .putExtra("extras.image", imagePathForDoc)
                                    .putExtra("addr_name", calculatedAddress)
                                    .putExtra("p_id", docId), 1005);
                            break;
                        }
                    }

                    startActivityForResult(new Intent(MainListActivity.this, VoiceSingleDocumentActivity.class)
                            .putExtra("extras.image", imagePathForDoc)
                            .putExtra("addr_name", calculatedAddress)
                            .putExtra("p_id", docId), 1005);


                } else if (srcType == 1) {

                    String imagePathForDoc = DatabaseHelper.getDocumentPhotoPath(this, docId);
                    if (imagePathForDoc != null) {
                        File f = new File(imagePathForDoc);
                        if (f.exists() == false) {
                            startActivityForResult(new Intent(MainListActivity.this, SingleDocumentActivity.class)
                                    .putExtra("extras.image", imagePathForDoc)
                                    .putExtra("addr_name", calculatedAddress)
                                    .putExtra("p_id", docId), 1005);
                            break;
                        }
                    }

                    startActivityForResult(new Intent(MainListActivity.this, SingleDocumentActivity.class)
                            .putExtra("extras.image", imagePathForDoc)
                            .putExtra("addr_name", calculatedAddress)
                            .putExtra("p_id", docId), 1005);

                } else if (srcType == 3) {

                    String imagePathForDoc = DatabaseHelper.getDocumentPhotoPath(this, docId);
                    if (imagePathForDoc != null) {
                        File f = new File(imagePathForDoc);
                        if (f.exists() == false) {
                            // The table screen receives the document id as a string, the stored
                            // summary as its text and the activity's last recorded job times. Its
                            // result code 1003 reloads the list.
                            startActivityForResult(new Intent(MainListActivity.this, DocumentLoadTblActivity.class)
                                    .putExtra("extras.doc_id",    Integer.toString(docId))
                                    .putExtra("extras.image",     imagePathForDoc)
                                    .putExtra("extras.ocr_text",  spData)
                                    .putExtra("extras.job_started", jobStartedTime)
                                    .putExtra("extras.ocr_completed", ocrCompletedTime),
                                    1003);
                            break;
                        }
                    }
                    startActivityForResult(new Intent(MainListActivity.this, DocumentLoadTblActivity.class)
                            .putExtra("extras.doc_id",      Integer.toString(docId))
                            .putExtra("extras.image",       imagePathForDoc)
                            .putExtra("extras.ocr_text",    spData)
                            .putExtra("extras.job_started", jobStartedTime)
                            .putExtra("extras.ocr_completed", ocrCompletedTime),
                            1003);

                }
                break;
            case select:
                documentAdapter.toggleChildSelection(childHolder);
                expandableListView.invalidateViews();
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Modal notice for picking more than one image; back and an outside touch do not close it.
     */
    public void showOverCount() {
        android.app.AlertDialog.Builder alert_over = new android.app.AlertDialog.Builder(MainListActivity.this);
        alert_over.setTitle(getString(R.string.voice_alert_msg_title3))
                .setMessage(getString(R.string.voice_alert_msg3))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.voice_alert_msg_close),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

        android.app.AlertDialog alert = alert_over.create();
        alert.show();
    }

    /**
     * Prepares a timestamped file and opens the in-app photo screen; the result arrives under
     * 71001.
     */
    public void startPhoto() {

        // Names follow JPEG_yyyyMMdd_HHmmss_.jpg, so two starts within the same second get the
        // same name.
        String fileName = "JPEG_" + new DateTime().toString(DateTimeFormat.forPattern("yyyyMMdd_HHmmss")) + "_";

        try {
            File storageDir = PathHelper.getAppImageDir();
            File imageFile = new File(storageDir, fileName + ".jpg");
            if (imageFile.exists() == true && imageFile.createNewFile() == false) {
                DebugUtil.e(TAG, MessageFormat.format("카메라 촬영 파일[{0}] 생성 실패", imageFile.getAbsolutePath()));
            }

            // Stored before the screen starts, so the result handler and the completion callback
            // know which file to use and then delete.
            imagePath = imageFile.getAbsolutePath();

            Intent cameraIntent = new Intent(MainListActivity.this, DocumentPhotoActivity.class)
                    .putExtra(MediaStore.EXTRA_OUTPUT, imagePath);
            startActivityForResult(cameraIntent, 71001);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts ScanActivity with the selectContent value; the scanned file returns under 2099.
     */
    public void startScan(int selectContent) {
        Intent intent = new Intent(this, ScanActivity.class);
        intent.putExtra("selectContent", selectContent);
        startActivityForResult(intent, 2099);
    }

    /**
     * Document scanner path, result 21099. startScanIDPhoto below does the same.
     */
    public void startScanDoc() {

        String fileName = "JPEG_" + new DateTime().toString(DateTimeFormat.forPattern("yyyyMMdd_HHmmss")) + "_";

        try {
            File storageDir = PathHelper.getAppImageDir();
            File imageFile = new File(storageDir, fileName + ".jpg");
            if (imageFile.exists() == true && imageFile.createNewFile() == false) {
                DebugUtil.e(TAG, MessageFormat.format("카메라 촬영 파일[{0}] 생성 실패", imageFile.getAbsolutePath()));
            }

            imagePath = imageFile.getAbsolutePath();

            Intent cameraIntent = new Intent(MainListActivity.this, DocumentScannerActivity.class)
                    .putExtra(MediaStore.EXTRA_OUTPUT, imagePath);
            startActivityForResult(cameraIntent, 21099);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void startScanIDPhoto() {

        String fileName = "JPEG_" + new DateTime().toString(DateTimeFormat.forPattern("yyyyMMdd_HHmmss")) + "_";

        try {
            File storageDir = PathHelper.getAppImageDir();
            File imageFile = new File(storageDir, fileName + ".jpg");
            if (imageFile.exists() == true && imageFile.createNewFile() == false) {
                DebugUtil.e(TAG, MessageFormat.format("카메라 촬영 파일[{0}] 생성 실패", imageFile.getAbsolutePath()));
            }

            imagePath = imageFile.getAbsolutePath();

            Intent cameraIntent = new Intent(MainListActivity.this, DocumentScannerActivity.class)
                    .putExtra(MediaStore.EXTRA_OUTPUT, imagePath);
            startActivityForResult(cameraIntent, 21099);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like startScan, but hands ScanActivity an image Uri instead of a selector.
     */
    public void startUriScan(Uri uri) {
        Intent intent = new Intent(this, ScanActivity.class);
        intent.putExtra("image_uri", uri);
        startActivityForResult(intent, 2099);
    }

    /**
     * Queues an immediate refresh in place of any queued one.
     */
    public final void scheduleThumbnailUpdate() {
        Message message = thumbnailHandler.obtainMessage(1, this);
        thumbnailHandler.removeMessages(1);
        pendingThumbnailUpdate = true;
        thumbnailHandler.sendMessage(message);
    }

    /**
     * Reads the consent marker; only 111 counts.
     */
    public final boolean isAdPermitted(boolean defaultValue) {
        return getSharedPreferences("pref_ads", MODE_PRIVATE).getInt("key_ad_111", 0) == 111;
    }

    /**
     * Synchronized with getMode, so reads and writes of mode are ordered across threads.
     */
    public final synchronized void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * Opens WebViewActivity and closes this screen.
     */
    public void openInfoPage() {
        startActivity(new Intent(this, WebViewActivity.class));
        finish();
    }

    /**
     * Toggles the button and the action items together; the select-mode items are left unchanged.
     */
    public final void switchToSearchMode(boolean search) {
        showFab(!search);
        rewardCoinItem.setVisible(!search);
        noticeItem.setVisible(!search);
        restoreItem.setVisible(!search);
        mediaVolumeItem.setVisible(!search);
        versionItem.setVisible(!search);
        searchMenuItem.setVisible(!search);

        // The previous mode is captured before the change, for the log line.
        Mode previousMode = getMode();
        Mode newMode = search ? Mode.search : Mode.normal;
        setMode(newMode);

        DebugUtil.d(TAG, MessageFormat.format("리스트 모드 변경 [검색] : 모드 [{0} >> {1}]", previousMode, newMode));
    }

    /**
     * Applies every visible change for entering or leaving select mode, then stores the new mode.
     * Leaving always returns to normal, never to search.
     */
    public final void switchSelectMode(boolean select, boolean invalidate) {
        setTitle(" " + getString(select ? R.string.title_main_select_mode : R.string.title_main));

        showFab(!select);
        searchMenuItem.setVisible(!select);
        DebugUtil.v(TAG, "검색 메뉴 " + (!select ? "show" : "hide"));

        // Collapsing the search item runs its collapse listener, which calls quitSearch.
        if (select && getMode() == Mode.search) {
            searchMenuItem.collapseActionView();
        }

        checkAllItem.setVisible(select);
        deleteCheckedItem.setVisible(select);
        cancelDeleteItem.setVisible(select);
        rewardCoinItem.setVisible(!select);
        noticeItem.setVisible(!select);
        restoreItem.setVisible(!select);
        mediaVolumeItem.setVisible(!select);
        versionItem.setVisible(!select);

        // Both entering and leaving clear the selection, so every select session starts empty.
        documentAdapter.clearSelection();

        // Callers that reload right afterwards pass false and skip this redraw.
        if (!select && invalidate) {
            expandableListView.invalidateViews();
        }

        Mode previousMode = getMode();
        Mode newMode = select ? Mode.select : Mode.normal;
        setMode(newMode);

        DebugUtil.d(TAG, MessageFormat.format("리스트 모드 변경 [선택] : 모드 [{0} >> {1}]", previousMode, newMode));
    }

    public final void switchToSelectMode() {
        switchSelectMode(true, true);
    }

    public final synchronized Mode getMode() {
        return mode;
    }

    public int getScrollState() {
        return scrollState;
    }

    /**
     * These checks compare the Uri authority with fixed provider names; a null authority gives
     * false.
     */
    public final boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public final boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public final boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    public final boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Lets other classes see whether a thumbnail refresh is queued.
     */
    public boolean isPendingThumbnailUpdate() {
        return pendingThumbnailUpdate;
    }


    /**
     * The legacy path hands the system camera a FileProvider content Uri, since from API 24 a file
     * Uri cannot be passed to another app. The in-app camera gets the raw path. Both paths return
     * under 1001.
     */
    public final void startCameraCapture() {

        String fileName = "JPEG_" + new DateTime().toString(DateTimeFormat.forPattern("yyyyMMdd_HHmmss")) + "_";

        try {
            File storageDir = PathHelper.getAppImageDir();
            File imageFile = new File(storageDir, fileName + ".jpg");
            if (imageFile.exists() == true && imageFile.createNewFile() == false) {
                DebugUtil.e(TAG, MessageFormat.format("카메라 촬영 파일[{0}] 생성 실패", imageFile.getAbsolutePath()));
            }

            imagePath = imageFile.getAbsolutePath();

            if (useLegacyCamera == true) {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(MainListActivity.this, "kr.cylevia.bizcardrecognition.provider", imageFile));
                startActivityForResult(cameraIntent, 1001);
            }
            else {
                Intent cameraIntent = new Intent(MainListActivity.this, CameraActivity.class)
                        .putExtra(MediaStore.EXTRA_OUTPUT, imagePath);
                startActivityForResult(cameraIntent, 1001);

            }

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();

            new AlertDialog.Builder(MainListActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.title_camera_app_error)
                    .setMessage(R.string.msg_camera_app_not_exists)
                    .show();

        } catch (IOException e) {
            e.printStackTrace();

            new AlertDialog.Builder(MainListActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.title_io_error)
                    .setMessage(R.string.msg_cannot_create_image_file)
                    .show();

        } catch (Exception e) {

            // Any other exception, such as one from getUriForFile for a path outside the
            // provider's roots, is only printed.
            e.printStackTrace();
        }
    }


    /**
     * Works like startCameraCapture but for tables, returning under 12099. A toast is shown before
     * either camera opens.
     */
    public final void startTableCapture() {

        String fileName = "JPEG_" + new DateTime().toString(DateTimeFormat.forPattern("yyyyMMdd_HHmmss")) + "_";

        try {
            File storageDir = PathHelper.getAppImageDir();
            File imageFile = new File(storageDir, fileName + ".jpg");
            if (imageFile.exists() == true && imageFile.createNewFile() == false) {
                DebugUtil.e(TAG, MessageFormat.format("카메라 촬영 파일[{0}] 생성 실패", imageFile.getAbsolutePath()));
            }

            imagePath = imageFile.getAbsolutePath();

            if (useLegacyCamera == true) {
                Toast.makeText(this, "정상적인 표 인식을 위해 카메라 방향은 세로로 촬영해 주시기 바랍니다.", Toast.LENGTH_LONG).show();
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(MainListActivity.this, "kr.cylevia.bizcardrecognition.provider", imageFile));
                startActivityForResult(cameraIntent, 12099);
            }
            else {
                Toast.makeText(this, "정상적인 표 인식을 위해 카메라 방향은 세로로 촬영해 주시기 바랍니다.", Toast.LENGTH_LONG).show();
                Intent cameraIntent = new Intent(MainListActivity.this, CameraActivity.class)
                        .putExtra(MediaStore.EXTRA_OUTPUT, imagePath);
                startActivityForResult(cameraIntent, 12099);

            }

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();

            new AlertDialog.Builder(MainListActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.title_camera_app_error)
                    .setMessage(R.string.msg_camera_app_not_exists)
                    .show();

        } catch (IOException e) {
            e.printStackTrace();

            new AlertDialog.Builder(MainListActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.title_io_error)
                    .setMessage(R.string.msg_cannot_create_image_file)
                    .show();

        }
    }


    /**
     * Lets the user pick an image through a chooser; the result arrives under 1002.
     */
    public final void startGalleryPick() {
        // Cleared so that a gallery pick leaves no old capture path for the completion callback to
        // delete.
        imagePath = null;


        Intent intent=Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT, null)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .setType("image/*")
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/png", "image/jpg", "image/jpeg"}),
                getString(R.string.label_choose_gallery_app_to_select_photo));

        try {
            startActivityForResult(intent, 1002);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            new AlertDialog.Builder(MainListActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.title_gallery_app_error)
                    .setMessage(R.string.msg_gallery_app_not_exists)
                    .show();
        }
    }


    /**
     * Decodes a file and applies its EXIF rotation. A sampleSize of 1, 2, 4, 8 or 16 is used as
     * the decoder sample size; 17 to 1600 is a target size for ImageHelper.scaleBitmapDown; any
     * other value returns null.
     */
    public final Bitmap decodeBitmapScaled(String imageFilePath, int sampleSize) {
        int orientation = ImageHelper.getExifOrientation(imageFilePath);

        BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();

        // Equal densities keep the decoder from rescaling for screen density.
        bitmapFactoryOptions.inDensity = DisplayMetrics.DENSITY_XHIGH;
        bitmapFactoryOptions.inTargetDensity = DisplayMetrics.DENSITY_XHIGH;

        Bitmap scaledBitmap = null;
        switch (sampleSize) {
            case 1:
                scaledBitmap = BitmapFactory.decodeFile(imageFilePath, bitmapFactoryOptions);
                break;
            case 2:
            case 4:
            case 8:
            case 16:
                // Example: a 4000x3000 file decoded with 4 comes out at 1000x750.
                bitmapFactoryOptions.inSampleSize = sampleSize;
                bitmapFactoryOptions.inScaled = true;
                scaledBitmap = BitmapFactory.decodeFile(imageFilePath, bitmapFactoryOptions);
                break;
            default:
                // other values are a target size for scaling down
                if (sampleSize >= 16 && sampleSize <= 1600) {
                    // Decodes at full size first, then scales the result down to the target.
                    scaledBitmap = BitmapFactory.decodeFile(imageFilePath);
                    scaledBitmap = ImageHelper.scaleBitmapDown(scaledBitmap, sampleSize);
                } else {
                    return null;
                }
                break;
        }

        // Replaces the decoded bitmap with its rotated copy and recycles the original to free its
        // memory.
        if (orientation != 0) {
            Bitmap rotatedBitmap = ImageHelper.getRotatedBitmap(scaledBitmap, orientation);
            scaledBitmap.recycle();
            scaledBitmap = rotatedBitmap;
        }

        return scaledBitmap;
    }

    /**
     * Works like decodeBitmapScaled, except that the default case passes sampleSize straight to
     * the decoder as inSampleSize. The decoder rounds a value that is not a power of two down to
     * one.
     */
    public final Bitmap decodeBitmapSampled(String imageFilePath, int sampleSize) {
        int orientation = ImageHelper.getExifOrientation(imageFilePath);

        BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();

        bitmapFactoryOptions.inDensity = DisplayMetrics.DENSITY_XHIGH;
        bitmapFactoryOptions.inTargetDensity = DisplayMetrics.DENSITY_XHIGH;

        Bitmap scaledBitmap = null;
        switch (sampleSize) {

            case 1:
                scaledBitmap = BitmapFactory.decodeFile(imageFilePath, bitmapFactoryOptions);
                break;

            case 2:
            case 4:
            case 8:
            case 16:
                bitmapFactoryOptions.inSampleSize = sampleSize;
                bitmapFactoryOptions.inScaled = true;
                scaledBitmap = BitmapFactory.decodeFile(imageFilePath, bitmapFactoryOptions);
                break;

            default:
                bitmapFactoryOptions.inSampleSize = sampleSize;
                scaledBitmap = BitmapFactory.decodeFile(imageFilePath, bitmapFactoryOptions);
                break;
        }

        if (orientation != 0) {
            Bitmap rotatedBitmap = ImageHelper.getRotatedBitmap(scaledBitmap, orientation);
            scaledBitmap.recycle();
            scaledBitmap = rotatedBitmap;
        }

        return scaledBitmap;
    }


    /**
     * Records the start time and runs OCRTask on the bitmap; the result arrives in
     * onOCRCompletedEvent. locale is passed through to the task unchanged.
     */
    public final void startOcr(@NonNull Bitmap image, int locale) {
        jobStartedTime = System.currentTimeMillis();

        OCRTask ocrTask = new OCRTask(this, this,
                getString(R.string.msg_progress_ocr_send_image),
                getString(R.string.msg_progress_ocr_recv_result),
                getString(R.string.msg_progress_ocr_send_data),
                getString(R.string.msg_progress_ocr_recv_data),
                getString(R.string.msg_progress_ocr_analyze_data),
                locale);
        ocrTask.execute(image);
    }
    /**
     * Photo variant of startOcr; the result arrives in onPHOTOCompletedEvent.
     */
    public final void startPhotoOcr(@NonNull Bitmap image, int locale) {
        jobStartedTime = System.currentTimeMillis();

        PHOTOTask photoTask = new PHOTOTask(this, this,
                getString(R.string.msg_progress_ocr_send_image),
                getString(R.string.msg_progress_ocr_recv_result),
                getString(R.string.msg_progress_ocr_send_data),
                getString(R.string.msg_progress_ocr_recv_data),
                getString(R.string.msg_progress_ocr_analyze_data),
                locale);
        photoTask.execute(image);
    }


    /**
     * Deletes the captured file first. On success it opens DocumentCardActivity with the
     * recognized text, the direction, the syllable list and the timings, under result code 1004.
     */
    @Override
    public void onOCRCompletedEvent(OCRTask.Result result) {

        ocrCompletedTime = System.currentTimeMillis();

        if (imagePath != null) {
            File imgFile = new File(imagePath);
            if (imgFile.exists()) {
                String filename = imgFile.getAbsolutePath();
                boolean deleted = imgFile.delete();
                if (deleted == false) {
                    DebugUtil.e(TAG, MessageFormat.format("카메라로 촬영된 원본 파일[{0}] 삭제 실패!", filename));
                } else {
                    DebugUtil.v(TAG, MessageFormat.format("카메라로 촬영된 원본 파일[{0}] 삭제함", filename));
                }
            }
        }

        if (result != null) {

            if (result.success == true) {
                if (DebugUtil.isDebuggable()) {
                    // Debug builds only. For example, an elapsed time of 2350 ms shows as 2.35
                    // seconds with the #.### pattern.
                    Toast.makeText(this, MessageFormat.format("텍스트 인식에 {0,number,#.###} 초가 소요되었습니다.", result.elapsed / (float)1000), Toast.LENGTH_LONG).show();
                }

                Intent newIntent = new Intent(MainListActivity.this, DocumentCardActivity.class)
                        .putExtra("extras.image",        result.image)
                        .putExtra("extras.ocr_text",     result.wholeText)
                        .putExtra("extras.ocr_direction",result.direction)
                        .putExtra("extras.job_started",  jobStartedTime)
                        .putExtra("extras.ocr_completed",ocrCompletedTime)
                        .putParcelableArrayListExtra("extras.ocr_syllables", result.texts);
                startActivityForResult(newIntent, 1004);
            } else {
                // The disabled state is stored, so showScanChoice refuses further captures with
                // the same dialog.
                if (result.serviceDisabled == true) {
                    PreferenceHelper.setEnabledToSendMmsToServer(this, false);

                    new AlertDialog.Builder(this)
                            .setIcon(R.drawable.ic_cloud_off_black_24dp)
                            .setTitle(R.string.title_ocr_service_unable)
                            .setMessage(R.string.msg_ocr_service_unable)
                            .show();
                } else {

                    String msg = getString(R.string.msg_ocr_failed);

                    // Each error kind gets its own toast or dialog; any other kind shows nothing.
                    switch (result.error) {
                        case generic_error:
                            Toast.makeText(this, msg + "\n" + getString(R.string.msg_ocr_generic_error), Toast.LENGTH_SHORT).show();
                            break;

                        case network_error:
                            Toast.makeText(this, msg + "\n" + getString(R.string.msg_ocr_network_error), Toast.LENGTH_SHORT).show();
                            break;

                        case text_direction_error:
                            AlertHelper.showErrorDialog(this, R.string.title_ocr_text_direction_error, R.string.msg_ocr_text_direction_detect_failed);
                            break;

                        case google_cloud_api_stopped:
                            AlertHelper.showDialog(this, R.drawable.ic_cloud_off_black_24dp, R.string.title_ocr_service_unable, R.string.msg_ocr_google_cloud_api_stopped);
                            break;

                        case google_cloud_api_failed:
                            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                            break;

                        default:
                            break;
                    }
                }
            }
        } else {
            // A null result gets only the generic failure toast.
            Toast.makeText(this, R.string.msg_ocr_failed, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * The table task takes the bitmap and its source path; the result arrives in
     * onTBLOCRCompletedEvent.
     */
    public final void startTblOcr(@NonNull Bitmap image, @NonNull String sourcePath) {
        jobStartedTime = System.currentTimeMillis();

        TBLOCRTask ocrTask = new TBLOCRTask(this, this,
                getString(R.string.msg_progress_ocr_send_image),
                getString(R.string.msg_progress_ocr_recv_result),
                getString(R.string.msg_progress_ocr_send_data),
                getString(R.string.msg_progress_ocr_recv_data),
                getString(R.string.msg_progress_ocr_analyze_data));
        ocrTask.execute(image, sourcePath);
    }


    /**
     * Same flow as onOCRCompletedEvent, but it opens DocumentPaperPhotoActivity with result code
     * 71004.
     */
    @Override
    public void onPHOTOCompletedEvent(PHOTOTask.Result result) {
        ocrCompletedTime = System.currentTimeMillis();

        if (imagePath != null) {
            File imgFile = new File(imagePath);
            if (imgFile.exists()) {
                String filename = imgFile.getAbsolutePath();
                boolean deleted = imgFile.delete();
                if (deleted == false) {
                    DebugUtil.e(TAG, MessageFormat.format("카메라로 촬영된 원본 파일[{0}] 삭제 실패!", filename));
                } else {
                    DebugUtil.v(TAG, MessageFormat.format("카메라로 촬영된 원본 파일[{0}] 삭제함", filename));
                }
            }
        }

        if (result != null) {

            if (result.success == true) {
                if (DebugUtil.isDebuggable()) {
                    Toast.makeText(this, MessageFormat.format("텍스트 인식에 {0,number,#.###} 초가 소요되었습니다.", result.elapsed / (float)1000), Toast.LENGTH_LONG).show();
                }

                Intent newIntent = new Intent(MainListActivity.this, DocumentPaperPhotoActivity.class)
                        .putExtra("extras.image",        result.image)
                        .putExtra("extras.ocr_text",     result.wholeText)
                        .putExtra("extras.ocr_direction",result.direction)
                        .putExtra("extras.job_started",  jobStartedTime)
                        .putExtra("extras.ocr_completed",ocrCompletedTime)
                        .putParcelableArrayListExtra("extras.ocr_syllables", result.texts);
                startActivityForResult(newIntent,71004);
            } else {
                if (result.serviceDisabled == true) {
                    PreferenceHelper.setEnabledToSendMmsToServer(this, false);

                    new AlertDialog.Builder(this)
                            .setIcon(R.drawable.ic_cloud_off_black_24dp)
                            .setTitle(R.string.title_ocr_service_unable)
                            .setMessage(R.string.msg_ocr_service_unable)
                            .show();
                } else {

                    String msg = getString(R.string.msg_ocr_failed);

                    switch (result.error) {
                        case generic_error:
                            Toast.makeText(this, msg + "\n" + getString(R.string.msg_ocr_generic_error), Toast.LENGTH_SHORT).show();
                            break;

                        case network_error:
                            Toast.makeText(this, msg + "\n" + getString(R.string.msg_ocr_network_error), Toast.LENGTH_SHORT).show();
                            break;

                        case text_direction_error:
                            AlertHelper.showErrorDialog(this, R.string.title_ocr_text_direction_error, R.string.msg_ocr_text_direction_detect_failed);
                            break;

                        case google_cloud_api_stopped:
                            AlertHelper.showDialog(this, R.drawable.ic_cloud_off_black_24dp, R.string.title_ocr_service_unable, R.string.msg_ocr_google_cloud_api_stopped);
                            break;

                        case google_cloud_api_failed:
                            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                            break;

                        default:
                            break;
                    }
                }
            }
        } else {
            Toast.makeText(this, R.string.msg_ocr_failed, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Same flow again, opening DocumentPaperTblActivity with the locale as an extra too; result
     * code 1003 reloads the list on return.
     */
    @Override
    public void onTBLOCRCompletedEvent(TBLOCRTask.Result result) {

        ocrCompletedTime = System.currentTimeMillis();

        if (imagePath != null) {
            File imgFile = new File(imagePath);
            if (imgFile.exists()) {
                String filename = imgFile.getAbsolutePath();
                boolean deleted = imgFile.delete();
                if (deleted == false) {
                    DebugUtil.e(TAG, MessageFormat.format("카메라로 촬영된 원본 파일[{0}] 삭제 실패!", filename));
                } else {
                    DebugUtil.v(TAG, MessageFormat.format("카메라로 촬영된 원본 파일[{0}] 삭제함", filename));
                }
            }
        }

        if (result != null) {

            if (result.success == true) {
                if (DebugUtil.isDebuggable()) {
                    Toast.makeText(this, MessageFormat.format("텍스트 인식에 {0,number,#.###} 초가 소요되었습니다.", result.elapsed / (float)1000), Toast.LENGTH_LONG).show();
                }


                Intent newIntent = new Intent(MainListActivity.this, DocumentPaperTblActivity.class)
                        .putExtra("extras.image",        result.image)
                        .putExtra("extras.ocr_text",     result.wholeText)
                        .putExtra("extras.ocr_locale",     result.locale)
                        .putExtra("extras.ocr_direction",result.direction)
                        .putExtra("extras.job_started",  jobStartedTime)
                        .putExtra("extras.ocr_completed",ocrCompletedTime)
                        .putParcelableArrayListExtra("extras.ocr_syllables", result.texts);
                startActivityForResult(newIntent,1003);


            } else {
                if (result.serviceDisabled == true) {
                    PreferenceHelper.setEnabledToSendMmsToServer(this, false);

                    new AlertDialog.Builder(this)
                            .setIcon(R.drawable.ic_cloud_off_black_24dp)
                            .setTitle(R.string.title_ocr_service_unable)
                            .setMessage(R.string.msg_ocr_service_unable)
                            .show();
                } else {

                    String msg = getString(R.string.msg_ocr_failed);


                    switch (result.error) {
                        case generic_error:
                            Toast.makeText(this, msg + "\n" + getString(R.string.msg_ocr_generic_error), Toast.LENGTH_SHORT).show();
                            break;

                        case network_error:
                            Toast.makeText(this, msg + "\n" + getString(R.string.msg_ocr_network_error), Toast.LENGTH_SHORT).show();
                            break;

                        case text_direction_error:
                            AlertHelper.showErrorDialog(this, R.string.title_ocr_text_direction_error, R.string.msg_ocr_text_direction_detect_failed);
                            break;

                        case google_cloud_api_stopped:
                            // Builds the dialog directly, where the other two callbacks use
                            // AlertHelper.showDialog for this case.
                            new AlertDialog.Builder(this)
                                    .setIcon(R.drawable.ic_cloud_off_black_24dp)
                                    .setTitle(R.string.title_ocr_service_unable)
                                    .setMessage(R.string.msg_ocr_google_cloud_api_stopped)
                                    .show();
                            break;

                        case google_cloud_api_failed:
                            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                            break;

                        default:
                            break;
                    }
                }
            }
        } else {
            Toast.makeText(this, R.string.msg_ocr_failed, Toast.LENGTH_SHORT).show();

        }

    }


    /**
     * Required by IScanner; nothing is done with the Uri.
     */
    @Override
    public void onScanFinish(Uri scanUri) {
    }

    /**
     * Required by BackupTask.BackupTaskListener; the result is not used.
     */
    @Override
    public void onBackupCompletedEvent(int result) {
    }

}
