/*
 * Gives the app's web-backed activities a shared base: onCreate builds a per-activity Volley
 * queue, takes the application controller and creates a Facebook callback manager, and WebView
 * page events are passed on to the controller. Page scripts start actions here, such as sharing,
 * inviting, Facebook login, image pick-and-upload and SMS sending, and the result is reported back
 * through a bridge once the matching activity result, permission result, SDK callback or broadcast
 * arrives. The pick-and-upload, Facebook login and SMS flows each keep one pending request in
 * fields, so starting another overwrites the state of the last one. onActivityResult and
 * onRequestPermissionsResult are the hub: they first forward to the Facebook callback manager,
 * then dispatch on request codes 10 and 11 and permission codes 50 to 52. The class also shows
 * upgrade prompts, refreshes tab data on a worker thread, sends server log pings, resyncs
 * indicators on resume and logs Facebook app events.
 */
package vn.lanlevia.android.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import bolts.AppLinks;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.lanlevia.android.AppController;
import vn.lanlevia.android.BApplication;
import vn.lanlevia.android.R;
import vn.lanlevia.android.SimpleStorage;
import vn.lanlevia.android.model.TabAutomator;
import vn.lanlevia.android.ui.view.ButtonInfo;
import vn.lanlevia.android.ui.view.ViewHeaderContainer;
import vn.lanlevia.android.ui.view.ViewPageContainer;
import vn.lanlevia.configs.BConsts;
import vn.lanlevia.configs.BHost;
import vn.lanlevia.configs.BHostPageInfo;
import vn.lanlevia.network.CustomRequest;
import vn.lanlevia.network.CustomStringRequest;
import vn.lanlevia.network.VolleyMultipartRequest;
import vn.lanlevia.utils.ExifUtil;
import vn.lanlevia.utils.Logger;

/**
 * Implements BWebClientListener for page events and FacebookCallback<LoginResult> for the login
 * callback registered in onCreate; subclasses provide the header and page-specific behaviour
 * through the abstract methods.
 */
public abstract class BaseActivity extends AppCompatActivity  implements BWebClientListener, FacebookCallback<LoginResult>  {
    
    private static final String TAG = BaseActivity.class.getName();
    protected BApplication mApp;

    /**
     * Created in onCreate; addNetworkTask, serverLog, serverLogWithTime and the image upload all
     * enqueue here, so none of them can run before onCreate.
     */
    protected RequestQueue mQueue;
    protected SimpleStorage mSimpleStorage;
    
    /**
     * Shared by the Facebook login, share and invite dialogs; it only hears their results because
     * onActivityResult forwards every result to it first.
     */
    private CallbackManager mCallbackManager;

    protected AppController mAppController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onResume reads mAppController, so the queue, application and controller are set here
        // before anything else.
        mQueue = Volley.newRequestQueue(this);
        mApp = (BApplication)this.getApplication();
        mAppController = mApp.getAppController();

        mSimpleStorage = new SimpleStorage(this);


        // init callback manager
        mCallbackManager = CallbackManager.Factory.create();
        // Registers this activity as the login callback, so onSuccess, onCancel and onError below
        // receive the login outcomes that pass through mCallbackManager.
        LoginManager.getInstance().registerCallback(mCallbackManager, this);

        // If the launch intent carries an App Link target it is logged; deferred app link data is
        // fetched only when the intent has none.
        Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
        if (targetUrl != null) {
            Logger.e(TAG,"App Link Target URL: " + targetUrl.toString());
        }
        else {
            AppLinkData.fetchDeferredAppLinkData(this,
                    new AppLinkData.CompletionHandler() {
                        @Override
                        public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {

                        }
                    }
            );
        }
    }

    public AppController getAppController() {
        return  mAppController;
    }

    /**
     * broadcast
     */
    private InternalBroadcastReceiver mInternalReceiver;
    /**
     * Creates and registers a receiver for the action from BConsts.getInternalPushReceiver();
     * among receivers of an ordered broadcast, higher priority values are delivered first. Pair
     * each call with unregisterInternalBroadcastReceiver.
     */
    protected void registerInternalBroadcastReceiver(int priority) {
        mInternalReceiver = new InternalBroadcastReceiver(this);
        IntentFilter intentFilter = new IntentFilter(BConsts.getInternalPushReceiver());
        intentFilter.setPriority(priority);
        registerReceiver(mInternalReceiver, intentFilter);
    }

    protected void unregisterInternalBroadcastReceiver() {
        // The null check and reset turn a second unregister, or one with no prior register, into a
        // no-op instead of the IllegalArgumentException that unregisterReceiver throws for an
        // unknown receiver.
        if (mInternalReceiver != null) {
            unregisterReceiver(mInternalReceiver);
            mInternalReceiver = null;
        }
    }
    /**----------------------------Broadcast region end----------------*/

    public abstract void controlHeader(boolean show);
    public abstract void setTitle(String title);
    public abstract void showLeftButton(ButtonInfo info);
    public abstract void showRightButton(ButtonInfo info);
    public abstract void hideLeftButton();
    public abstract void hideRightButton();
    public abstract ViewHeaderContainer getViewHeader();
    public abstract boolean isCurrentVisibleFragment(BaseFragment bF, int position);
    public abstract void onInstallationIdAvailable(String installId, String deviceToken);
    public abstract boolean onRetryLoadPage();

    /**
     * Called by onResumeCheckForIndicatorChanged once for each controller value, and with null for
     * each key this activity holds that the controller no longer has; shouldUpdateIndicatorUI lets
     * implementations skip repeats.
     */
    public abstract void onIndicatorChanged(String type, String msg);

    /**
     * Both overloads only enqueue on mQueue; the request's own listeners handle the outcome.
     */
    public void addNetworkTask(CustomRequest cReq) {
        mQueue.add(cReq);
    }

    public void addNetworkTask(CustomStringRequest cStrReq) {
        mQueue.add(cStrReq);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While the controller's mIsWantedToGoHome flag is set, every activity on this base except
        // ActivityHome finishes as soon as it resumes, so going back through the stack closes them
        // one after another until ActivityHome is reached; the flag is not cleared here.
        if (!(this instanceof  ActivityHome)) {
            if (mAppController.mIsWantedToGoHome) {
                askFinish();
            }
        }

        // onIndicatorChanged
        onResumeCheckForIndicatorChanged();
    }
    /**
     * Going through runOnUiThread lets worker threads call this, and on the UI thread it runs
     * immediately. The login screen leaves with the top-slide pair and every other screen with the
     * right-slide pair.
     */
    public void askFinish() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean isLogin = BaseActivity.this instanceof ActivityLogin;
                BaseActivity.this.finish();
                if (isLogin) {
                    BaseActivity.this.overridePendingTransition(R.anim.trans_top_in, R.anim.trans_top_out);
                }
                else {
                    BaseActivity.this.overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                }
            }
        });
    }

    /**
     * Every startActivity made through this activity, including the share chooser and the upgrade
     * link, gets the left-slide transition; overridePendingTransition has to follow the start call
     * to apply to it.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
    }
    /**
     * Calls super.startActivity to skip the left-slide override above and applies the bottom-slide
     * pair instead.
     */
    public void startLoginActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.trans_bottom_in, R.anim.trans_bottom_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu resource here.
        return true;
    }

    public void hideKeyboard(BaseFragment baseFragment) {
        Logger.e(TAG,"hideKeyboard");
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        // When no view has focus, a throwaway View is used so that getWindowToken is read from a
        // non-null object.
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showKeyboard(BaseFragment baseFragment) {
        Logger.e(TAG,"showKeyboard");
        // Posted to the UI thread so fragments can call it from any thread; toggleSoftInput
        // switches the keyboard's current state rather than only opening it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm !=null) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
            }
        });
    }

    @Override
    public void onReceivedError(WebView view, ViewPageContainer viewPageContainer, int errorCode, String description, String failingUrl) {
    }

    /**
     * tab_ver defaults to "0" and is compared with the cached version as strings, character by
     * character, not as numbers: "3" against "2" gives a positive result and starts the refresh,
     * while an equal or smaller string leaves the cache alone.
     */
    public void checkUpgradeTabs(JSONObject jResult) {

        // check tab version
        String tab_ver =  jResult.optString("tab_ver", "0");
        String curTabVer = TabAutomator.getCachedTabDataVersion(this);
        if (tab_ver.compareTo(curTabVer) > 0) {
            JSONArray tabs = jResult.optJSONArray("tabs");
            // store to cache
            String value = jResult.toString();
            mApp.mSimpleStorage.setStringVal(TabAutomator.KEY_JSON_CACHE, value);
            // store last store time
            mApp.mSimpleStorage.setLongVal(TabAutomator.KEY_JSON_CACHE_AT, System.currentTimeMillis());

            // start download tab material in new thread
            Thread downloadThread = new Thread(new Download(this, mApp, mAppController, tabs));
            downloadThread.start();

        }//end if tab ver > cached ver
    }


    /**
     * Runnable for the worker thread: it parses the new tab list, loads its materials and
     * publishes the result in BHost.sTabInfo.
     */
    public static class Download implements Runnable {

        private BaseActivity mBaseActivity;
        private BApplication mApp;
        private AppController mAppController;
        private JSONArray tabs;
        public  Download(BaseActivity activity, BApplication app, AppController appController, JSONArray jtabs) {
            mBaseActivity = activity;
            mApp = app;
            mAppController = appController;
            tabs = jtabs;

        }
        @Override
        public void run() {
            BHostPageInfo[] parsedTabInfo = TabAutomator.parseTabData(mBaseActivity, tabs);
            // A null parse result ends the run with nothing loaded, BHost.sTabInfo unchanged and
            // no recreate.
            if (parsedTabInfo != null) {
                TabAutomator.doLoadTabMaterials(mBaseActivity, parsedTabInfo);
                // sTabInfo is re-read from the cache after loading instead of being taken from
                // parsedTabInfo.
                BHost.sTabInfo = TabAutomator.getCachedTabData(mBaseActivity);


                // Only ActivityHome is rebuilt; recreate is posted to the UI thread because this
                // code runs on the download thread.
                if (mBaseActivity instanceof ActivityHome) {
                    // should restart activity
                    mBaseActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mBaseActivity.recreate();
                        }
                    });
                }

            }
        }
    }

    /**
     * Builds an update dialog from server JSON: a blank or missing title or message falls back to
     * string resources, and required is treated as true when it is absent.
     */
    public void askUpgradeApp(JSONObject jsonVal) {

        String title = jsonVal.optString("title","");
        if (title.trim().length() == 0) {
            title = getString(R.string.update_title);
        }
        String message = jsonVal.optString("message","");
        if (message.trim().length() == 0) {
            message = getString(R.string.update_message);
        }

        final String update_apk_url = jsonVal.optString("apk_url", "");
        final String update_store_url = jsonVal.optString("store_url", "");
        boolean isRequired = jsonVal.optBoolean("required", true);

        // With neither apk_url nor store_url there is no place to send the user, so no dialog is
        // shown.
        if (update_apk_url.equals("") && update_store_url.equals("")) return;

        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.update_btn_go, new DialogInterface.OnClickListener() {
                    // open the update url and leave the app
                    public void onClick(DialogInterface dialog, int which) {

                        // apk_url is used when both URLs are given; store_url is used only when
                        // apk_url is blank, so apk_url "" with a store_url set opens the store
                        // link.
                        String utl2Go = update_apk_url;
                        if (utl2Go == null || utl2Go.trim().length() == 0)
                            utl2Go = update_store_url;

                        // startActivity here is this class's override, so the link opens with the
                        // left slide. If it throws, for example when no app handles the URI, the
                        // error is swallowed and finish() is skipped, so the activity stays open.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(utl2Go));
                            startActivity(intent);
                            finish();
                        }
                        catch (Throwable ex) {

                        }
                    }
                });


        // An optional update gets a remind button that only dismisses the dialog; a required one
        // gets no negative button and a builder marked not cancelable, so the back key cannot
        // close it.
        if (!isRequired) {
            alert.setNegativeButton(R.string.update_btn_remind, new DialogInterface.OnClickListener() {
                // if user clicks no, stay at the current page
                public void onClick(DialogInterface dialog, int which) {
                    // nothing
                }
            });
        } else {
            alert.setCancelable(false);
        }

        AlertDialog dialog = alert.create();

        // avoid touch outside to lost dialog
        if (isRequired) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }
        alert.show();

    }

    /**
     * Shares through the Facebook share dialog when it can show link content, leaving out any
     * title, description or URL that is null or empty. The page learns the outcome through
     * share_success(), share_cancelled() or share_failed(), run via the container's bridge.
     */
    public void shareViaFacebook(final ViewPageContainer vpc, String contentUrl, String title, String description, String referPackage) {

        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent.Builder contentBuilder = new ShareLinkContent.Builder();
            if (title  !=null && !title.equals("")) {
                contentBuilder.setContentTitle(title);
            }
            if (description  !=null && !description.equals("")) {
                contentBuilder.setContentDescription(description);
            }
            if (contentUrl !=null && !contentUrl.equals("")) {
                contentBuilder.setContentUrl(Uri.parse(contentUrl));
            }
            ShareLinkContent linkContent = contentBuilder.build();

            ShareDialog shareDialog = new ShareDialog(this);
            // The callback is tied to mCallbackManager, which only receives the dialog's result
            // because onActivityResult forwards to it.
            shareDialog.registerCallback(
                    mCallbackManager,
                    new FacebookCallback<Sharer.Result>() {

                        // what happens when the sharing is completed
                        @Override
                        public void onSuccess(Sharer.Result sharer_result) {
                            vpc.mWebAppBridge.excuteJS("share_success();");
                        }

                        @Override
                        public void onCancel() {
                            vpc.mWebAppBridge.excuteJS("share_cancelled();");
                        }

                        @Override
                        public void onError(FacebookException e) {
                            vpc.mWebAppBridge.excuteJS("share_failed();");
                        }
                    });
            shareDialog.show(linkContent);
        }
        else {
            // facebook share dialog not available
            shareTextOrUrl(contentUrl,description, referPackage);
        }
    }
    /**
     * Builds an ACTION_SEND text/plain intent where contentUrl becomes EXTRA_TEXT and description
     * becomes EXTRA_SUBJECT, each only when non-empty. A non-empty referPackage limits the send to
     * that app; the intent is still wrapped in a chooser and started through this class's
     * startActivity override.
     */
    public void shareTextOrUrl(String contentUrl, String description, String referPackage) {

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        // Add data to the intent, the receiving app will decide
        // what to do with it.
        if (contentUrl  !=null && !contentUrl.equals("")) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, contentUrl);
        }
        if (description  !=null && !description.equals("")) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, description);
        }
        if (referPackage  !=null && !referPackage.equals("")) {
            shareIntent.setPackage(referPackage);
        }


        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.dialog_title_share)));
    }

    /**
     * Sends an app invite with the given app link and preview image when the invite dialog can
     * show, and reports invite_success(), invite_cancelled() or invite_failed() to the page;
     * otherwise it falls back to shareTextOrUrl with the app link and description.
     */
    public void inviteViaFacebook(final ViewPageContainer vpc, String appLinkUrl, String description, String previewImageLink, String referPackage) {

        if (AppInviteDialog.canShow()) {
            AppInviteContent.Builder contentBuilder = new AppInviteContent.Builder();
            contentBuilder.setApplinkUrl(appLinkUrl);
            contentBuilder.setPreviewImageUrl(previewImageLink);

            AppInviteContent content = contentBuilder.build();
            AppInviteDialog inviteDialog = new AppInviteDialog(this);
            inviteDialog.registerCallback(mCallbackManager, new FacebookCallback<AppInviteDialog.Result>() {
                @Override
                public void onSuccess(AppInviteDialog.Result result) {
                    vpc.mWebAppBridge.excuteJS("invite_success();");
                }

                @Override
                public void onCancel() {
                    vpc.mWebAppBridge.excuteJS("invite_cancelled();");
                }

                @Override
                public void onError(FacebookException e) {
                    vpc.mWebAppBridge.excuteJS("invite_failed();");
                }
            });

            inviteDialog.show(content);
        }
        else {
            shareTextOrUrl(appLinkUrl, description, referPackage);
        }
    }

    @Override
    public boolean onPageRequest(WebView view, ViewPageContainer vF, String url) {
        // Interface entry point: a page request with no fragment goes through the fragment-aware
        // overload with a null fragment.
        return onPageRequest(null, view, vF, url);
    }

    /**
     * onPageRequest
     * @param baseFragment
     * @param webView
     * @param vF
     * @param url
     */
    final protected boolean onPageRequest(BaseFragment baseFragment, WebView webView, ViewPageContainer vF, String url) {
        Logger.e(TAG, "onPageRequest: " + url);
        // The controller decides how the URL is handled, and its boolean is returned to the caller
        // as is.
        return mAppController.onPageRequest(this, baseFragment, webView, vF, url);
    }

    @Override
    public void onPageFinished(WebView webView, ViewPageContainer vF, String url) {
        // Passes a null fragment and leaves out the page container, so only the WebView and the
        // URL reach the controller.
        mAppController.onPageFinished(this, null, webView, url);
    }

    @Override
    public void onPageLoadProgress(WebView webView, ViewPageContainer vF, int percent) {

    }

    /**-------------------------------------------ON ACTIVITY RESULT FOR FILE CHOOSER REGION-------------------------------*/
    private static final int ACTIVITY_REQUEST_CODE_FILECHOOSER = 10;
    /**
     * Activity request codes, 10 for the WebView file chooser and 11 for the image picker;
     * onActivityResult checks them after the Facebook callback manager has seen the result.
     */
    private static final int ACTIVITY_REQUEST_CODE_NATIVE_PICKER = 11;

    /**
     * Permission request codes; each one is checked in its own branch of
     * onRequestPermissionsResult.
     */
    private static final int PERMS_REQUESTER_SEND_SMS = 50;
    private static final int PERMS_REQUEST_CODE_CAMERA = 51;
    private static final int PERMS_REQUEST_CODE_READ_FILE = 52;

    /**
     * Pending WebView file-chooser callbacks in single-URI and multi-URI form; each result answers
     * at most one of them, and it is cleared afterwards so it is never called twice.
     */
    private ValueCallback<Uri> mUploadMsg = null;
    private ValueCallback<Uri[]> mUploadMsgLollipop = null;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.e(TAG, "onActivityResult: " + requestCode + " -> " + resultCode + " : " + data);

        // Forwarded before anything else so that Facebook login, share and invite results reach
        // their callbacks; the request codes below are then tested independently.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ACTIVITY_REQUEST_CODE_FILECHOOSER) {
            // The single-URI callback is checked first; a cancelled or empty result sends null,
            // which tells the WebView that no file was chosen.
            if (mUploadMsg != null) {

                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                mUploadMsg.onReceiveValue(result);
                mUploadMsg = null;
            } else if (mUploadMsgLollipop != null) {
                // The multi-URI callback gets an array holding the one returned data string, or
                // null when the result was not OK, the intent was missing or it had no data
                // string.
                Uri[] results = null;
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
                mUploadMsgLollipop.onReceiveValue(results);
                mUploadMsgLollipop = null;
            }
        }// end if


        /** picker plus crop */
        if (requestCode == ACTIVITY_REQUEST_CODE_NATIVE_PICKER) {
            if (resultCode == RESULT_OK) {

                // The URI is stored in a field so that, if read permission has to be requested
                // first, onRequestPermissionsResult can still find it.
                pickAndUpload_selectedUri = CropImage.getPickImageResultUri(this, data);
                // the picked URI may need the read external storage permission
                boolean requirePermissions = CropImage.isReadExternalStoragePermissionsRequired(this, pickAndUpload_selectedUri);
                if (requirePermissions ) {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, PERMS_REQUEST_CODE_READ_FILE);
                }
                else {
                    readFileAndNotify(pickAndUpload_selectedUri);
                }

            }
            else {
                // Code:0: User cancelled
                // Code:1: Result First User

                String rscode = "Code:" + resultCode;
                // Turns the result code into text for the page: RESULT_CANCELED becomes "User
                // cancelled", RESULT_FIRST_USER becomes "Result First User", and any other code,
                // for example 5, stays "Code:5".
                if (resultCode == RESULT_CANCELED) {
                    rscode = "User cancelled";
                }
                else if (resultCode == RESULT_FIRST_USER) {
                    rscode = "Result First User";
                }

                // The page receives -2 through callbackCancelPickAndUpload before the toast
                // appears.
                callbackCancelPickAndUpload(rscode);
                Toast toast = Toast.makeText(this, getResources().getString(R.string.toast_user_cancelled), Toast.LENGTH_LONG);
                toast.show();


            }
        }
    }//end onActivityResult()

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Each request code has its own if rather than an else-if. The SMS branch also needs a
        // non-empty permissions array, and the read-file branch treats an empty grantResults as a
        // denial.
        if (requestCode == PERMS_REQUESTER_SEND_SMS && permissions.length > 0) {

            onAskForSendSmsPermissionResult(grantResults);
        }

        if (requestCode == PERMS_REQUEST_CODE_CAMERA) {

            // When the camera prompt closes, the picker that pickAndUpload held back is started
            // here, with the same title and request code 11.
            CropImage.startPickImageActivity(this, getString(R.string.dialog_title_take_pick_photo), ACTIVITY_REQUEST_CODE_NATIVE_PICKER);
        }

        // A grant resumes reading the URI stored by onActivityResult; a denial reports -2 with
        // "User Denied Read Perms" and shows a toast.
        if (requestCode == PERMS_REQUEST_CODE_READ_FILE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                readFileAndNotify(pickAndUpload_selectedUri);
            }
            else {
                callbackCancelPickAndUpload("User Denied Read Perms");
                Toast toast = Toast.makeText(this, getResources().getString(R.string.toast_no_perms_read), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Both chooser entry points store the callback and start the given intent with request code
     * 10; onActivityResult later answers the callback and clears it.
     */
    public void onOpenFileChooser(ValueCallback<Uri> uploadMsg, Intent intent) {
        this.mUploadMsg = uploadMsg;
        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_FILECHOOSER);
    }

    public void onOpenFileChooserLollipop(ValueCallback<Uri[]> uploadMsg, Intent intent) {
        this.mUploadMsgLollipop = uploadMsg;
        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_FILECHOOSER);
    }

    /**
     * State for the one pick-and-upload in progress. pickAndUpload sets it, and the activity
     * result, permission result and upload listeners read it; a new pickAndUpload call overwrites
     * it.
     */
    private String pickAndUpload_uploadUrl = null;
    private String pickAndUpload_paramName = null;
    private String pickAndUpload_jsCallback = null;
    private Uri pickAndUpload_selectedUri = null;
    private BWebAppBridge pickAndUpload_appBridge = null;

    /**
     * Starts an image pick that ends in a multipart upload to uploadURL under paramName. The page
     * hears back through jsCallback on appBridge: 1 and the server's JSON on success, -1 and a
     * message on any failure, or -2 and a reason when the pick is cancelled or read permission is
     * denied.
     */
    public void pickAndUpload(String uploadURL, String paramName, String jsCallback, BWebAppBridge appBridge){
        pickAndUpload_uploadUrl = uploadURL;
        pickAndUpload_paramName = paramName;
        pickAndUpload_jsCallback = jsCallback;
        pickAndUpload_appBridge = appBridge;

        // Cleared so that a URI from an earlier pick cannot be uploaded for this request.
        pickAndUpload_selectedUri = null;

        // When CropImage reports that camera permission must be granted explicitly, the picker
        // starts only after the prompt, from onRequestPermissionsResult.
        boolean requirePermissions = CropImage.isExplicitCameraPermissionRequired(this);
        if (requirePermissions) {
            ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.CAMERA}, PERMS_REQUEST_CODE_CAMERA);
        }
        else {

            CropImage.startPickImageActivity(this, getString(R.string.dialog_title_take_pick_photo), ACTIVITY_REQUEST_CODE_NATIVE_PICKER);

        }
    }

    /**
     * Reports -2 and the reason. Single quotes become backticks because the message is placed
     * inside a single-quoted string in the call, so "don't" is sent as "don`t"; nothing is sent
     * when no jsCallback was given.
     */
    private void callbackCancelPickAndUpload(String message) {
        if (pickAndUpload_jsCallback !=null) {
            // -2: user cancelled
            message = message.replace("'", "`");
            pickAndUpload_appBridge.excuteJS(pickAndUpload_jsCallback + "(-2, '"+message+"');");
        }
    }
    /**
     * Chooses a decode sample size from the bounds in options: the smaller of the two floor(actual
     * / required) ratios, or 1 when the image already fits. For example, 4500 high by 6000 wide
     * against 1024x1024 gives ratios 4 and 5, so 4. Bounds of zero or less never exceed the
     * target, so they give 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        int inSampleSize;
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        if (height > reqHeight || width > reqWidth)
        {
            final int heightRatio = (int) Math.floor((float) height / (float) reqHeight);
            final int widthRatio = (int) Math.floor((float) width / (float) reqWidth);

            // With the smaller ratio, each side that was over the target stays at or above it
            // after sampling, e.g. 4500 / 4 = 1125. A side already under the target has ratio 0,
            // e.g. 500x3000 against 1024 gives 0, and the decoder treats that as no subsampling.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        else
        {
            inSampleSize = 1;
        }
        return inSampleSize;
    }

    /**
     * Turns a picker result intent into JPEG bytes. The URI is tried with three decoders in turn,
     * and when the intent has no URI at all a Bitmap in the "data" extra is used instead; resizing
     * and encoding follow the same steps as decodeFile(Uri).
     */
    public byte[] decodeFile(Intent data)throws Exception {
        Uri uri = data.getData();
        // Uploads whose param name contains "user_avatar" are capped at 1024 pixels per side, all
        // others at 2048; pickAndUpload must have set the param name before this runs.
        int maxS = pickAndUpload_paramName.contains("user_avatar") ? 1024 : 2048;
        Bitmap bm = null;
        String log = "";


        if (uri != null) {
            try {
                // Use Method 1 First
                String[] filePathColumn = { MediaStore.Images.Media.DATA };

                // Method 1 asks the content resolver for the file path in MediaStore's DATA
                // column, and uses the URI's own path when the query returns no cursor. An empty
                // cursor or a missing column throws inside this try and is recorded as M1.
                Cursor cursor = getContentResolver().query(uri,
                        filePathColumn, null, null, null);
                String picturePath = null;
                if (cursor != null) {
                    try {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        picturePath = cursor.getString(columnIndex);
                    } finally {
                        // Closed in finally, so the cursor is released even when reading the
                        // column throws.
                        cursor.close();
                    }
                }
                else {
                    picturePath = uri.getPath();
                }
                if (picturePath != null) {
                    // read bounds first to pick a sample size
                    int orientation = ExifUtil.getExifOrientation(picturePath);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(picturePath, options);

                    // A fresh Options object is used so that inJustDecodeBounds is off and real
                    // pixels are loaded at the chosen sample size.
                    BitmapFactory.Options options2 = new BitmapFactory.Options();
                    options2.inSampleSize =  calculateInSampleSize(options, maxS, maxS);
                    bm = BitmapFactory.decodeFile(picturePath, options2);

                    // Rotation uses the orientation read from the file before decoding; methods 2
                    // and 3 below do not rotate.
                    bm = ExifUtil.rotateBitmap(orientation, bm);
                }
            } catch (Throwable e1) {
                log += "M1:"+e1.getMessage();
            }

            // The fallbacks run only when method 1 produced no bitmap. Method 2 decodes the
            // resolver stream at full size and closes it through try-with-resources; method 3 asks
            // MediaStore for the bitmap. Each failure message is appended to log under M2 or M3.
            if (bm == null) {
                /** Return Bitmap Object from Uri data **/
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    bm = BitmapFactory.decodeStream(in);
                } catch (Throwable e) {
                    log += "M2:"+e.getMessage();
                }
                if (bm == null) {
                    try {
                        bm = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri);
                    } catch (Throwable e) {
                        log += "M3:"+e.getMessage();
                    }
                }
            }

        }
        // The "data" extra is read only when the intent carried no URI; a URI that failed all
        // three methods does not fall back to it.
        if (bm == null && uri == null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                Object obs = extras.get("data");
                if (obs!= null) {
                    if (obs instanceof Bitmap) {
                        bm = (Bitmap) obs;
                    }
                }
            }
        }
        Bitmap bitmap = null;

        if (bm != null) {
            int oriW = bm.getWidth();
            int oriH = bm.getHeight();


            // if bitmap size > max size
            if (oriW > maxS || oriH > maxS) {
                int newH = 0;
                int newW = 0;
                // The longer side is set to maxS and the other side is scaled in integer maths:
                // 4000x3000 with maxS 2048 gives 2048x1536, and a portrait 3000x4000 gives
                // 1536x2048.
                if (oriW > oriH) {
                    newW = maxS;
                    newH = oriH * newW / oriW;
                } else {
                    newH = maxS;
                    newW = oriW * newH / oriH;
                }

                // if new size is too small : < 2/3 (<67%) of old
                if (oriW > newW * 1.5 || oriH > newH * 1.5) {

                    // Scaling happens only when a side is more than 1.5 times its target. 4000 >
                    // 3072, so 4000x3000 is scaled by 0.512 in both directions; 2500x1000 targets
                    // 2048x819, and because 2500 ≤ 3072 and 1000 ≤ 1228.5 it is kept at full size.
                    float w = newW;
                    float h = newH;
                    w = w / oriW;
                    h = h / oriH;
                    Matrix matrix = new Matrix();
                    matrix.postScale(w, h);

                    // createBitmap with the scale matrix and filtering builds the smaller copy,
                    // after which the source is recycled because it is no longer used.
                    bitmap = Bitmap.createBitmap(bm, 0, 0, oriW, oriH, matrix, true);
                    // release bitmap
                    bm.recycle();
                } else {
                    // no need scaling
                    bitmap = bm;
                }
            } else {
                // no need resize
                bitmap = bm;
            }

        }//end if

        // When no route produced a bitmap, the method throws with the collected M1 to M3 messages.
        if (bitmap == null) {
            throw  new Exception("Log: " + log);

        }
        else {


            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            // Encoded as JPEG at quality 90, and the bitmap is recycled afterwards, so the
            // returned byte array is all that remains of the image.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bao);
            bitmap.recycle();
            return bao.toByteArray();
        }



    }




    /**
     * Version used by readFileAndNotify: the same three decode methods, sampling, EXIF rotation,
     * resize and JPEG steps as decodeFile(Intent), but with no "data" extra fallback, so a null
     * URI always ends in the exception.
     */
    public byte[] decodeFile(Uri uri)throws Exception {
        // Relies on pickAndUpload_paramName having been set by pickAndUpload; the cap is 1024 for
        // names containing "user_avatar" and 2048 otherwise.
        int maxS = pickAndUpload_paramName.contains("user_avatar") ? 1024 : 2048;
        Bitmap bm = null;
        String log = "";


        if (uri != null) {
            try {
                String[] filePathColumn = { MediaStore.Images.Media.DATA };

                Cursor cursor = getContentResolver().query(uri,
                        filePathColumn, null, null, null);
                String picturePath = null;
                if (cursor != null) {
                    try {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        picturePath = cursor.getString(columnIndex);
                    } finally {
                        cursor.close();
                    }
                }
                else {
                    picturePath = uri.getPath();
                }
                if (picturePath != null) {
                    // read bounds first to pick a sample size
                    int orientation = ExifUtil.getExifOrientation(picturePath);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(picturePath, options);

                    BitmapFactory.Options options2 = new BitmapFactory.Options();
                    options2.inSampleSize =  calculateInSampleSize(options, maxS, maxS);
                    bm = BitmapFactory.decodeFile(picturePath, options2);

                    bm = ExifUtil.rotateBitmap(orientation, bm);
                }
            } catch (Throwable e1) {
                log += "M1:"+e1.getMessage();
            }

            if (bm == null) {
                /** Return Bitmap Object from Uri data **/
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    bm = BitmapFactory.decodeStream(in);
                } catch (Throwable e) {
                    log += "M2:"+e.getMessage();
                }
                if (bm == null) {
                    try {
                        bm = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri);
                    } catch (Throwable e) {
                        log += "M3:"+e.getMessage();
                    }
                }
            }

        }

        Bitmap bitmap = null;

        if (bm != null) {
            int oriW = bm.getWidth();
            int oriH = bm.getHeight();


            // if bitmap size > max size
            if (oriW > maxS || oriH > maxS) {
                int newH = 0;
                int newW = 0;
                if (oriW > oriH) {
                    newW = maxS;
                    newH = oriH * newW / oriW;
                } else {
                    newH = maxS;
                    newW = oriW * newH / oriH;
                }

                // if new size is too small : < 2/3 (<67%) of old
                if (oriW > newW * 1.5 || oriH > newH * 1.5) {

                    float w = newW;
                    float h = newH;
                    w = w / oriW;
                    h = h / oriH;
                    Matrix matrix = new Matrix();
                    matrix.postScale(w, h);

                    bitmap = Bitmap.createBitmap(bm, 0, 0, oriW, oriH, matrix, true);
                    // release bitmap
                    bm.recycle();
                } else {
                    // no need scaling
                    bitmap = bm;
                }
            } else {
                // no need resize
                bitmap = bm;
            }

        }//end if

        if (bitmap == null) {
            // readFileAndNotify prefixes this message with "Exception:" and sends it to the page
            // as the -1 reason.
            throw  new Exception("Log: " + log);

        }
        else {


            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bao);
            bitmap.recycle();
            return bao.toByteArray();
        }



    }

    /**
     * Decodes the picked image, then posts it as a multipart image/jpeg part named
     * pickAndUpload_paramName, with file name image.jpg, to the upload URL passed through
     * BHost.checkAttachUrl. Outcomes go to jsCallback as 1 with the response JSON quoted as a
     * string, or -1 with a reason.
     */
    public void readFileAndNotify(Uri uri) {
        try {
            byte[] decodeData = decodeFile(uri);

            if (decodeData != null) {
                Logger.e(TAG, "Data size = " + decodeData.length);

                VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(BHost.checkAttachUrl(pickAndUpload_uploadUrl),
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // The error text includes the HTTP status when there was a
                                // response, so a 413 with a null message becomes "413:null";
                                // String.valueOf turns a null message with no response into
                                // "null".
                                NetworkResponse networkResponse = error.networkResponse;

                                String errorMessage = error.getMessage();
                                Logger.e("ActivityMain", "error msg: " + error.getMessage());
                                if (networkResponse != null) {
                                    errorMessage = networkResponse.statusCode + ":" + error.getMessage();
                                    Logger.e("ActivityMain", "code = " + networkResponse.statusCode);
                                }
                                if (pickAndUpload_jsCallback !=null) {
                                    // Single quotes become backticks and spaces become
                                    // underscores, then "NetworkError:" is added in front and
                                    // JSONObject.quote wraps the result as a string literal, so
                                    // "Time out" arrives as "NetworkError:Time_out".
                                    errorMessage = String.valueOf(errorMessage).replace("'", "`");
                                    errorMessage = errorMessage.replace(" ", "_");
                                    pickAndUpload_appBridge.excuteJS(pickAndUpload_jsCallback + "(-1, " + JSONObject.quote("NetworkError:" + errorMessage) + ");");
                                }


                            }

                        },

                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Logger.e("ActivityMain", "onResponse response = " + response.toString());

                                if (pickAndUpload_jsCallback !=null) {
                                    // The server's JSON reaches the page as one quoted string
                                    // literal, not as an object.
                                    pickAndUpload_appBridge.excuteJS(pickAndUpload_jsCallback + "(1, " + JSONObject.quote(response.toString()) + ");");
                                }
                            }
                        },

                        "image/jpeg",
                        decodeData,
                        pickAndUpload_paramName,
                        "image.jpg"
                );

                // A 60-second timeout with zero retries, so Volley does not resend the upload
                // after a failure.
                multipartRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(60),
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                // Add Upload command to Queue
                mQueue.add(multipartRequest);



            }
            else {
                if (pickAndUpload_jsCallback !=null) {
                    pickAndUpload_appBridge.excuteJS(pickAndUpload_jsCallback + "(-1, 'Failed decode file !');");
                }
            }



        } catch (Throwable e) {
            e.printStackTrace();
            if (pickAndUpload_jsCallback !=null) {
                String error = e.getMessage().replace("'", "`");
                pickAndUpload_appBridge.excuteJS(pickAndUpload_jsCallback + "(-1, " + JSONObject.quote("Exception:" + error) + ");");
            }
        }

    }
    /**---------------------------------------------------------------------------------*/

    protected void serverLog(String facebookOrGoogle, String payload) {
        // Sends a GET to the log URL for the given source with the payload appended as the d
        // parameter; the reply is only logged, with a 60-second timeout and no retries.
        String url = BHost.getLogUrl(facebookOrGoogle) + "&d=" + payload;
        Logger.e(TAG, "submit: " + url);

        CustomRequest myReq = new CustomRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject t) {
                Logger.e(TAG, "submit ok:" + url);
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Logger.e(TAG, "submit failed:" + url);
            }
        });
        myReq.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(60),
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        addNetworkTask(myReq);
    }

    protected void serverLogWithTime(String facebookOrGoogle) {
        // Keeps the digits of the current time in milliseconds from index 6 on, so 1234567890123
        // gives "7890123" and calls made in different milliseconds send different t values.
        String tmpTime = ("" +System.currentTimeMillis()).substring(6);
        String url = BHost.getLogUrl(facebookOrGoogle) + "&t=" + tmpTime;
        Logger.e(TAG, "submit: " + url);

        CustomRequest myReq = new CustomRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject t) {
                Logger.e(TAG, "submit ok:" + url);
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Logger.e(TAG, "submit failed:" + url);
            }
        });
        myReq.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(60),
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        addNetworkTask(myReq);
    }


    /**
     * Reports the login to the page as callback(1, userId, 'token'), then clears the stored
     * callback and bridge so each request is answered once. With no bridge, as after the
     * two-argument askFacebookPermission, it only logs. askFacebookPermission also calls it
     * directly when the current token is already enough.
     */
    @Override
    public void onSuccess(LoginResult loginResult) {
        Logger.e(TAG, "Login Facebook Success !");

        if (mFacebookLoginWebAppBridge!=null) {
            AccessToken acctoken = loginResult.getAccessToken();
            mFacebookLoginWebAppBridge.excuteJS(mFacebookLoginJSCallback + "(1,"+acctoken.getUserId()+",'"+acctoken.getToken()+"');");

            // reset
            mFacebookLoginJSCallback = null;
            mFacebookLoginWebAppBridge = null;
        }
    }
    @Override
    public void onCancel() {
        Logger.e(TAG, "Login Facebook Cancelled !");
        // Same one-shot rule as onSuccess: the page gets the result once, and the stored callback
        // and bridge are then cleared.
        if (mFacebookLoginWebAppBridge !=null) {
            // 0 : user cancelled
            mFacebookLoginWebAppBridge.excuteJS(mFacebookLoginJSCallback + "(0);");
            mFacebookLoginJSCallback = null;
            mFacebookLoginWebAppBridge = null;
        }
    }
    @Override
    public void onError(FacebookException e) {
        Logger.e(TAG, "Login Facebook Error: " + e.getMessage());

        if (mFacebookLoginWebAppBridge !=null) {
            // -1: error
            mFacebookLoginWebAppBridge.excuteJS(mFacebookLoginJSCallback + "(-1);");
            mFacebookLoginJSCallback = null;
            mFacebookLoginWebAppBridge = null;
        }
    }

    /**
     * Starts a login without a page callback, so the results are only logged.
     */
    protected  void askFacebookPermission(boolean isPublishPermissions, Collection<String> permissions) {
        askFacebookPermission(isPublishPermissions, permissions, null, null);
    }

    protected void logoutFacebookAccount() {
        LoginManager.getInstance().logOut();
    }

    private String mFacebookLoginJSCallback = null;
    private BWebAppBridge mFacebookLoginWebAppBridge = null;

    // callbacks for facebook
    public void askFacebookPermission(boolean isPublishPermissions, Collection<String> permissions, BWebAppBridge fbCallbackBridge, String fbCallback) {
        // The callback is stored first because both the shortcut below and the SDK login report
        // through onSuccess, onCancel or onError, which read these fields.
        mFacebookLoginJSCallback = fbCallback;
        mFacebookLoginWebAppBridge = fbCallbackBridge;

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // An unexpired current token that already holds every requested permission is reported at
        // once as a success, without opening the login screen; an empty permission list always
        // passes this check when such a token exists.
        if (accessToken != null) {
            // not expired and contain all permissions
            if (!accessToken.isExpired() && findMissingPerms(permissions, accessToken).isEmpty())  {
                // callback login success
                onSuccess(new LoginResult(accessToken, null, null));
                return;
            }
        }

        // Otherwise the login asks for publish or read permissions as requested, and the outcome
        // comes back through mCallbackManager via onActivityResult.
        if (isPublishPermissions) {
            LoginManager.getInstance().logInWithPublishPermissions(this, permissions);
        }
        else {
            LoginManager.getInstance().logInWithReadPermissions(this, permissions);
        }
    }
    /**
     * Returns the required permissions that are missing from the token's granted set, in the order
     * given; duplicates in required stay duplicated.
     */
    private Collection<String> findMissingPerms(Collection<String> required, AccessToken accessToken) {
        Set<String> existPerms = accessToken.getPermissions();
        ArrayList<String> missingPerms = new ArrayList<>();
        for (String perm : required) {
            if (!existPerms.contains(perm)) {
                missingPerms.add(perm);
            }
        }

        return missingPerms;
    }


    /**
     * Last value reported for each indicator type. Hashtable rejects null values, which is why
     * shouldUpdateIndicatorUI removes the key instead of storing null.
     */
    private Hashtable<String, String> mInternalIndicator = new Hashtable<>(); // store old value
    /**
     * Returns false when msg equals the stored value, nulls included, and otherwise records it and
     * returns true. With "3" stored, msg "3" gives false; "4" is stored and gives true; null
     * removes the key and gives true, and a second null then gives false.
     */
    protected boolean shouldUpdateIndicatorUI(String type, String msg) {

        // no need update
        if (TextUtils.equals(mInternalIndicator.get(type), msg)) {
            return false;
        }

        // should update and put to hashtable
        if (msg !=null) {
            mInternalIndicator.put(type, msg);
        }
        else {
            mInternalIndicator.remove(type);
        }
        return true;
    }


    private void onResumeCheckForIndicatorChanged() {
        // The keys are copied first so that any change onIndicatorChanged makes to
        // mInternalIndicator cannot disturb the loops.
        Hashtable<String, String> tempKeys = new Hashtable<>();
        for (String key: mInternalIndicator.keySet()) {
            tempKeys.put(key,key);
        }
        if (mAppController!=null)
        {
            // Every value the controller holds is replayed and its key removed from the copy. The
            // keys left over belong to this activity but are gone from the controller, and they
            // are cleared with null. Local {cart, msg} with controller {cart: "2"} gives
            // onIndicatorChanged("cart", "2") and then ("msg", null).
            for (String key: mAppController.mIndicatorValue.keySet()) {

                onIndicatorChanged(key, mAppController.mIndicatorValue.get(key));
                tempKeys.remove(key); // exclude from temp
            }

            for (String key : tempKeys.keySet()) {
                // onIndicatorChanged to NULL
                onIndicatorChanged(key, null);
            }
        }

    }


    /**--------------------------------SMS Sender Region----------------------------------------------**/
    private static final String SENT = "lanlevia_sent_sms";
    /**
     * Receiver for the SENT action used by the sent-status PendingIntent; it is non-null only
     * between registering for a send and handling that send's result.
     */
    private BroadcastReceiver smsResultHandler = null;
    private String sendSmsReceiver = null;
    private String sendSmsContent = null;
    private BWebAppBridge sendSmsBridge = null;

    /**
     * Stores the recipient, body and bridge for doSendSms and the result handlers, which read
     * these fields later, so a new call overwrites an earlier send that has not yet reported. The
     * bridge hears the outcome through onSendSmsSuccess or onSendSmsFailed.
     */
    public void sendSms(String phone, String body, String refId, String facebookCallbackJS, BWebAppBridge bridge) {
        sendSmsBridge = bridge;
        sendSmsContent = body;
        sendSmsReceiver = phone;

        // check permission for sending sms
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) ==
                PackageManager.PERMISSION_GRANTED) {

            doSendSms();
        }
        else {
            // Without SEND_SMS the send waits for the permission prompt;
            // onRequestPermissionsResult sends code 50 on to onAskForSendSmsPermissionResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, PERMS_REQUESTER_SEND_SMS);
        }


    }


    private void onAskForSendSmsPermissionResult(int [] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0) {
            // A grant sends immediately and a denial reports "Permission Denied"; an empty result
            // array reports nothing to the bridge.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                doSendSms();
            }
            else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // Permission Not Granted
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendSmsBridge.onSendSmsFailed(sendSmsReceiver, sendSmsContent, "Permission Denied");
                    }
                });

            }

        }

    }



    private void registerSmsResultBroadcastReceiver() {
        synchronized (this) {
            // The lock and the null check keep repeated sends from registering more than one
            // receiver.
            if (smsResultHandler != null) return; // already registered

            smsResultHandler = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // getResultCode holds the status the SMS service set when it fired the sent
                    // PendingIntent. RESULT_OK is reported as success and any other code as a
                    // failure with the code as text; either way the receiver unregisters itself,
                    // so it handles a single result.
                    switch (getResultCode())
                    {
                        case Activity.RESULT_OK:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sendSmsBridge.onSendSmsSuccess(sendSmsReceiver, sendSmsContent);
                                    unregisterSmsResultBroadcastReceiver();
                                }
                            });

                            break;
                        default:

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sendSmsBridge.onSendSmsFailed(sendSmsReceiver, sendSmsContent, "" + getResultCode());
                                    unregisterSmsResultBroadcastReceiver();
                                }
                            });

                            break;
                    }
                }
            };

            // Register For send result
            registerReceiver(smsResultHandler, new IntentFilter(SENT));
        }
    }

    private void unregisterSmsResultBroadcastReceiver() {
        synchronized (this) {
            if (smsResultHandler !=null) {

                unregisterReceiver(smsResultHandler);
                smsResultHandler = null;
            }
        }
    }
    private void doSendSms() {
        try {

            // The result receiver is registered before sending so that the sent broadcast already
            // has a listener when it fires.
            registerSmsResultBroadcastReceiver();

            Intent resultIntent = new Intent(SENT);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every send
            // instead of creating a new one for each message.
            PendingIntent sentPI = PendingIntent.getBroadcast(getApplicationContext(), 0,
                    resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            SmsManager smsManager = SmsManager.getDefault();
            // Sends the body as a single message with only a sent-status intent; no delivery
            // intent is given.
            smsManager.sendTextMessage(sendSmsReceiver, null, sendSmsContent, sentPI, null);
        }
        catch (Exception ex) {

            // If sending throws, the failure is reported with the localized message and the
            // receiver that was just registered is removed.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendSmsBridge.onSendSmsFailed(sendSmsReceiver, sendSmsContent, ex.getLocalizedMessage());
                    unregisterSmsResultBroadcastReceiver();
                }
            });
        }
    }


    /**-------------------------------------Facebook App Events Region----------------*/
    private AppEventsLogger mFacebookLogger = null;
    /**
     * Logs a Facebook app event from page JSON on the UI thread. "event" and "data" are required,
     * while "currency" (an ISO code) and "amount" are optional; a missing key, a bad currency code
     * or any other throw drops the event without a report.
     */
    public void logFacebookEvent(JSONObject jeventData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The logger is created once and reused for later events.
                if (mFacebookLogger == null) mFacebookLogger = AppEventsLogger.newLogger(BaseActivity.this);

                try {
                    String event_name = jeventData.getString("event");
                    JSONObject jdata = jeventData.getJSONObject("data");


                    Currency currency = null;
                    if (jeventData.has("currency")) {
                        String cur = jeventData.getString("currency");

                        currency = Currency.getInstance(cur);
                    }

                    BigDecimal value = null;
                    if (jeventData.has("amount")) {
                        value = new BigDecimal(jeventData.getDouble("amount"));
                    }

                    Bundle parameters = new Bundle();
                    // Only String, Long, Integer and Double values are copied into the Bundle;
                    // booleans, nested objects, arrays and JSON nulls are skipped, so
                    // {"qty":2,"sku":"A","gift":true} gives qty as an int and sku as a string.
                    Iterator<String> keys =  jdata.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object o = jdata.get(key);
                        if (o instanceof String) {
                            parameters.putString(key, (String)o);
                        }
                        else if (o instanceof Long) {
                            parameters.putLong(key, (Long)o);
                        }
                        else if (o instanceof Integer) {
                            parameters.putInt(key, (Integer)o);
                        }
                        else if (o instanceof Double) {
                            parameters.putDouble(key, (Double)o);
                        }
                    }

                    // Purchases go to logPurchase with the amount and currency. Other events pass
                    // the amount to logEvent as its value when one is present, so event "x" with
                    // amount 9.5 becomes logEvent("x", 9.5, parameters).
                    if (event_name.equals(AppEventsConstants.EVENT_NAME_PURCHASED)) {
                        mFacebookLogger.logPurchase(value, currency, parameters);
                    }
                    else {
                        if (value != null) {
                            mFacebookLogger.logEvent(event_name, value.doubleValue(), parameters);
                        } else {
                            mFacebookLogger.logEvent(event_name, parameters);
                        }
                    }

                }
                catch(Throwable e) {

                }
            }
        });

    }


}
