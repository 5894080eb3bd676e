/*
 * launch writes each named file with three bytes into the app's files directory and passes their
 * file URIs under "urisList". Tests then read the mini-preview adapter's data to check order, MIME
 * type and selection, and they click minis, delete with undo, add through the picker, and send.
 * idle runs the main looper's pending tasks so posted updates are applied before asserting. Glide
 * is torn down after every test.
 */
package com.renviro.pepito.ui.preview.multiple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renviro.pepito.PepitoTest;
import com.renviro.pepito.R;
import com.renviro.pepito.components.ComposeText;
import com.renviro.pepito.components.MediaView;
import com.renviro.pepito.ui.preview.multiple.adapter.minipreview.NnMediaPreviewMiniItem;
import com.renviro.pepito.ui.preview.multiple.adapter.minipreview.NnMiniPreviewAdapter;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The media preview launched with four files of its own: two images, an audio, a document.
 */
public class NnMediaPreviewActivityTest extends PepitoTest {

    /**
     * Set by launch and read by minis, text and adapter.
     */
    private NnMediaPreviewActivity activity;

    @After
    public void tearDownGlide() {
        Glide.tearDown();
    }

    /**
     * The content is three bytes. The MIME type that is reported follows the file extension, as
     * the first test checks.
     */
    private Uri file(String name) throws IOException {
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        return Uri.fromFile(file);
    }

    private ArrayList<Uri> launch(String... names) throws IOException {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String name : names) uris.add(file(name));
        Intent intent = new Intent(context, NnMediaPreviewActivity.class).putParcelableArrayListExtra("urisList", uris);
        activity = Robolectric.buildActivity(NnMediaPreviewActivity.class, intent).setup().get();
        return uris;
    }

    private RecyclerView minis() {
        return activity.findViewById(R.id.mediaPreview_recyclerMini);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsFirstMiniSelectedAndPreviewsEachType() throws Exception {
        launch("a.jpg", "b.png", "c.mp3", "d.pdf");
        idle();
        assertEquals(4, minis().getChildCount());
        List<String> types = new ArrayList<>();
        for (NnMediaPreviewMiniItem item : adapter().getData()) types.add(item.getType());
        assertEquals(Arrays.asList("image/jpeg", "image/png", "audio/mpeg", "application/pdf"), types);
        assertTrue(adapter().getData().get(0).isSelected());
        MediaView mediaView = activity.findViewById(R.id.mediaPreview_mediaView);
        assertEquals(View.VISIBLE, mediaView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mediaPreview_layoutNotPreview).getVisibility());
        ImageView image = (ImageView) mediaView.getChildAt(0);
        // The image loads asynchronously, so the test waits for its drawable.
        waitFor(() -> image.getDrawable() != null);

        // Selecting the audio hides the MediaView and shows a "Audio" title with the file name
        // instead.
        minis().getChildAt(2).performClick();
        assertEquals(View.GONE, mediaView.getVisibility());
        assertEquals("Audio", text(R.id.mediaPreview_layoutNotPreviewTitle));
        assertEquals("c.mp3", text(R.id.mediaPreview_layoutNotPreviewMsg));
        minis().getChildAt(3).performClick();
        assertEquals("Documento", text(R.id.mediaPreview_layoutNotPreviewTitle));
        assertEquals("d.pdf", text(R.id.mediaPreview_layoutNotPreviewMsg));
    }

    @Test
    public void deleteRemovesTheSelectedMiniUndoPutsItBackAndTheLastStays() throws Exception {
        List<Uri> uris = launch("a.jpg", "b.png", "c.mp3", "d.pdf");
        idle();
        View delete = activity.findViewById(R.id.mediaPreview_buttonDelete);
        // b.png at index 1 is selected and deleted. The selection then moves to the next item,
        // c.mp3, so the title reads "Audio".
        minis().getChildAt(1).performClick();
        delete.performClick();
        idle();
        assertEquals(Arrays.asList(uris.get(0), uris.get(2), uris.get(3)), adapterUris());
        assertEquals("Audio", text(R.id.mediaPreview_layoutNotPreviewTitle));

        View undo = activity.findViewById(android.support.design.R.id.snackbar_action);
        assertNotNull(undo);
        // Undo puts b.png back at index 1 and selects it again.
        undo.performClick();
        idle();
        assertEquals(uris, adapterUris());
        assertTrue(adapter().getData().get(1).isSelected());

        // Three deletes leave 1 of the 4 files. A fourth delete keeps that last file and hides the
        // delete button.
        for (int i = 0; i < 3; i++) delete.performClick();
        idle();
        delete.performClick();
        assertEquals(1, adapter().getItemCount());
        assertEquals(View.GONE, delete.getVisibility());
    }

    @Test
    public void addOpensThePickerWhichAddsOnlyNewUrisUpToTen() throws Exception {
        List<Uri> uris = launch("a.jpg", "b.png", "c.mp3", "d.pdf");
        View add = activity.findViewById(R.id.mediaPreview_buttonAdd);
        add.performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        List<Uri> expected = new ArrayList<>(uris);
        // The clip begins with a URI that is already listed, then adds 8 new files twice each.
        // Duplicates and known URIs are skipped. With the limit of ten, only n0 to n5 join the 4
        // files already listed.
        ClipData clip = ClipData.newRawUri(null, uris.get(0));
        for (int i = 0; i < 8; i++) {
            Uri uri = file("n" + i + ".jpg");
            clip.addItem(new ClipData.Item(uri));
            clip.addItem(new ClipData.Item(uri));
            if (i < 6) expected.add(uri);
        }
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, data);
        idle();
        assertEquals(expected, adapterUris());
        // The last item added, at index 9, is selected, and a snackbar reports the maximum.
        assertTrue(adapter().getData().get(9).isSelected());
        assertEquals(activity.getString(R.string.msg_maxFilesAdd), text(android.support.design.R.id.snackbar_text));

        add.performClick();
        // At ten files the add button starts no picker.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void sendReturnsTheCommentAndTheUris() throws Exception {
        // The comment comes back trimmed: "  hola  " gives "hola". The URIs come back in order
        // under "urisList".
        List<Uri> uris = launch("a.jpg", "d.pdf");
        ((ComposeText) activity.findViewById(R.id.mediaPreview_composeText)).setText("  hola  ");
        activity.findViewById(R.id.mediaPreview_buttonSend).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("hola", result.getStringExtra("comment"));
        assertEquals(uris, result.getParcelableArrayListExtra("urisList"));
    }

    private NnMiniPreviewAdapter adapter() {
        return (NnMiniPreviewAdapter) minis().getAdapter();
    }

    /**
     * Gives the adapter's URIs in display order, so whole lists can be compared in one assert.
     */
    private List<Uri> adapterUris() {
        List<Uri> result = new ArrayList<>();
        for (NnMediaPreviewMiniItem item : adapter().getData()) result.add(item.getUri());
        return result;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
