/*
 * Drives the chat screen's image attachment end to end against a local server and a second client.
 * First a camera attempt is made and cancelled. Then a JPEG written to a temp file is picked
 * through the Gallery provider, sent, fetched back from the URL dave receives and compared byte
 * for byte. Finally dave returns the attachment, so that bob's tap on it opens the detail screen.
 * Results of activities started for result are handed back to the chat by hand with receiveResult,
 * since Robolectric does not deliver them.
 */
package com.sytetix.android.me.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sytetix.android.R;
import com.sytetix.android.me.AppHost;
import com.sytetix.android.me.chat.camera.CameraActivity;
import com.sytetix.android.me.navigation.SytetixMeNavigationActivity;
import com.sytetix.android.ui.chat.ChatActivity;
import com.sytetix.android.ui.chat.ImageDetailActivity;
import com.sytetix.protocol.server.SytetixServerMain;
import com.sytetix.protocol.vap.message.ChatMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Attach an image: the in-app camera opens; from the gallery it is uploaded to the server,
 * the chat carries its URL, the peer gets it there, and ImageDetailActivity shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PlayServices.class, qualifiers = "w400dp-h1500dp")
public class ImageAttachTest {
    @Test
    public void galleryImageUploadedAndSent() throws Exception {
        try (AppHost host = new AppHost()) {
            // Loads the server's data into host.storage before bob logs in.
            SytetixServerMain.loadData(host.storage);
            // the gallery app with one photo
            Robolectric.buildContentProvider(Gallery.class).create("gallery");
            ComponentName galleryApp = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
            IntentFilter pick = new IntentFilter(Intent.ACTION_PICK);
            pick.addCategory(Intent.CATEGORY_DEFAULT);
            pick.addDataType("image/*");
            shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(galleryApp);
            shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(galleryApp, pick);
            // A 64x48 RGB image, all black, encoded as JPEG; the bytes stay in jpeg for the
            // comparison after download.
            File photo = File.createTempFile("photo", ".jpg");
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
            Files.write(photo.toPath(), jpeg.toByteArray());

            SytetixMeNavigationActivity home = host.home("bob", "bob-pw");
            try (Peer dave = new Peer("dave")) {
                // User "2" is bob, so this message creates the conversation row that
                // openConversation finds by its text.
                dave.client.getChatManager().sendChat("a photo please", "2");
                ChatActivity chat = Screens.openConversation(host, home, "a photo please");

                // the in-app camera opens and, cancelled, attaches nothing (Robolectric's camera
                // gives it no preview surface and takes no photo)
                shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
                chat.findViewById(R.id.btn_message_options).performClick();
                chat.findViewById(R.id.btn_select_image).performClick();
                ShadowDialog.getLatestDialog().findViewById(R.id.chat_image_attach_mode_camera).performClick();
                CameraActivity camera = host.next(CameraActivity.class);
                camera.findViewById(R.id.camera_cancel_button).performClick();
                // The camera's cancel result code comes back to the chat with no data intent.
                shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, shadowOf(camera).getResultCode(), null);
                host.back();
                // Nothing may be attached after the cancel.
                assertFalse(chat.findViewById(R.id.attached_image_layout).isShown());

                chat.findViewById(R.id.btn_message_options).performClick();
                chat.findViewById(R.id.btn_select_image).performClick();
                ShadowDialog.getLatestDialog().findViewById(R.id.chat_image_attach_mode_gallery).performClick();
                Intent picking = shadowOf(chat).getNextStartedActivityForResult().intent;
                // The URI's path is the temp file's absolute path, so Gallery's query and openFile
                // both resolve to the photo.
                shadowOf(chat).receiveResult(picking, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery" + photo.getPath())));
                chat.findViewById(R.id.btn_send).performClick();

                // Waits until dave's client has recorded exactly one ChatMessage.
                host.await("dave gets the image", () -> dave.got(ChatMessage.class).size() == 1);
                String url = dave.got(ChatMessage.class).get(0).getAttachments().get(0).getUrl();
                // The URL is fetched from the server; identical bytes show that the upload stored
                // the JPEG unchanged.
                try (InputStream image = new URL(url).openStream()) {
                    assertArrayEquals(jpeg.toByteArray(), image.readAllBytes());
                }
                // dave sends it back: bob taps it and sees it full size
                dave.client.getChatManager().sendChat("this one?", Arrays.asList("2"), dave.got(ChatMessage.class).get(0).getAttachments(), "normal");
                host.await("bob gets it back", () -> AppHost.show(chat).contains("this one?"));
                // With last set to true, the last received-image layout that is shown is picked,
                // which is the one of the newest message.
                ViewGroup images = (ViewGroup) Screens.shown(chat.getWindow().getDecorView(), R.id.inner_received_chat_image_layout, true);
                images.getChildAt(0).performClick();
                ImageDetailActivity detail = host.next(ImageDetailActivity.class);
                // Waits until the detail ImageView has a drawable rather than checking once.
                host.await("shown", () -> ((ImageView) detail.findViewById(R.id.image_detail)).getDrawable() != null);
            }
        }
    }
}
