package com.garnolix.networkanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.garnolix.networkanalyzer.fragments.InterceptFragment;
import com.garnolix.networkanalyzer.liveview.LiveViewActiveActivity;
import com.garnolix.networkanalyzer.liveview.LiveViewIntroActivity;
import com.garnolix.onenz.R;
import com.garnolix.stubs.LoopbackHttpServer;
import com.garnolix.stubs.RealtimeStandIn;
import com.twilio.video.Room;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sending a photo (CameraActivity -> PhotoPreviewActivity -> /user-photo -> PhotoSentActivity)
 * and the live view (LiveViewIntroActivity -> LiveViewActiveActivity in a room joined with the
 * agent's token), started from the intercept slide on a device with a back and a front camera.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoAndLiveViewTest {
    private AppDriver app;
    private RealtimeStandIn realtime;
    private AppSettings settings;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        realtime = app.backend.getRealtime();
        Application context = RuntimeEnvironment.getApplication();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        settings = app.onboarded("Calm Otter");
        app.launchApp();
        app.runUntil("the intercept slide", 20, () -> app.slide() instanceof InterceptFragment);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    private static void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private void awaitTop(Class<? extends Activity> screen) {
        app.runUntil(screen.getSimpleName(), 10, () -> screen.isInstance(app.top()));
    }

    private void click(int id) {
        app.top().findViewById(id).performClick();
        app.run(Duration.ofMillis(100));
    }

    private void takePhoto() {
        awaitTop(CameraActivity.class);
        app.runUntil("the camera preview", 5, () -> findText(app.top().getWindow().getDecorView(), "Take photo").isEnabled());
        findText(app.top().getWindow().getDecorView(), "Take photo").performClick();
        awaitTop(PhotoPreviewActivity.class);
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void sendPhotoTakesRetakesAndUploadsThePhoto() throws Exception {
        grantCamera();
        ((InterceptFragment) app.slide()).photoButton.performClick();
        takePhoto();
        click(R.id.photo_preview_retake_button);
        takePhoto();
        assertNotNull(((ImageView) app.top().findViewById(R.id.photo_preview_image)).getDrawable());
        click(R.id.photo_preview_send_button);
        awaitTop(PhotoSentActivity.class);
        assertEquals(1, app.backend.getPhotoIds().size());
        String photoId = app.backend.getPhotoIds().get(0);
        assertTrue(app.backend.getPhoto(photoId).length > 0);
        assertTrue(app.backend.getClients().contains(app.backend.getPhotoOwner(photoId)));
        click(R.id.start_over_button);
        awaitTop(MainActivity.class);
    }

    @Test
    public void failedUploadShowsCannotSubmitAndStaysOnThePreview() throws Exception {
        grantCamera();
        ((InterceptFragment) app.slide()).photoButton.performClick();
        takePhoto();
        app.backend.getServer().stop();
        click(R.id.photo_preview_send_button);
        app.runUntil("the cannot-submit dialog", 10,
                () -> ((FragmentActivity) app.top()).getSupportFragmentManager().findFragmentByTag("DialogPhotoPreviewCannotSubmit") != null);
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) app.top()).getSupportFragmentManager().findFragmentByTag("DialogPhotoPreviewCannotSubmit");
        assertTrue(dialog.getDialog().isShowing());
        assertTrue(app.top() instanceof PhotoPreviewActivity);
        assertEquals(View.GONE, app.top().findViewById(R.id.photo_preview_loading_wrapper).getVisibility());
        assertTrue(app.backend.getPhotoIds().isEmpty());
    }

    @Test
    public void sendWithoutABitmapStaysOnThePreview() {
        // The camera's picture did not decode.
        PhotoPreviewActivity.capturedBitmap = null;
        PhotoPreviewActivity.photoAvailable = true;
        app.launch(PhotoPreviewActivity.class, new Intent(app.top(), PhotoPreviewActivity.class));
        click(R.id.photo_preview_send_button);
        assertTrue(app.top() instanceof PhotoPreviewActivity);
        assertTrue(app.backend.getPhotoIds().isEmpty());
        PhotoPreviewActivity.photoAvailable = false;
    }

    @Test
    public void liveViewJoinsTheAgentsRoomAndFollowsTheAgent() throws Exception {
        grantCamera();
        // The back camera has a torch.
        Camera camera = Camera.open(0);
        camera.getParameters().set("flash-mode-values", "off,torch");
        camera.release();
        ((InterceptFragment) app.slide()).liveViewButton.performClick();
        awaitTop(LiveViewIntroActivity.class);
        click(R.id.live_view_intro_next_button);
        awaitTop(LiveViewActiveActivity.class);
        Activity live = app.top();
        app.runUntil("room joined", 10, () -> live.findViewById(R.id.live_view_room_joined_wrapper).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, live.findViewById(R.id.live_view_active_connecting_wrapper).getVisibility());
        Room room = ReflectionHelpers.getField(ReflectionHelpers.getField(live, "controller"), "room");
        RealtimeStandIn.Session agent = realtime.getSession("LiveViewClient");
        assertEquals(agent.getRoomToken(), room.getAccessToken());
        assertEquals("room-" + agent.getClientId(), room.getName());

        click(R.id.camera_enable_flash_button);
        assertEquals("torch", Camera.open(0).getParameters().getFlashMode());
        assertEquals(View.VISIBLE, live.findViewById(R.id.camera_disable_flash_button).getVisibility());
        click(R.id.selfie_button);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, live.findViewById(R.id.rear_camera_button).getVisibility());

        agent.sendEvent("live-view-snapshot-clicked");
        app.runUntil("snapshot toast", 5, () -> "Snapshot taken".equals(ShadowToast.getTextOfLatestToast()));
        app.runUntil("the remote-control session", 10, () -> realtime.getSession(realtime.getRemoteControlClientType()) != null);
        // Two moves that arrive together both land on the same point of the video.
        assertEquals(1, app.backend.sendRemoteCommand("onSharePointer", "[0.5, 0.25]"));
        assertEquals(1, app.backend.sendRemoteCommand("onSharePointer", "[0.5, 0.25]"));
        View pointer = live.findViewById(R.id.pointer), video = live.findViewById(R.id.video_view);
        app.runUntil("pointer", 5, () -> pointer.getVisibility() == View.VISIBLE);
        app.run(Duration.ofMillis(300));
        assertEquals(video.getLeft() + video.getWidth() * 0.5f, pointer.getX(), pointer.getWidth());

        agent.sendEvent("live-view-load-image", app.backend.addPhoto(jpeg()));
        app.runUntil("the agent's photo", 5, () -> ((ImageView) live.findViewById(R.id.image_view)).getDrawable() != null);
        assertEquals(View.VISIBLE, live.findViewById(R.id.image_view_wrapper).getVisibility());
        // A pointer that appears on the square photo is placed on the photo, not on the whole view.
        assertEquals(1, app.backend.sendRemoteCommand("onSharePointerEnd", "[]"));
        app.runUntil("pointer hidden", 5, () -> pointer.getVisibility() == View.GONE);
        assertEquals(1, app.backend.sendRemoteCommand("onSharePointer", "[0.5, 0.25]"));
        app.runUntil("pointer on the photo", 5, () -> pointer.getVisibility() == View.VISIBLE);
        View image = live.findViewById(R.id.image_view);
        float photoTop = image.getTop() + (image.getHeight() - image.getWidth()) / 2f;
        assertEquals(photoTop + image.getWidth() * 0.25f - pointer.getHeight() / 5, pointer.getY(), 1);
        assertNotNull(realtime.awaitReceived("LiveViewClient", "live-view-client-state", 5000));
        click(R.id.image_view_back_button);
        app.runUntil("photo closed", 5, () -> live.findViewById(R.id.image_view_wrapper).getVisibility() == View.GONE);

        click(R.id.cancel_wrapper);
        app.runUntil("back on MainActivity with the live-view session closed", 10,
                () -> app.top() instanceof MainActivity && realtime.getSession("LiveViewClient") == null);
    }

    @Test
    public void failedStateSyncIsNotSentAgainAtOnce() throws Exception {
        AtomicInteger posts = new AtomicInteger();
        List<LoopbackHttpServer.Handler> handlers = ReflectionHelpers.getField(app.backend.getServer(), "handlers");
        handlers.add(0, exchange -> {
            if (!exchange.path.endsWith("/user-app-state")) return false;
            posts.incrementAndGet();
            exchange.respond(500, "text/plain", new byte[0]);
            return true;
        });
        ((InterceptFragment) app.slide()).photoButton.performClick();
        for (int i = 0; i < 30; i++) app.run(Duration.ofMillis(100));
        assertTrue("state posts: " + posts.get(), posts.get() > 0 && posts.get() < 5);
    }

    @Test
    public void deniedCameraPermissionOffersTheSettingsInsteadOfLiveView() throws Exception {
        ((InterceptFragment) app.slide()).liveViewButton.performClick();
        awaitTop(LiveViewIntroActivity.class);
        Activity intro = app.top();
        click(R.id.live_view_intro_next_button);
        ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The user refuses and ticks "don't ask again".
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.run(Duration.ofMillis(200));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.external.get(app.external.size() - 1).getAction());
        assertTrue(app.top() instanceof LiveViewIntroActivity);
        assertNull(realtime.getSession("LiveViewClient"));
    }

    private static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }
}
