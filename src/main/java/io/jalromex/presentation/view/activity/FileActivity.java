/*
 * Shows chat files in two tabs, a sent list and an inbox list, and lets the user open or download
 * a file or add a new one. FileViewModel supplies both full lists and later single-item changes
 * through LiveData. The observers build one adapter per list on each full delivery, then insert,
 * replace or remove items in place. New files are added through the shared
 * AttachmentPanelFragment, which is given this activity's three result launchers. Each launcher's
 * result goes to MediaUploadManager together with a ChatUploadListener, and onDestroy takes the
 * launchers back from the fragment if it still holds them.
 */
package io.jalromex.presentation.view.activity;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import app.jalromex.core.ActivityNavigator;
import app.jalromex.core.SessionConfig;
import app.jalromex.core.AttachmentPanelFragment;
import app.jalromex.core.BaseActivity;
import app.jalromex.core.BinaryFileDto;
import app.jalromex.core.RtcCameraManager;
import app.jalromex.core.ChatManager;
import app.jalromex.core.ChatMessage;
import app.jalromex.core.ChatUploadListener;
import app.jalromex.core.EmptyAnimatorListener;
import app.jalromex.core.EventLogger;
import app.jalromex.core.FileAnimationListener;
import app.jalromex.core.FileMessageListAdapter;
import app.jalromex.core.MediaUploadManager;
import app.jalromex.core.FileTypeNames;
import app.jalromex.core.FileUtil;
import app.jalromex.core.FileViewModel;
import app.jalromex.core.HideViewOnAnimationEndListener;
import app.jalromex.core.IdleAnimatorListener;
import app.jalromex.core.LocaleManager;
import app.jalromex.core.MediaUploadManager;
import app.jalromex.core.NativeActionType;
import app.jalromex.core.RenameException;
import app.jalromex.core.SilentAnimatorListener;
import app.jalromex.core.UiFeedbackManager;
import app.jalromex.core.ChatMessageHandler;
import app.jalromex.core.SessionManager;

import io.jalromex.R;
import io.jalromex.presentation.view.widget.ASTButton;
import io.jalromex.util.log.LogService;

import java.util.ArrayList;
import java.util.List;

public class FileActivity extends BaseActivity {
    private static final String C_SIMPLE_NAME = "FileActivity";

    // Layout elements
    public FrameLayout buttonsLayout;
    /**
     * Tab buttons. The selected one is disabled, so only the other tab can be chosen.
     */
    public ASTButton sentButton;
    public ASTButton inboxButton;
    public ConstraintLayout sentLayout;
    public ConstraintLayout inboxLayout;
    public LinearLayout backButton;
    public ListView sentListView;
    public ListView inboxListView;
    /**
     * Highlight that slides behind the tab buttons to mark the current tab.
     */
    public View buttonsBackground;
    /**
     * Shown until either list arrives.
     */
    public View loadingSpinner;

    /**
     * pickFileLauncher fills the fragment's camera slot and feeds handleCameraResult.
     * saveFileLauncher fills the gallery slot and feeds handleGalleryResult. shareFileLauncher
     * fills the document slot and feeds handleDocumentResult.
     */
    public ActivityResultLauncher<Intent> pickFileLauncher;
    public ActivityResultLauncher<Intent> saveFileLauncher;
    public ActivityResultLauncher<Intent> shareFileLauncher;

    public FileViewModel viewModel;

    /**
     * Null until the first files or otherFiles emission. insertFileItem and the update observers
     * use these adapters, so those events rely on the lists having arrived first.
     */
    public FileMessageListAdapter sentAdapter;
    public FileMessageListAdapter inboxAdapter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        LogService.debug(C_SIMPLE_NAME, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file);

        // FileViewModel is retained across configuration changes, while the adapters are rebuilt
        // from its lists.
        viewModel = new ViewModelProvider(this).get(FileViewModel.class);

        if (sentAdapter != null) sentAdapter.clear();
        if (inboxAdapter != null) inboxAdapter.clear();

        // registerForActivityResult must be called before the activity reaches STARTED, which is
        // why the launchers are created here in onCreate.
        registerLaunchers();
        initViews();
    }

    public final void registerLaunchers() {
        pickFileLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::handlePickResult
        );
        saveFileLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::handleDownloadResult
        );
        shareFileLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::handleShareResult
        );
    }

    /**
     * Lazily creates the shared MediaUploadManager instance, then passes the result to its gallery
     * handler with a new ChatUploadListener bound to the application context.
     */
    public final void handleDownloadResult(ActivityResult result) {
        ChatManager chatManager = ChatManager.getInstance();
        Context applicationContext = viewModel.getApplication().getApplicationContext();
        if (MediaUploadManager.instance == null) {
            MediaUploadManager.instance = new MediaUploadManager();
        }
        MediaUploadManager.handleGalleryResult(applicationContext, result,
                new ChatUploadListener(chatManager, applicationContext));
    }

    /**
     * Follows the same pattern for the camera handler. Afterwards it also marks video as unpaused
     * and restarts camera capture, which the gallery and document handlers do not do.
     */
    public final void handlePickResult(ActivityResult result) {
        ChatManager chatManager = ChatManager.getInstance();
        Context applicationContext = viewModel.getApplication().getApplicationContext();
        if (MediaUploadManager.instance == null) {
            MediaUploadManager.instance = new MediaUploadManager();
        }
        MediaUploadManager.handleCameraResult(applicationContext, result,
                new ChatUploadListener(chatManager, applicationContext));
        SessionManager.getInstance().setVideoPaused(false);
        RtcCameraManager.getInstance().startCapture();
    }

    /**
     * Follows the same pattern for the document handler.
     */
    public final void handleShareResult(ActivityResult result) {
        ChatManager chatManager = ChatManager.getInstance();
        Context applicationContext = viewModel.getApplication().getApplicationContext();
        if (MediaUploadManager.instance == null) {
            MediaUploadManager.instance = new MediaUploadManager();
        }
        MediaUploadManager.handleDocumentResult(applicationContext, result,
                new ChatUploadListener(chatManager, applicationContext));
    }

    /**
     * Looks up the views, hides components for FILE_UPLOAD and wires the tab listeners. It then
     * points shared chat state at this screen, and only after that registers observers and asks
     * for the files.
     */
    public final void initViews() {
        LogService.debug(C_SIMPLE_NAME, "initialize");
        buttonsBackground = findViewById(R.id.buttons_background);
        buttonsLayout = findViewById(R.id.buttons_layout);
        sentButton = findViewById(R.id.file_sent_button);
        inboxButton = findViewById(R.id.file_inbox_button);

        final ASTButton sendButton = findViewById(R.id.file_send_new_button);
        sendButton.setOnClickListener(this::onSendNewClick);

        sentLayout = findViewById(R.id.file_sent_layout);
        inboxLayout = findViewById(R.id.file_inbox_layout);
        backButton = findViewById(R.id.file_back_button);
        sentListView = findViewById(R.id.file_sent_list_view);
        inboxListView = findViewById(R.id.file_inbox_list_view);
        loadingSpinner = findViewById(R.id.file_loading_spinner);
        final View container = findViewById(R.id.file_activity_container);
        hideHiddenComponents(container, NativeActionType.FILE_UPLOAD);
        setupTabListeners();

        // creates the chat manager if needed before wiring it up
        ChatManager.getInstance();
        // ChatManager.fileViewModel is static and messageHandler belongs to the SessionManager
        // singleton, so the latest FileActivity replaces any earlier value. The handler gets the
        // application context rather than the activity.
        ChatManager.fileViewModel = viewModel.errorReporter;
        SessionManager.getInstance().messageHandler =
                new ChatMessageHandler(viewModel.getApplication().getApplicationContext());

        observeViewModel();
        // Requested last, after every observer is registered.
        viewModel.loadFiles();
    }

    public final void observeViewModel() {
        // Each emission of a full list replaces that list's adapter.
        viewModel.files.observe(this, this::showSentList);
        viewModel.otherFiles.observe(this, this::showInboxList);

        // progressState carries a new item to put at the top of a list.
        viewModel.progressState.observe(this, this::insertFileItem);
        viewModel.errorMessage.observe(this, this::showMessage);

        // Replaces an existing sent item in place, because removing and reinserting it at the same
        // index makes the adapter redraw the changed object. Example: an item found at position 3
        // is removed, the items below shift up, and it is put back at 3. Lookup uses the item's
        // equals, and items that are not in the sent list are ignored.
        viewModel.statusUpdate.observe(this, progressItem -> {
            int position = sentAdapter.getPosition(progressItem);
            if (position != -1) {
                sentAdapter.remove(progressItem);
                sentAdapter.insert(progressItem, position);
                sentAdapter.notifyDataSetChanged();
                sentListView.smoothScrollToPosition(0);
            }
        });

        // Same in-place refresh, trying the sent list first and then the inbox. Unlike
        // statusUpdate, it does not scroll.
        viewModel.refreshTrigger.observe(this, progressItem -> {
            int index = sentAdapter.getPosition(progressItem);
            if (index != -1) {
                sentAdapter.remove(progressItem);
                sentAdapter.insert(progressItem, index);
                sentAdapter.notifyDataSetChanged();
            } else {
                index = inboxAdapter.getPosition(progressItem);
                if (index != -1) {
                    inboxAdapter.remove(progressItem);
                    inboxAdapter.insert(progressItem, index);
                    inboxAdapter.notifyDataSetChanged();
                }
            }
        });

        // A failed item is dropped from the sent list only.
        viewModel.failedItem.observe(this, item -> {
            sentAdapter.remove(item);
            sentAdapter.notifyDataSetChanged();
        });

        // This screen passes false to showResultError, whereas EntryActivity passes true.
        viewModel.selectionState.observe(this, result -> showResultError(result, false));
        viewModel.dataLiveData.observe(this, data -> {
            showToast(data);
        });

    }

    /**
     * The back button opens ReceptionActivity rather than finishing this screen. Each tab button
     * disables itself and re-enables the other, so tapping the active tab again cannot restart its
     * animation.
     */
    public final void setupTabListeners() {
        backButton.setOnClickListener(l -> ActivityNavigator.launchActivity(this, ReceptionActivity.class));

        sentButton.setOnClickListener(l -> {
            sentButton.setEnabled(false);
            inboxButton.setEnabled(true);
            // Click listeners already run on the UI thread, so runOnUiThread runs the tab switch
            // at once.
            runOnUiThread(this::showSentTab);
        });

        inboxButton.setOnClickListener(l -> {
            inboxButton.setEnabled(false);
            sentButton.setEnabled(true);
            runOnUiThread(this::showInboxTab);
        });
    }

    /**
     * Slides the sent list out and the inbox in over 400 ms, mirrored for right-to-left languages.
     * Example with both layouts 1080 px wide in left-to-right: the sent list moves to 1080, and
     * the inbox starts at -1080 and ends at 0. In right-to-left the signs swap.
     */
    public final void showInboxTab() {
        float translateValue = sentLayout.getWidth();
        float translateValueInbox = -inboxLayout.getWidth();
        if (SessionConfig.language.layoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            translateValue = -translateValue;
            translateValueInbox = inboxLayout.getWidth();
        }

        sentLayout.animate().translationX(translateValue).alpha(1f)
                .setDuration(400).setListener(new SilentAnimatorListener());
        inboxLayout.setVisibility(View.VISIBLE);
        inboxLayout.setTranslationX(translateValueInbox);
        inboxLayout.setAlpha(0f);
        inboxLayout.animate().translationX(0).alpha(1f)
                .setDuration(400).setListener(new FileAnimationListener(this));

        // The highlight moves from 0 to half the width of the buttons row, for example to 400 for
        // an 800 px row. Negating buttonBackgroundTranslateBefore leaves it at 0.
        final View background = buttonsBackground;
        float buttonBackgroundTranslate = (float) buttonsLayout.getWidth() / 2;
        float buttonBackgroundTranslateBefore = 0;
        if (SessionConfig.language.layoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            buttonBackgroundTranslate = -buttonBackgroundTranslate;
            buttonBackgroundTranslateBefore = -buttonBackgroundTranslateBefore;
        }

        background.setTranslationX(buttonBackgroundTranslateBefore);
        background.setAlpha(1f);
        background.animate().translationX(buttonBackgroundTranslate).alpha(1f)
                .setDuration(400).setListener(new IdleAnimatorListener());

        // The sent label fades from white to black while the inbox label fades from black to
        // white.
        animateButtonColor(sentButton, getColor(R.color.white), getColor(R.color.black));
        animateButtonColor(inboxButton, getColor(R.color.black), getColor(R.color.white));
    }

    /**
     * Reverses showInboxTab: the inbox slides out, the sent list slides back to 0 from the offset
     * on its side, and the highlight returns to 0. Example: a 400 px wide highlight starts at 400,
     * or at -400 in right-to-left, and ends at 0.
     */
    public final void showSentTab() {
        float translateValueInbox = -inboxLayout.getWidth();
        float translateValue = sentLayout.getWidth();
        if (SessionConfig.language.layoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            translateValueInbox = inboxLayout.getWidth();
            translateValue = -sentLayout.getWidth();
        }

        inboxLayout.animate().translationX(translateValueInbox).alpha(1f)
                .setDuration(400).setListener(new EmptyAnimatorListener());

        sentLayout.setVisibility(View.VISIBLE);
        sentLayout.setTranslationX(translateValue);
        sentLayout.setAlpha(0f);
        sentLayout.animate().translationX(0).alpha(1f).setDuration(400)
                .setListener(new HideViewOnAnimationEndListener(this));

        final View background = buttonsBackground;
        float buttonBackgroundTranslate = background.getWidth();
        float buttonBackgroundTranslateBefore = 0;
        if (SessionConfig.language.layoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            buttonBackgroundTranslate = -buttonBackgroundTranslate;
            buttonBackgroundTranslateBefore = -buttonBackgroundTranslateBefore;
        }

        background.setTranslationX(buttonBackgroundTranslate);
        background.setAlpha(1f);
        background.animate().translationX(buttonBackgroundTranslateBefore)
                .alpha(1f).setDuration(400).setListener(new IdleAnimatorListener());

        animateButtonColor(inboxButton, getColor(R.color.white), getColor(R.color.black));
        animateButtonColor(sentButton, getColor(R.color.black), getColor(R.color.white));
    }

    /**
     * The items are copied into a new ArrayList, so later insert and remove calls on the adapter
     * leave the view model's list untouched. The click listener reads the item from this adapter
     * by position. Only this method makes sentListView visible; the inbox counterpart just hides
     * the spinner.
     */
    public final void showSentList(List<ChatMessage> items) {
        sentAdapter = new FileMessageListAdapter(FileActivity.this, new ArrayList<>(items));
        sentListView.setAdapter(sentAdapter);
        sentAdapter.clickListener = (v, pos) -> handleClickEvent(v, (ChatMessage) sentAdapter.getItem(pos));
        loadingSpinner.setVisibility(View.GONE);
        sentListView.setVisibility(View.VISIBLE);
    }

    public final void showInboxList(List<ChatMessage> items) {
        inboxAdapter = new FileMessageListAdapter(this, new ArrayList<>(items));
        inboxListView.setAdapter(inboxAdapter);
        inboxAdapter.clickListener = (v, pos) -> handleClickEvent(v, (ChatMessage) inboxAdapter.getItem(pos));
        loadingSpinner.setVisibility(View.GONE);
    }

    /**
     * New items go to the top of the chosen list, and setSelection(0) jumps there to show them.
     */
    public final void insertFileItem(ChatMessage item) {
        int senderType = ChatManager.getInstance().senderTypeOf(item);
        // sender type 1 belongs to the sent list
        if (senderType == 1) {
            sentAdapter.insert(item, 0);
            sentAdapter.notifyDataSetChanged();
            sentListView.setSelection(0);
        } else {
            inboxAdapter.insert(item, 0);
            inboxAdapter.notifyDataSetChanged();
            inboxListView.setSelection(0);
        }
    }

    /**
     * Dispatches on the clicked view's resource entry name. For the action button it compares the
     * shown label with the open and download strings, so the label must come from those same
     * resources for either action to run. Any other label does nothing.
     */
    public final void handleClickEvent(final View v, final ChatMessage item) {
        LogService.debug(C_SIMPLE_NAME, "handleClickEvent fired");
        final String idString = getResources().getResourceEntryName(v.getId());
        if ("file_action_button".equals(idString)) {
            final TextView textView = (TextView) v;
            if (textView.getText().toString().equals(getString(R.string.jalromex_open))) {
                LogService.debug(C_SIMPLE_NAME, "openFile fired");
                BinaryFileDto binaryFileDto = item.binaryFile;
                // blobName serves as the path given to FileUtil.openFile, and the content type is
                // turned into the MIME type passed with it.
                String filePath = binaryFileDto.blobName;
                String mimeType = FileTypeNames.getMimeType(binaryFileDto.contentType);
                try {
                    FileUtil.openFile(this, filePath, mimeType);
                } catch (RenameException e) {
                    LogService.error(C_SIMPLE_NAME, "Error occurred while opening file", e);
                    UiFeedbackManager.showText(this, LocaleManager.getInstance().getLocalizedResources(this).getString(e.errorCode), 0, 0);
                } catch (ActivityNotFoundException e) {
                    LogService.info(C_SIMPLE_NAME, "This file type is not supported.");
                    UiFeedbackManager.showText(this, LocaleManager.getInstance().getLocalizedResources(this).getString(R.string.jalromex_file_type_cannot_be_opened), 0, 0);
                } catch (Exception e) {
                    LogService.error(C_SIMPLE_NAME, "Error occurred while opening file", e);
                    UiFeedbackManager.showText(this, LocaleManager.getInstance().getLocalizedResources(this).getString(R.string.jalromex_unknown_error), 0, 0);
                }
            } else if (textView.getText().toString().equals(getString(R.string.jalromex_download))) {
                // The download runs on the view model's backgroundExecutor with the application
                // context.
                ChatManager.getInstance().downloadFileAsync(viewModel.getApplication().getApplicationContext(), viewModel.backgroundExecutor, item);
            }
        } else {
            // Clicks on any other view are only logged.
            EventLogger.log("View clicked: ", idString, C_SIMPLE_NAME);
        }
    }

    /**
     * ArgbEvaluator interpolates alpha, red, green and blue separately over 500 ms, and each frame
     * sets the text colour. The lambda keeps the button referenced until the animation ends.
     */
    public static void animateButtonColor(final ASTButton textView, int startColor, int endColor) {
        final ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
        colorAnim.setDuration(500);
        colorAnim.addUpdateListener(animator -> textView.setTextColor((int) animator.getAnimatedValue()));
        colorAnim.start();
    }

    /**
     * The panel is a shared singleton. When it is not visible, it receives this activity's
     * launchers and is then shown if already added, or added to fragment_container otherwise, in
     * both cases with slide-up and slide-down animations. A tap while it is visible does nothing.
     * commitAllowingStateLoss lets the transaction commit even after state has been saved, at the
     * cost of it not being restored.
     */
    public final void onSendNewClick(View v) {
        if (AttachmentPanelFragment.instance == null) {
            AttachmentPanelFragment.instance = new AttachmentPanelFragment();
        }
        AttachmentPanelFragment fragment = AttachmentPanelFragment.instance;
        if (!fragment.isVisible()) {
            fragment.cameraLauncher = pickFileLauncher;
            fragment.galleryLauncher = saveFileLauncher;
            fragment.documentLauncher = shareFileLauncher;
            FragmentManager fragmentManager = getSupportFragmentManager();
            int slideInUp = R.animator.slide_in_up;
            int slideOutDown = R.animator.slide_out_down;
            if (fragment.isAdded()) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(slideInUp, slideOutDown, slideInUp, slideOutDown).show(fragment)
                        .commitAllowingStateLoss();
            } else {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(slideInUp, slideOutDown, slideInUp, slideOutDown)
                        .add(R.id.fragment_container, fragment).commitAllowingStateLoss();
            }
        }
    }

    /**
     * showMessage and showToast display text the same way, serving the errorMessage and
     * dataLiveData streams respectively.
     */
    public final void showMessage(String message) {
        UiFeedbackManager.showText(this, message, 0, 0);
    }

    public final void showToast(String data) {
        UiFeedbackManager.showText(this, data, 0, 0);
    }

    /**
     * Clears the singleton only while it still holds this activity's pickFileLauncher, compared by
     * identity. A newer FileActivity that has already handed its own launchers to the panel
     * therefore keeps it.
     */
    @Override
    public void onDestroy() {
        AttachmentPanelFragment fragment = AttachmentPanelFragment.instance;
        if (fragment != null && fragment.cameraLauncher == pickFileLauncher) {
            fragment.cameraLauncher = null;
            fragment.galleryLauncher = null;
            fragment.documentLauncher = null;
            AttachmentPanelFragment.instance = null;
        }
        super.onDestroy();
    }
}
