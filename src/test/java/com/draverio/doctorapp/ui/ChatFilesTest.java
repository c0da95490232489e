/*
 * Exercises sending and receiving files in the chat screen against the server. It covers picking
 * files through attach, the camera, the image preview and voice recording, upload progress with
 * retry or delete of a failed upload, and downloading, opening, playing and saving files a patient
 * sent. Most tests open Ali's consultation, act through taps and fed-back activity results, then
 * wait until both the list and the server's stored messages show the new row. Local copies are
 * checked under the app's external files folder, split into images, voices and others.
 */
package com.draverio.doctorapp.ui;

import static android.Manifest.permission.*;
import static com.draverio.doctorapp.adapters.ChatMessagesListAdapter.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.*;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.draverio.doctorapp.R;
import com.draverio.doctorapp.ui.activities.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.*;
import java.time.Duration;

/** Sending files (attach, camera, preview, voice, upload, retry, into an empty chat) and receiving them. */
public class ChatFilesTest extends ChatScreenBase {

    /**
     * A minimal PDF body; each upload of it is compared byte for byte with the app's local copy.
     */
    private static final byte[] PDF = "%PDF-1.4\n1 0 obj<<>>endobj\ntrailer<<>>\n%%EOF\n".getBytes();
    /**
     * Files of the seeded history, which the downloads and the preview are compared with.
     */
    private static final Path SEED = Path.of("stubs/backend/seed-files");

    /**
     * Grants the storage, camera and microphone permissions before opening, so no request dialog
     * gets in the way. Then waits for the seeded history of at least seven rows.
     */
    private ChatMessagesActivity openAli() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA, RECORD_AUDIO);
        ChatMessagesActivity a = openChat("active", ALI);
        await("history", () -> count(a) >= 7);
        return a;
    }

    /** Taps a button; returns what it starts for a result. */
    private static IntentForResult tap(Activity a, int button) {
        // Drains earlier requests, so the one returned afterwards was started by this tap.
        while (shadowOf(a).getNextStartedActivityForResult() != null) {
            // not asked by this tap
        }
        a.findViewById(button).performClick();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** Taps attach and picks a file of that name; returns what the app starts next. */
    private static IntentForResult pick(Activity a, String name, byte[] content) throws Exception {
        // Writes the file to the cache, taps attach and answers the picker with that file's URI.
        // The returned request is null unless the app opens a further screen, such as the image
        // preview.
        File f = new File(a.getCacheDir(), name);
        Files.write(f.toPath(), content);
        shadowOf(a).receiveResult(tap(a, R.id.ac_chat_message_btn_attach).intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        return shadowOf(a).getNextStartedActivityForResult();
    }

    private static File appFile(Activity a, String folder, String name) {
        // The app's local copies live under Draverio_DoctorApp/<folder> inside the external files
        // folder.
        return new File(a.getExternalFilesDir(null), "Draverio_DoctorApp/" + folder + "/" + name);
    }

    /** The app's name for the room's newest upload: its address with "/" turned into "_". */
    private static String lastUpload() {
        return lastOnServer(ROOM101).get("text").toString().substring("upload://files/".length()).replace("/", "_");
    }

    @Test
    public void attachTakesPdfImagesAndMp3AndRefusesOtherTypes() throws Exception {
        ChatMessagesActivity a = openAli();
        int rows = count(a);
        // A PDF opens no further screen. Its row shows as a sending row before the upload
        // completes.
        assertNull(pick(a, "report.pdf", PDF));
        assertEquals(TYPE_RIGHT_SENDING_FILE, kind(a, 0));
        await("pdf posted", () -> count(a) == rows + 1 && kind(a, 0) == TYPE_RIGHT_PDF);
        assertEquals("document", lastOnServer(ROOM101).get("type"));
        // The uploaded PDF is also kept locally under others, with its upload name.
        assertArrayEquals(PDF, Files.readAllBytes(appFile(a, "others", lastUpload()).toPath()));

        assertNull(pick(a, "cough.mp3", new byte[]{1, 2, 3}));
        await("mp3 posted", () -> count(a) == rows + 2 && kind(a, 0) == TYPE_RIGHT_VOICE);
        assertEquals("audio", lastOnServer(ROOM101).get("type"));

        // Images of each listed extension, in any case, go to the preview screen with the picked
        // file instead of being sent at once.
        for (String image : new String[]{"a.png", "b.jpg", "c.JPEG"}) {
            Intent preview = pick(a, image, new byte[]{1}).intent;
            assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
            assertEquals(image, ((File) preview.getSerializableExtra("image_file")).getName());
        }
        // Other extensions are refused with a toast and add no row.
        for (String other : new String[]{"notes.txt", "letter.docx"}) {
            assertNull(pick(a, other, new byte[]{1}));
            assertEquals("فرمت فایل انتخاب شده پشتیبانی نمی شود!", toast());
        }
        // Only the PDF and the MP3 added rows.
        assertEquals(rows + 2, count(a));

        // Attached names keep the case of their extension; the server's copies find their local files.
        assertNull(pick(a, "SCAN.PDF", PDF));
        await("upper-case pdf posted", () -> count(a) == rows + 3 && kind(a, 0) == TYPE_RIGHT_PDF);
        assertArrayEquals(PDF, Files.readAllBytes(appFile(a, "others", lastUpload()).toPath()));
        assertNull(pick(a, "COUGH.MP3", new byte[]{1, 2, 3}));
        await("upper-case mp3 posted", () -> count(a) == rows + 4 && kind(a, 0) == TYPE_RIGHT_VOICE);
        // An upper-case MP3 still gets a voice row with its player shown.
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.voicePlayerView).getVisibility());
    }

    @Test
    public void firstTextAndFileOfEmptyConsultationShowAndReachServer() throws Exception {
        String room = "64d0c0ffee00000000000103"; // Reza's: no messages yet (status 11)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        ChatMessagesActivity a = openChat("active", REZA);
        // With no messages, the screen shows its empty notice.
        await("empty notice", () -> shown(a, R.id.not_found_text));
        say(a, "سلام، در خدمتم");
        // The first text appears as the only row and as the room's only stored message.
        await("text posted", () -> count(a) == 1 && server.messages(room).size() == 1);
        assertEquals("سلام، در خدمتم", server.messages(room).get(0).get("text"));
        // The notice goes once a row exists.
        assertFalse(shown(a, R.id.not_found_text));
        assertNull(pick(a, "report.pdf", PDF));
        await("pdf posted", () -> count(a) == 2 && kind(a, 0) == TYPE_RIGHT_PDF && server.messages(room).size() == 2);
    }

    @Test
    public void cameraPhotoIsSentAsImage() throws Exception {
        ChatMessagesActivity a = openAli();
        int rows = count(a);
        // Registers an app for the capture intent, so the camera button finds one to start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "camera";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        IntentForResult shot = tap(a, R.id.ac_chat_message_btn_camera);
        // The camera is told where to write. The test writes there in its place, taking the file
        // name from the URI's last segment.
        Uri target = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = appFile(a, "images", target.getLastPathSegment());
        Files.copy(SEED.resolve("xray.png"), photo.toPath(), StandardCopyOption.REPLACE_EXISTING); // what the camera writes
        // The result carries no data intent; the picture is read from the output file.
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);
        await("photo posted", () -> count(a) == rows + 1 && kind(a, 0) == TYPE_RIGHT_IMAGE);
        assertEquals("image", lastOnServer(ROOM101).get("type"));
        // The upload's name ends with the photo's file name.
        assertTrue(lastUpload().endsWith(photo.getName()));
    }

    @Test
    public void imagePreviewGoesBackOrSends() throws Exception {
        ChatMessagesActivity a = openAli();
        int rows = count(a);
        byte[] png = Files.readAllBytes(SEED.resolve("xray.png"));
        Intent asked = pick(a, "xray.png", png).intent;
        ImagePreviewActivity back = Robolectric.buildActivity(ImagePreviewActivity.class, asked).setup().get();
        // Leaving the preview by its back button returns a result that the chat reads as no file
        // chosen.
        back.findViewById(R.id.toolbar_with_back_btn_back).performClick();
        shadowOf(a).receiveResult(asked, shadowOf(back).getResultCode(), shadowOf(back).getResultIntent());
        assertEquals("فایلی انتخاب نشد!", toast());
        assertEquals(rows, count(a));

        asked = pick(a, "xray.png", png).intent;
        ImagePreviewActivity send = Robolectric.buildActivity(ImagePreviewActivity.class, asked).setup().get();
        // Send closes the preview; its result, fed back to the chat, posts the image.
        send.findViewById(R.id.btn_send).performClick();
        assertTrue(send.isFinishing());
        shadowOf(a).receiveResult(asked, shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());
        await("image posted", () -> count(a) == rows + 1 && kind(a, 0) == TYPE_RIGHT_IMAGE);
        assertArrayEquals(png, Files.readAllBytes(appFile(a, "images", lastUpload()).toPath()));
    }

    @Test
    public void voiceRecordingIsSentAsAudio() throws Exception {
        ChatMessagesActivity a = openAli();
        int rows = count(a);
        // Texts are read through the window's decor view.
        View send = a.findViewById(R.id.ac_chat_message_btn_send), decor = a.getWindow().getDecorView();
        send.performClick(); // empty input: the button records
        send.performClick(); // under 1.5 s: recording goes on
        assertTrue(shown(a, R.id.ac_chat_voice_recorder_container));
        assertEquals(a.getString(R.string.voice_is_recording_text), text(decor, R.id.ac_chat_recording_status_text));
        Thread.sleep(1600); // the app measures the 1.5 s minimum with System.currentTimeMillis
        send.performClick();
        // The third click stops the recording and shows the recorded status.
        assertEquals(a.getString(R.string.voice_is_recorded_text), text(decor, R.id.ac_chat_recording_status_text));
        // Robolectric's MediaRecorder records nothing: write where the recorder was told to write.
        Field out = ChatMessagesActivity.class.getDeclaredField("outputFile");
        out.setAccessible(true);
        Files.write(Path.of((String) out.get(a)), new byte[]{1, 2, 3, 4});
        // The fourth click sends the recording and brings back the bottom bar in place of the
        // recorder.
        send.performClick();
        assertTrue(shown(a, R.id.container_bottom));
        await("voice posted", () -> count(a) == rows + 1 && kind(a, 0) == TYPE_RIGHT_VOICE);
        assertEquals("audio", lastOnServer(ROOM101).get("type"));
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.voicePlayerView).getVisibility());

        send.performClick(); // recording again when the user leaves the chat
        // The recorder of the new recording is taken before the screen closes, so the test can
        // check afterwards that it was released.
        Field recorder = ChatMessagesActivity.class.getDeclaredField("mediaRecorder");
        recorder.setAccessible(true);
        MediaRecorder mic = (MediaRecorder) recorder.get(a);
        closeScreens(); // back: the screen is destroyed
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mic).getState());
    }

    /**
     * Both helpers read the top row, where the newest upload is shown.
     */
    private static String title(Activity a) {
        return text(row(a, 0), R.id.chat_sending_file_title);
    }

    private static int progress(Activity a) {
        return ((ProgressBar) row(a, 0).findViewById(R.id.upload_progressbar)).getProgress();
    }

    @Test
    public void uploadShowsProgressAndFailedUploadIsRetriedOrDeleted() throws Exception {
        ChatMessagesActivity a = openAli();
        // The stored count before any upload; each successful upload adds one.
        int onServer = server.messages(ROOM101).size();
        server.stopSocket(); // no messages:new: the rows stay as the upload leaves them
        try {
            pick(a, "first.pdf", PDF);
            // A complete upload reaches 100 on the row's progress bar and adds one stored message,
            // while the title keeps its sending text.
            await("uploaded", () -> progress(a) == 100 && server.messages(ROOM101).size() == onServer + 1);
            assertEquals("در حال ارسال فایل...", title(a));

            pointAppAt("127.0.0.1:1"); // the server cannot be reached
            pick(a, "second.pdf", PDF);
            // An unreachable server leaves the row with a failure title and a visible retry
            // button.
            await("failed", () -> "خطا در ارسال فایل!".equals(title(a)));
            assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.chat_btn_retry).getVisibility());
            pointAppAt(server.hostAndPort());
            // The retry button opens a menu. Picking resend uploads again, now that the address is
            // restored.
            shownRow(a, 0).findViewById(R.id.chat_btn_retry).performClick();
            menu("ارسال مجدد");
            await("resent", () -> progress(a) == 100 && server.messages(ROOM101).size() == onServer + 2);

            pointAppAt("127.0.0.1:1");
            pick(a, "third.pdf", PDF);
            // The local queue holds one entry for each of the three picks.
            await("failed", () -> "خطا در ارسال فایل!".equals(title(a)) && db(dao -> dao.getAll()).size() == 3);
            int rows = count(a);
            shownRow(a, 0).findViewById(R.id.chat_btn_retry).performClick();
            menu("حذف");
            // Delete removes the row at once; the queue entry goes later, hence the poll.
            assertEquals(rows - 1, count(a));
            poll("queue entry removed", () -> db(dao -> dao.getAll()).size() == 2);
            // Nothing more reached the server.
            assertEquals(onServer + 2, server.messages(ROOM101).size());
        } finally {
            pointAppAt(server.hostAndPort());
            // Restores the address and the socket even when an assertion fails, so later tests
            // start connected.
            server.startSocket();
        }
    }

    /**
     * Returns the index of the first row of the given view type, where the newest row is 0.
     */
    private static int position(Activity a, int viewType) {
        for (int i = 0; i < count(a); i++) if (kind(a, i) == viewType) return i;
        throw new AssertionError("no row of type " + viewType);
    }

    @Test
    public void receivedPdfAndImageAreDownloadedOpenedViewedAndSaved() throws Exception {
        ChatMessagesActivity a = openAli();
        int pdf = position(a, TYPE_LEFT_PDF);
        // The first tap downloads the PDF, stored under the room id joined to its seed name, and
        // turns the button's icon into the attach icon.
        shownRow(a, pdf).findViewById(R.id.chat_btn_download).performClick();
        File pdfFile = appFile(a, "others", ROOM101 + "_seed_lab-result.pdf");
        await("pdf downloaded", () -> pdfFile.length() > 0 && shows(shownRow(a, pdf), R.id.chat_btn_download, R.drawable.ic_attach_primary));
        assertArrayEquals(Files.readAllBytes(SEED.resolve("lab-result.pdf")), Files.readAllBytes(pdfFile.toPath()));
        // A second tap on the same button opens the local file with a view intent through the
        // app's file provider.
        shownRow(a, pdf).findViewById(R.id.chat_btn_download).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals("content://com.draverio.doctorapp.fileprovider/app_files/others/" + pdfFile.getName(), open.getData().toString());

        int image = position(a, TYPE_LEFT_IMAGE);
        // An image downloads from its overlay and then shows its more button.
        shownRow(a, image).findViewById(R.id.download_layout).performClick();
        File imageFile = appFile(a, "images", ROOM101 + "_seed_xray.png");
        await("image downloaded", () -> imageFile.length() > 0 && shownRow(a, image).findViewById(R.id.btn_more).isShown());
        // Tapping the image opens the full-screen viewer with the local path.
        shownRow(a, image).findViewById(R.id.chat_image_placeholder).performClick();
        Intent full = shadowOf(a).getNextStartedActivity();
        assertEquals(imageFile.getPath(), full.getStringExtra("path"));
        assertTrue(Robolectric.buildActivity(LoupeImageViewer.class, full).setup().get().findViewById(R.id.image).isShown());

        // The more menu's save stores the image in the shared Images collection.
        shownRow(a, image).findViewById(R.id.btn_more).performClick();
        menu("ذخیره در گالری");
        assertEquals("عکس با موفقیت در گالری ذخیره شد!", toast());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(a.getContentResolver()).getInsertStatements().get(0).getUri());
    }

    @Test
    public void patientVoiceNoteIsDownloadedAndPlayed() throws Exception {
        ChatMessagesActivity a = openAli();
        // Waits for the doctor to join the room, so the patient's file is received live.
        await("room joined", () -> server.doctorJoined(ROOM101));
        server.sendFileAsPatient(ROOM101, Files.write(Files.createTempFile("voice-note", ".mp3"), new byte[]{1, 2, 3}));
        await("voice row", () -> kind(a, 0) == TYPE_LEFT_VOICE);
        String name = lastUpload();
        // The player stays hidden until the file is downloaded.
        assertFalse(shownRow(a, 0).findViewById(R.id.voicePlayerView).isShown());
        shownRow(a, 0).findViewById(R.id.chat_btn_download).performClick();
        File voice = appFile(a, "voices", name);
        // The expected three bytes are the size of what the patient sent.
        await("voice downloaded", () -> voice.length() == 3 && shownRow(a, 0).findViewById(R.id.voicePlayerView).isShown());

        // Robolectric's MediaPlayer needs media info for the local file, here 4000 ms long, before
        // it can play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a, Uri.parse(voice.getPath())), new ShadowMediaPlayer.MediaInfo(4000, 0));
        ViewGroup player = shownRow(a, 0).findViewById(R.id.voicePlayerView);
        // The first child starts playback. After 1.5 s of main looper time, the third child shows
        // one elapsed second.
        player.getChildAt(0).performClick(); // play
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("00:01", ((TextView) player.getChildAt(2)).getText().toString());
    }
}
