/*
 * Robolectric tests for bridge features that leave the WebView: sharing and invites through the
 * system chooser, Facebook login and event logging, photo picking with scaling and multipart
 * upload, the WebView file chooser, SMS sending, and the upgrade prompt. Results reach the page as
 * loaded "javascript:" URLs, which lastLoaded reads back. Permission flows are finished by calling
 * onRequestPermissionsResult with the request code the activity uses, with 0 for granted and -1
 * for denied. Picker flows are finished by feeding the shadow activity a result for the intent it
 * started. Uploads go to a local TestSupport.Site and are awaited because they finish off the main
 * thread.
 */
package vn.lanlevia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.lanlevia.android.TestSupport.await;
import static vn.lanlevia.android.TestSupport.bridge;
import static vn.lanlevia.android.TestSupport.idle;
import static vn.lanlevia.android.TestSupport.lastLoaded;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.facebook.AccessToken;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Date;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import vn.lanlevia.android.ui.ActivityHome;

@RunWith(RobolectricTestRunner.class)
public class FeaturesTest {
    private final ActivityHome home = TestSupport.startHome();
    private final WebView web = home.getViewHeader().mViewPageContainer.mWebView;

    /**
     * The current Facebook AccessToken is static, process-wide state; without this reset a token
     * set by one test would leak into the next.
     */
    @After
    public void forgetToken() {
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void shareAndInviteFallBackToTheSystemChooser() {
        // The started intent is a chooser whose EXTRA_INTENT carries the real send intent: url
        // becomes EXTRA_TEXT, description becomes EXTRA_SUBJECT, and "package" limits the target
        // app.
        bridge(web).executeCommand("share:{\"url\":\"https://s.example/p\",\"title\":\"T\",\"description\":\"D\",\"package\":\"com.chat\"}");
        Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://s.example/p", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("D", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("com.chat", send.getPackage());

        // invite sends app_link_url as the text; with no "package" key the send intent has no
        // target package.
        bridge(web).executeCommand("invite:{\"app_link_url\":\"https://s.example/app\",\"description\":\"Join\"}");
        send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://s.example/app", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(send.getPackage());
    }

    @Test
    public void facebookLoginAnswersThePageCallback() {
        // With no current token the callback gets -1.
        bridge(web).executeCommand("fbLogin:{\"permissions\":[\"email\"],\"callback\":\"onFb\"}");
        assertEquals("javascript:onFb(-1);", lastLoaded(web));

        // A token valid for one more minute and granted "email": the callback gets 1, the user id,
        // and the token in quotes.
        AccessToken.setCurrentAccessToken(new AccessToken("tok", "77", Set.of("email"), new Date(System.currentTimeMillis() + 60000)));
        bridge(web).executeCommand("fbLogin:{\"permissions\":[\"email\"],\"callback\":\"onFb\"}");
        assertEquals("javascript:onFb(1,77,'tok');", lastLoaded(web));
        // Asking for a permission the token lacks ("user_friends") answers -1 again.
        bridge(web).executeCommand("fbLogin:{\"permissions\":[\"email\",\"user_friends\"],\"callback\":\"onFb\"}");
        assertEquals("javascript:onFb(-1);", lastLoaded(web));
    }

    @Test
    public void facebookEventsAreLoggedAsPurchaseOrEvent() {
        // "fb_mobile_purchase" with currency and amount is logged as a purchase; any other name is
        // logged as a plain event with "data" as its parameters, both read back from the
        // "AppEventsLogger" log tag.
        bridge(web).executeCommand("fbEvent:{\"event\":\"fb_mobile_purchase\",\"data\":{\"item\":\"x\"},\"currency\":\"USD\",\"amount\":2.5}");
        bridge(web).executeCommand("fbEvent:{\"event\":\"read\",\"data\":{\"n\":\"1\"}}");
        idle();
        String logged = ShadowLog.getLogsForTag("AppEventsLogger").toString();
        assertTrue(logged, logged.contains("event=fb_mobile_purchase amount=2.5 currency=USD parameters={item=x}"));
        assertTrue(logged, logged.contains("event=read parameters={n=1}"));
    }

    @Test
    public void pickedPhotoIsScaledAndUploadedAndItsAnswerReachesThePage() throws Exception {
        // A local HTTP server that answers /upload with {"ok":1}; it is stopped in the finally
        // block even when an assertion fails.
        TestSupport.Site site = new TestSupport.Site().answer("/upload", "{\"ok\":1}");
        try {
            File photo = new File(home.getFilesDir(), "photo.png");
            // A 3000 by 1000 image, used below to check the scaling.
            ImageIO.write(new BufferedImage(3000, 1000, BufferedImage.TYPE_INT_RGB), "png", photo);

            // Without the camera permission, pickAndUpload first asks for CAMERA; request code 51
            // with result 0 grants it and lets the picker start.
            bridge(web).pickAndUpload("upload", "user_avatar", "done");
            assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(home).getLastRequestedPermission().requestedPermissions);
            home.onRequestPermissionsResult(51, new String[]{Manifest.permission.CAMERA}, new int[]{0});
            Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
            shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            // The upload runs off the main thread, so the test waits until the done callback has
            // been loaded.
            await(() -> lastLoaded(web).startsWith("javascript:done("));

            // On success the callback gets 1 and the server's reply as an escaped JSON string.
            assertEquals("javascript:done(1, \"{\\\"ok\\\":1}\");", lastLoaded(web));
            // ISO-8859-1 maps each byte to one char and back, so the binary image part can be
            // searched as text and turned back into the same bytes.
            String body = new String(site.bodies.get("/upload"), "ISO-8859-1");
            // The form field name comes from the second argument; the file part is always sent as
            // image.jpg with type image/jpeg.
            assertTrue(body.contains("name=\"user_avatar\"; filename=\"image.jpg\"\r\nContent-Type: image/jpeg"));
            // The image bytes start after the first blank line, which ends the part headers.
            BufferedImage sent = ImageIO.read(new ByteArrayInputStream(body.substring(body.indexOf("\r\n\r\n") + 4).getBytes("ISO-8859-1")));
            // The width is capped at 1024 and the height scaled by the same factor: 1000 * 1024 /
            // 3000 = 341.33, truncated to 341.
            assertEquals(1024, sent.getWidth());
            assertEquals(341, sent.getHeight());

            // A path the site has no answer for: the callback gets -1 and "NetworkError:404:null".
            // No permission request is answered this time before the picker intent is read.
            bridge(web).pickAndUpload("missing", "photo", "done");
            picker = shadowOf(home).getNextStartedActivityForResult().intent;
            shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            await(() -> lastLoaded(web).startsWith("javascript:done(-1"));
            assertEquals("javascript:done(-1, \"NetworkError:404:null\");", lastLoaded(web));
        } finally {
            site.stop();
        }
    }

    @Test
    public void cancelledPickOrDeniedReadPermissionAnswersMinusTwo() {
        // The camera is granted up front, so the picker starts without a permission request.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        bridge(web).pickAndUpload("upload", "photo", "done");
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        // A cancelled pick answers -2 with 'User cancelled' and also shows a toast.
        shadowOf(home).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:done(-2, 'User cancelled');", lastLoaded(web));
        assertEquals(home.getString(R.string.toast_user_cancelled), ShadowToast.getTextOfLatestToast());

        bridge(web).pickAndUpload("upload", "photo", "done");
        picker = shadowOf(home).getNextStartedActivityForResult().intent;
        // A content URI needs READ_EXTERNAL_STORAGE; denying request 52 answers -2 with 'User
        // Denied Read Perms'.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        home.onRequestPermissionsResult(52, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{-1});
        assertEquals("javascript:done(-2, 'User Denied Read Perms');", lastLoaded(web));
    }

    @Test
    public void fileChooserHandsThePickedFileOrNullToThePage() {
        Uri[][] received = new Uri[2][];
        // The first answer fills received[0] and the second fills received[1]; a null answer is
        // stored as an empty array, so a cancelled pick can be told apart from no answer at all.
        ValueCallback<Uri[]> callback = value -> received[received[0] == null ? 0 : 1] = value == null ? new Uri[0] : value;
        // Minimal chooser parameters whose createIntent returns a GET_CONTENT intent for images.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };

        // Returning true means the client keeps the callback and will answer it later.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, params));
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://files/7")));
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, params);
        // The cancelled second chooser must answer null, stored here as an empty array.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        assertArrayEquals(new Uri[]{Uri.parse("content://files/7")}, received[0]);
        assertEquals(0, received[1].length);
    }

    @Test
    public void smsIsSentAndItsResultReachesThePage() throws Exception {
        // SEND_SMS is not granted, so the command asks for it; denying request 50 reports a
        // "failed" event with desc "Permission Denied".
        bridge(web).executeCommand("sms:{\"phone\":\"0900\",\"body\":\"hi\",\"ref\":\"r1\"}");
        home.onRequestPermissionsResult(50, new String[]{Manifest.permission.SEND_SMS}, new int[]{-1});
        assertEquals("failed", smsEvent().getString("event"));
        assertEquals("Permission Denied", smsEvent().getString("desc"));

        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        bridge(web).executeCommand("sms:{\"phone\":\"0900\",\"body\":\"hi\",\"ref\":\"r1\"}");
        // Once the permission is granted, the message goes straight out through the default
        // SmsManager.
        var sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("0900", sent.getDestinationAddress());
        assertEquals("hi", sent.getText());
        // Firing the sent PendingIntent with RESULT_OK makes the app report "success" with the
        // receiver's number.
        sent.getSentIntent().send(home, Activity.RESULT_OK, null);
        idle();
        assertEquals("success", smsEvent().getString("event"));
        assertEquals("0900", smsEvent().getString("receiver"));
    }

    /**
     * Takes the last loaded URL of the form BApp.onAppCallback('sms','<payload>');, drops the
     * prefix and the closing three characters "');", and decodes the Base64 payload into a JSON
     * event.
     */
    private JSONObject smsEvent() throws Exception {
        String js = lastLoaded(web);
        String prefix = "javascript:BApp.onAppCallback('sms','";
        assertTrue(js, js.startsWith(prefix));
        return new JSONObject(new String(Base64.decode(js.substring(prefix.length(), js.length() - 3), Base64.NO_WRAP)));
    }

    @Test
    public void upgradePromptOpensTheApkOrStoreAndCanBeRequired() {
        // With required false the dialog shows a negative button; the positive button opens
        // apk_url with a VIEW intent and finishes home.
        bridge(web).executeCommand("upgrade:{\"message\":\"New\",\"apk_url\":\"https://s.example/app.apk\",\"required\":false}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.update_title), shadowOf(dialog).getTitle().toString());
        assertEquals("New", shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://s.example/app.apk", shadowOf(home).getNextStartedActivity().getDataString());
        assertTrue(home.isFinishing());

        // With no "required" key, only store_url given: the dialog has no negative button and
        // cannot be cancelled.
        bridge(web).executeCommand("upgrade:{\"store_url\":\"market://details?id=x\"}");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        assertFalse(shadowOf(dialog).isCancelable());

        // With neither apk_url nor store_url no new dialog appears; the latest one is still the
        // previous dialog.
        bridge(web).executeCommand("upgrade:{\"title\":\"Nothing to open\"}");
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
