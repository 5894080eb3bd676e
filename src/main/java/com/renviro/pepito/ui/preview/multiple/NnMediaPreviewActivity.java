/*
 * A full-screen preview with a horizontal strip of minis, a large preview of the selected one, a
 * caption field, and add, delete and send buttons. onCreate builds the presenter, reads the
 * extras, binds the views, sets the keyboard listener, fills the strip from the "urisList" extra
 * and then selects index 0. Adding goes through the presenter, which either shows the limit
 * message or opens the gallery with request code 1. The picked result returns through
 * onActivityResult to the presenter, and the Uris it accepts come back through
 * addClipDataItemsToAdapter. currentIndexMini is the selected position, and the click, add, delete
 * and undo paths all share it.
 */
package com.renviro.pepito.ui.preview.multiple;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renviro.pepito.PassphraseRequiredActionBarActivity;
import com.renviro.pepito.R;
import com.renviro.pepito.components.ComposeText;
import com.renviro.pepito.components.InputAwareLayout;
import com.renviro.pepito.components.MediaView;
import com.renviro.pepito.database.Address;
import com.renviro.pepito.mms.AttachmentManager;
import com.renviro.pepito.mms.GlideApp;
import com.renviro.pepito.ui.conversation.conversation.ConversationActivity;
import com.renviro.pepito.ui.preview.multiple.adapter.minipreview.NnMediaPreviewMiniItem;
import com.renviro.pepito.ui.preview.multiple.adapter.minipreview.NnMiniPreviewAdapter;
import com.renviro.pepito.util.DynamicLanguage;
import com.renviro.pepito.util.FileUtils;
import com.renviro.pepito.util.MediaUtil;
import com.renviro.pepito.util.ViewUtil;
import com.renviro.pepito.util.keyboard.KeyboardUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NnMediaPreviewActivity extends PassphraseRequiredActionBarActivity implements IContractNnMediaPreview.View {

    /**
     * Its onCreate and onResume calls are kept in step with the activity's own callbacks.
     */
    private final DynamicLanguage dynamicLanguage = new DynamicLanguage();
    private ComposeText composeText;
    private FrameLayout frameLayoutMedia;
    private MediaView mediaView;
    private CoordinatorLayout coordinatorLayout;
    private InputAwareLayout inputAwareLayout;
    private FloatingActionButton fabSend;
    private FloatingActionButton fabAdd;
    private IContractNnMediaPreview.Presenter presenter;

    private boolean isSendPanel = false;
    private Address address;
    private List<Uri> uriList;
    private long mediaSize;
    private ConversationActivity conversation;
    private List<NnMediaPreviewMiniItem> miniItemList;
    private RecyclerView recyclerViewMinis;
    private NnMiniPreviewAdapter miniPreviewAdapter;

    /**
     * From the "enter_for_intent" extra, this decides whether send hands the content to the
     * conversation directly or returns it as a result.
     */
    private boolean isEnterInstance = false;
    private boolean leftIsRecent = false;

    private ImageButton imageButtonDelete;
    private LinearLayout layoutNotPreview;
    private TextView textViewNotPreviewTitle;
    private TextView textViewNotPreviewMsg;

    /**
     * isDeleteLast and deletedMiniItem hold only the most recent deletion, which the undo action
     * restores.
     */
    private boolean isDeleteLast = false;
    private NnMediaPreviewMiniItem deletedMiniItem;
    /**
     * Stays -1 until initMedia selects position 0.
     */
    private int currentIndexMini = -1;


    /**
     * Each Uri gets a mini tagged with the MIME type MediaUtil resolves. The strip then selects
     * and scrolls to its last position. For example, 3 existing items plus 2 accepted ones give a
     * count of 5, so index 4 is previewed.
     */
    @Override
    public void addClipDataItemsToAdapter(List<Uri> uriList) {


        List<NnMediaPreviewMiniItem> newsMinis = new ArrayList<>();
        for (Uri uri : uriList) {

            newsMinis.add(new NnMediaPreviewMiniItem(uri, MediaUtil.getMimeType(this, uri)));

        }
        miniPreviewAdapter.insertArray(newsMinis);
        currentIndexMini = miniPreviewAdapter.getItemCount() - 1;
        recyclerViewMinis.scrollToPosition(currentIndexMini);
        loadPreviewOfMini(miniPreviewAdapter.setSelected(currentIndexMini));
    }

    /**
     * Request code 1 is the one openGallery passes. A multi-select returns ClipData, while a
     * single pick comes back only as getData(). The current items are passed along so the
     * presenter can drop duplicates and enforce the cap.
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        switch (reqCode) {
            case 1:
                if (resultCode == RESULT_OK) {

                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        presenter.tryAddClipData(miniPreviewAdapter.getData(), clipData);
                    } else {
                        presenter.tryAddOneClipData(miniPreviewAdapter.getData(), data.getData());
                    }

                }
                break;
        }
    }

    /**
     * The steps must run in this order: configureRecyclerMinis reads uriList set by
     * initVarsFromExtras and uses views bound by initViews, and initMedia needs the adapter built
     * by configureRecyclerMinis.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState, boolean ready) {
        setTheme(R.style.TextSecure_DarkTheme);

        dynamicLanguage.onCreate(this);

        setFullScreen();
        setContentView(R.layout.activity_nn_media_preview);

        presenter = new NnMediaPreviewPresenter(this, this);


        // The conversation captured here is used only by send when isEnterInstance is true.
        conversation = ConversationActivity.instance;

        initVarsFromExtras();

        initViews();

        configureKeyBoardListener();

        configureRecyclerMinis();

        initMedia();


    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        dynamicLanguage.onResume(this);
    }

    /**
     * Only the up arrow is handled, and it closes the screen. Any other item returns false
     * whatever super returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        super.onOptionsItemSelected(item);
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
        }
        return result;
    }

    /**
     * Request code 1 must match the case handled in onActivityResult.
     */
    @Override
    public void openGallery() {
        AttachmentManager.selectGallery(this, 1);
    }

    @Override
    public void showSnackBar(int msg) {
        Snackbar.make(coordinatorLayout, "No puedes agregar mas de 10 archivos", Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void showToast(int msg) {
        Toast.makeText(getApplicationContext(), "Hola: " + msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * With "enter_for_intent", the trimmed text and every mini's Uri are handed to the
     * conversation before that activity sends. Otherwise the comment and every mini's Uri go back
     * under "comment" and "urisList". Both paths close the screen.
     */
    public void send(View v) {
        // The Uris are collected in strip order, so the order shown is the order sent.
        ArrayList<Uri> urisSendToShare = new ArrayList<>();
        for (NnMediaPreviewMiniItem mini : miniPreviewAdapter.getData()) {
            urisSendToShare.add(mini.getUri());
        }

        if (isEnterInstance) {
            conversation.composeText.setText(composeText.getTextTrimmed());
            conversation.setMediaUris(urisSendToShare);
            conversation.sendMessage();


        } else {
            Bundle conData = new Bundle();
            conData.putString("comment", composeText.getTextTrimmed());
            Intent intent = new Intent();
            intent.putExtras(conData);
            intent.putParcelableArrayListExtra("urisList", urisSendToShare);


            setResult(RESULT_OK, intent);
        }

        finish();
    }

    /**
     * The current count lets the presenter refuse once ten items are shown.
     */
    public void add(View v) {
        presenter.tryAdd(miniPreviewAdapter.getItemCount());
    }

    /**
     * A lone item is never removed. Example: with 4 items and index 3 selected, isDeleteLast
     * becomes true, removal leaves 3 items, index 3 equals the count, and selection drops to 2.
     * With index 1 selected, the index stays at 1 and now shows the item that followed.
     * deletedIndex is captured so undo can put the item back at its old position.
     */
    public void delete(View v) {
        if (miniPreviewAdapter.getItemCount() != 1) {
            if (currentIndexMini == miniPreviewAdapter.getItemCount() - 1) {
                isDeleteLast = true;
            } else {
                isDeleteLast = false;
            }
            final int deletedIndex = currentIndexMini;
            deletedMiniItem = miniPreviewAdapter.remove(currentIndexMini);
            if (currentIndexMini == miniPreviewAdapter.getItemCount())
                currentIndexMini--;
            loadPreviewOfMini(miniPreviewAdapter.setSelected(currentIndexMini));
            recyclerViewMinis.scrollToPosition(currentIndexMini);
            Snackbar snackbar = Snackbar.make(v, R.string.msg_multimediaRemoved, Snackbar.LENGTH_LONG)
                    .setActionTextColor(getResources().getColor(R.color.signal_primary_dark, this.getTheme())).setAction(R.string.msg_undo, viewSnack -> {
                // insert is given the old position and the isDeleteLast flag, and it returns the
                // index to select after restoring.
                currentIndexMini = miniPreviewAdapter.insert(deletedMiniItem, deletedIndex, isDeleteLast);
                loadPreviewOfMini(miniPreviewAdapter.setSelected(currentIndexMini));
                recyclerViewMinis.scrollToPosition(currentIndexMini);
                imageButtonDelete.setVisibility(View.VISIBLE);
            });
            // The delete button is hidden while the snackbar shows, so only one deletion waits for
            // undo at a time. On dismissal it comes back unless a single item is left.
            snackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    if (miniPreviewAdapter.getItemCount() == 1) {
                        imageButtonDelete.setVisibility(View.GONE);
                    } else {
                        imageButtonDelete.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onShown(Snackbar snackbar) {
                    imageButtonDelete.setVisibility(View.GONE);
                }
            });

            snackbar.show();


        }

    }

    /**
     * Builds one mini per Uri from the extras. A tap stores the tapped position before previewing
     * it, so a later delete acts on that item.
     */
    private void configureRecyclerMinis() {
        miniItemList = new ArrayList<>();
        for (Uri uri : uriList) {
            miniItemList.add(new NnMediaPreviewMiniItem(uri, MediaUtil.getMimeType(this, uri)));
        }
        miniPreviewAdapter = new NnMiniPreviewAdapter(miniItemList, getApplicationContext());
        recyclerViewMinis.setAdapter(miniPreviewAdapter);
        recyclerViewMinis.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        miniPreviewAdapter.setOnItemClickListener((miniItem, position) -> {
            currentIndexMini = position;
            loadPreviewOfMini(miniItem);
        });

    }


    /**
     * While the soft keyboard is up, the strip and add button are hidden, and they return when it
     * closes.
     */
    private void configureKeyBoardListener() {
        KeyboardUtils.addKeyboardToggleListener(this, isVisible -> {
            if (isVisible) {
                recyclerViewMinis.setVisibility(View.GONE);
                fabAdd.setVisibility(View.GONE);

            } else {
                recyclerViewMinis.setVisibility(View.VISIBLE);
                fabAdd.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Expects the adapter to hold at least one item, since position 0 is selected and previewed.
     */
    private void initMedia() {

        currentIndexMini = 0;
        loadPreviewOfMini(miniPreviewAdapter.setSelected(currentIndexMini));

    }

    /**
     * Image and video types are loaded into mediaView. Any other type hides it and shows a panel
     * titled "Audio" for audio types and "Documento" otherwise, with the file name from the Uri.
     * An IOException is only printed, so the views keep whatever state they had reached.
     */
    private void loadPreviewOfMini(NnMediaPreviewMiniItem previewMiniItem) {
        try {
            String type = previewMiniItem.getType();
            if (MediaUtil.isImageType(type) || MediaUtil.isVideoType(type)) {
                // Clears the previous item from mediaView before the new one is set.
                mediaView.cleanup();
                mediaView.set(GlideApp.with(this), this.getWindow(), previewMiniItem.getUri(), previewMiniItem.getType(), 0, false);
                mediaView.setVisibility(View.VISIBLE);
                layoutNotPreview.setVisibility(View.GONE);
            } else {
                mediaView.setVisibility(View.GONE);
                layoutNotPreview.setVisibility(View.VISIBLE);
                if (MediaUtil.isAudioType(type)) {
                    textViewNotPreviewTitle.setText("Audio");
                    textViewNotPreviewMsg.setText(FileUtils.getFileNameFromUri(this, previewMiniItem.getUri()));

                } else {
                    textViewNotPreviewTitle.setText("Documento");
                    textViewNotPreviewMsg.setText(FileUtils.getFileNameFromUri(this, previewMiniItem.getUri()));
                }

            }

            // The delete button is hidden when one item is left, which matches delete's refusal to
            // remove the last one.
            if (miniPreviewAdapter.getItemCount() == 1) {
                imageButtonDelete.setVisibility(View.GONE);
            } else {
                imageButtonDelete.setVisibility(View.VISIBLE);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Missing booleans default to false and a missing size defaults to 0. uriList is used as given
     * by the caller.
     */
    private void initVarsFromExtras() {
        isSendPanel = getIntent().getBooleanExtra("show_send_panel", false);
        isEnterInstance = getIntent().getBooleanExtra("enter_for_intent", false);
        address = getIntent().getParcelableExtra("address");
        uriList = getIntent().getParcelableArrayListExtra("urisList");
        mediaSize = getIntent().getLongExtra("size", 0);
        leftIsRecent = getIntent().getBooleanExtra("left_is_recent", false);


    }

    private void initViews() {
        coordinatorLayout = ViewUtil.findById(this, R.id.mediaPreview_coordinator);
        inputAwareLayout = ViewUtil.findById(this, R.id.mediaPreview_container);
        composeText = ViewUtil.findById(this, R.id.mediaPreview_composeText);
        frameLayoutMedia = ViewUtil.findById(this, R.id.mediaPreview_frameMedia);
        mediaView = ViewUtil.findById(this, R.id.mediaPreview_mediaView);
        fabSend = ViewUtil.findById(this, R.id.mediaPreview_buttonSend);
        fabAdd = ViewUtil.findById(this, R.id.mediaPreview_buttonAdd);
        imageButtonDelete = ViewUtil.findById(this, R.id.mediaPreview_buttonDelete);
        recyclerViewMinis = ViewUtil.findById(this, R.id.mediaPreview_recyclerMini);
        layoutNotPreview = ViewUtil.findById(this, R.id.mediaPreview_layoutNotPreview);
        textViewNotPreviewTitle = ViewUtil.findById(this, R.id.mediaPreview_layoutNotPreviewTitle);
        textViewNotPreviewMsg = ViewUtil.findById(this, R.id.mediaPreview_layoutNotPreviewMsg);

    }


    /**
     * Hides the status bar through both the decor view flag and the window flag. The up arrow
     * enabled here is handled by onOptionsItemSelected.
     */
    private void setFullScreen() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

}
