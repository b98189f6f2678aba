/*
 * Shows the chat list and message input over an activity's fragment_container, sends text messages
 * and routes attachment, camera and file results to MediaUploadManager. onCreate registers the
 * result launchers; onCreateView binds views, wires ChatManager and SessionManager, observes the
 * view model and starts two independent jobs: loading chats, which builds the adapter in
 * onMessagesLoaded, and hiding configured components, which sets isReady. Whichever job finishes
 * second reveals the chat. showInActivity, hideChat and closeChat move the fragment in and out and
 * save and restore the container's translationZ, and pendingResult is consumed by whichever of
 * onMessagesLoaded and onResume runs first.
 */
package app.jalromex.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import io.jalromex.R;
import io.jalromex.presentation.view.widget.ASTButton;
import io.jalromex.presentation.view.widget.ASTEditText;
import io.jalromex.util.log.LogService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One shared instance is shown and hidden repeatedly, so the fields below outlive individual views
 * and are rebound or reset in onCreateView.
 */
public class ChatFragment extends ProgressBarFragment {

    // 1) Creates only one instance of this fragment.
    public static ChatFragment instance = null;
    /**
     * Creates the fragment on the first call; later calls return the stored instance while it is
     * non-null.
     */
    public static ChatFragment getInstance() {
        if (instance == null) {
            instance = new ChatFragment();
        }
        return instance;
    }

    /**
     * On SDK 29 or lower a KeyboardResizeHelper is created in onCreateView, its layout listener is
     * attached in onResume and detached in onPause, and its view references are released in
     * onDestroy.
     */
    public final boolean isLegacyAndroid = Build.VERSION.SDK_INT <= 29; // android 10-

    // 3) Listens for message input changes using a custom TextWatcher
    public final SearchTextWatcher inputTextWatcher = new SearchTextWatcher(this);

    // 4) Variables for messages
    public ChatMessageListAdapter messageAdapter;
    /**
     * Obtained through ViewModelProvider(this) in onCreateView, so it lives as long as this
     * fragment rather than its view.
     */
    public ChatListViewModel viewModel;
    /**
     * Strings collected by hideHiddenComponents from ComponentHider; shared with each adapter
     * built in onMessagesLoaded and passed to applyVisibilityFlags. Cleared in onCreateView so a
     * recreated view does not append the same items a second time.
     */
    public final ArrayList<String> messageItems = new ArrayList<>();

    // 5) Variables for UI elements
    public Guideline inputGuideline;
    public ListView listView;
    public ConstraintLayout inputLayout;
    public RelativeLayout listContainer;
    public ASTEditText messageInput;
    public View progressBar; // spinner when the page loads

    // 6) Variables for buttons
    public AppCompatImageView closeButton;
    public ASTButton sendButton;
    public ASTButton attachmentButton;

    // 7) Result held until the chat can process it
    public ActivityResult pendingResult;

    // 8) Used to keep track of whether the chat fragment is fully loaded
    public boolean isReady = false;

    // 9) Save translationZ value to reset after hiding the chat fragment
    public float savedTranslationZ;

    /**
     * Created once in onCreate and handed to AttachmentPanelFragment on each open, so picked
     * results come back to this fragment's handlers.
     */
    public ActivityResultLauncher openFileLauncher;
    public ActivityResultLauncher downloadLauncher;
    public ActivityResultLauncher cameraLauncher;

    // Only created on devices below Android 11.
    public KeyboardResizeHelper softInputAssist;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Launchers must be registered before the fragment moves past CREATED, or
        // registerForActivityResult throws; onCreate runs once per fragment object, while
        // onCreateView can run again.
        super.onCreate(savedInstanceState);
        // It is used to subscribe the chat to listen to file sending/receiving results.
        registerLaunchers();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogService.debug("ChatFragment", "onCreateView");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        // ViewModelProvider(this) returns the same view model while the fragment lives. The old
        // adapter and messageItems are cleared because this reused fragment may still hold data
        // from an earlier view.
        viewModel = new ViewModelProvider(this).get(ChatListViewModel.class);
        if (messageAdapter != null) {
            messageAdapter.clear();
        }
        messageItems.clear();

        // 1) Initialize UI elements
        // 1.1) Initialize the input field and set up listeners
        messageInput = view.findViewById(R.id.chat_message_input);
        // The watcher is added to each newly inflated input, so one SearchTextWatcher instance
        // serves every view.
        messageInput.addTextChangedListener(inputTextWatcher);
        messageInput.requestFocus();

        // 1.2) Find UI components by their IDs
        inputGuideline = view.findViewById(R.id.vertical_chat_input_guideline_85);
        closeButton = view.findViewById(R.id.chat_close_button);
        sendButton = view.findViewById(R.id.chat_send_button);
        attachmentButton = view.findViewById(R.id.chat_attachment);
        listView = view.findViewById(R.id.chat_list_view);
        inputLayout = view.findViewById(R.id.chat_input_layout);
        listContainer = view.findViewById(R.id.list_view_container);
        progressBar = view.findViewById(R.id.progress_bar_layout);

        // 1.3) Default value of component hiding flag
        isReady = false;

        // 2) Set click listeners for UI elements
        setClickListeners();

        // initialize ChatManager
        ChatManager.getInstance();
        // ChatManager.getInstance() is called first; then ChatManager's static chatViewModel field
        // receives this view model's errorHandler, replacing any value set by a previous view.
        ChatManager.chatViewModel = viewModel.errorHandler;

        // Initialize the ChatMessageHandler after ChatManager has been initialized.
        ChatManager.getInstance();
        // Each view creation installs a new ChatMessageHandler built on the application context,
        // which outlives this fragment and its activity.
        SessionManager.getInstance().messageHandler =
                new ChatMessageHandler(viewModel.getApplication().getApplicationContext());

        // 5) Observe LiveData and handle state changes
        observeViewModel();

        // 6) Load chat messages
        viewModel.loadChats();

        // 7) Soft input assist on to avoid overlapping of components with soft input on the devices below android 11.
        if (isLegacyAndroid) {
            // softInputAssist stays null when no activity is attached, and each later use checks
            // it for null.
            if (getActivity() != null) {
                softInputAssist = new KeyboardResizeHelper(getActivity());
            } else {
                LogService.error("ChatFragment", "Activity is null, cannot create SoftInputAssist");
            }
        }

        // Hide the fields that should not be visible according to the target module
        hideHiddenComponents(view.findViewById(R.id.chat_fragment_container));

        // Right-to-left languages mirror the close and send icons by rotating them 180 degrees
        // about the vertical axis.
        if (SessionConfig.language.textDirection() == View.TEXT_DIRECTION_RTL) {
            closeButton.setRotationY(180f);
            sendButton.setRotationY(180f);
        }

        return view;
    }

    public final void registerLaunchers (){
        // openFileLauncher's callback runs camera handling, downloadLauncher's runs gallery
        // handling and cameraLauncher's runs document handling; openAttachmentMenu gives them to
        // the panel as its camera, gallery and document launchers in that order.
        openFileLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleActivityResult);
        downloadLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleFileResult);
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleCameraResult);
    }

    /**
     * Must run after the findViewById calls in onCreateView; before them the button fields are
     * null.
     */
    public final void setClickListeners() {
        // Close Chat Fragment
        closeButton.setOnClickListener(view -> hideChat());

        sendButton.setOnClickListener(this::sendMessage);

        attachmentButton.setOnClickListener(this::openAttachmentMenu);
    }

    public final void observeViewModel() {
        // Only onMessagesLoaded creates messageAdapter, so the observers below that use it rely on
        // a chat list having been delivered first. getViewLifecycleOwner ties each observer to the
        // current view, so observers of a destroyed view stop receiving values.
        viewModel.chatList.observe(getViewLifecycleOwner(), this::onMessagesLoaded);

        // Observe the new message state
        viewModel.newMessage.observe(getViewLifecycleOwner(), message -> {
            messageAdapter.add(message);
            messageAdapter.notifyDataSetChanged();
            // Scrolls to the last index, count minus one; with five messages it scrolls to
            // position 4.
            listView.smoothScrollToPosition(messageAdapter.getCount() - 1);
        });

        // Observe the updated message state
        viewModel.attachmentLiveData.observe(getViewLifecycleOwner(), message -> {
            // getPosition gives -1 when the message is not in the list, and then nothing changes.
            // Otherwise removing and reinserting at the same index swaps in the updated object
            // without moving it: a message at index 3 is taken out and put back at 3.
            int index = messageAdapter.getPosition(message);
            if (index != -1) {
                messageAdapter.remove(message);
                messageAdapter.insert(message, index);
                messageAdapter.notifyDataSetChanged();
                listView.smoothScrollToPosition(messageAdapter.getCount() - 1);
            }
        });

        // Observe the message status update state
        viewModel.downloadLiveData.observe(getViewLifecycleOwner(), message -> {
            // Same replacement as for attachment updates but without scrolling, so download status
            // changes leave the list position where it is.
            int index = messageAdapter.getPosition(message);
            if (index != -1) {
                messageAdapter.remove(message);
                messageAdapter.insert(message, index);
                messageAdapter.notifyDataSetChanged();
            }
        });

        // Observe the removed message state
        viewModel.failedMessageLiveData.observe(getViewLifecycleOwner(), message -> {
            // Drops a failed message from the list and redraws it.
            messageAdapter.remove(message);
            messageAdapter.notifyDataSetChanged();
        });

        // Observe the ErrorHandler state
        viewModel.downloadProgressLiveData.observe(getViewLifecycleOwner(), this::handleError);

        // With an activity, the error shows a closure message tagged CallEvent.ERROR through
        // ActivityNavigator; without one it is only logged.
        viewModel.errorMessageLiveData.observe(getViewLifecycleOwner(), errorMessage -> {
            if (getActivity() == null) {
                LogHelper.logError("Critical error occurred: ", errorMessage, "ChatFragment");
            } else {
                ActivityNavigator.showClosureMessage(getActivity(), CallEvent.ERROR, errorMessage);
            }
        });

        // sendMessage posts a localized error here when there is no current user, and
        // showErrorMessage displays it.
        viewModel.dataLiveData.observe(getViewLifecycleOwner(), this::showErrorMessage);
    }

    /**
     * Each result handler makes sure MediaUploadManager.instance exists before calling its static
     * methods. The ChatUploadListener sends the outcome through ChatManager.
     */
    public final void handleCameraResult(ActivityResult result) {
        ChatManager chatManager = ChatManager.getInstance();
        Context applicationContext = viewModel.getApplication().getApplicationContext();
        if (MediaUploadManager.instance == null) {
            MediaUploadManager.instance = new MediaUploadManager();
        }
        // Passes the result to MediaUploadManager.handleDocumentResult; this method is
        // cameraLauncher's callback, which the panel uses as its document launcher.
        MediaUploadManager.handleDocumentResult(applicationContext, result,
                new ChatUploadListener(chatManager, applicationContext));
    }

    public final void handleFileResult(ActivityResult result) {
        ChatManager chatManager = ChatManager.getInstance();
        Context applicationContext = viewModel.getApplication().getApplicationContext();
        if (MediaUploadManager.instance == null) {
            MediaUploadManager.instance = new MediaUploadManager();
        }
        // Gallery picks arrive here through downloadLauncher, the panel's gallery launcher.
        MediaUploadManager.handleGalleryResult(applicationContext, result,
                new ChatUploadListener(chatManager, applicationContext));
    }

    public final void sendMessage(View view) {
        Editable editableMessage = messageInput.getText();
        // getText can return null, which leaves nothing to send.
        if (editableMessage == null) {
            return;
        }

        // Only the empty string is rejected; text made only of spaces is not empty and is sent.
        String messageText = editableMessage.toString();
        // Do not send an empty message
        if (messageText.isEmpty()) {
            return;
        }

        User currentUser = CurrentUserHolder.currentUser;
        // Without a current user no message is built: a localized error goes to dataLiveData for
        // display and the typed text stays in the input.
        if (currentUser == null) {
            LogService.error("ChatViewModel", "Current User returned null");
            Context context = viewModel.getApplication().getApplicationContext();
            viewModel.dataLiveData.postValue(LocaleManager.getInstance()
                    .getLocalizedResources(context).getString(R.string.jalromex_error_while_send_chat));
            return;
        }

        BinaryFileDto binaryFile = new BinaryFileDto();
        // Text messages carry a BinaryFileDto with an empty blobName instead of no file object.
        binaryFile.blobName = "";
        // messageTime holds epoch milliseconds, while the display date uses the device locale in
        // day.month.year hours:minutes form.
        Long createdAt = System.currentTimeMillis();
        Date date = new Date();
        String formattedDate = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(date);
        Long senderId = currentUser.participantId;
        SignallingUser sessionInfo = SessionManager.getInstance().currentUser;
        Long companyId = currentUser.appointmentId;

        ChatMessage message = new ChatMessage();
        message.participantId = senderId;
        // id and toUser are left null; fromUser is SessionManager's current signalling user.
        message.id = null;
        message.binaryFile = binaryFile;
        message.message = messageText;
        message.messageType = "text";
        message.senderType = "MOBILE_USER";
        message.messageTime = createdAt;
        message.setMessageDate(formattedDate);
        message.appointmentId = companyId;
        message.fromUser = sessionInfo;
        message.toUser = null;
        message.fromUserFirstName = currentUser.getFirstName();

        // Use the last word of the full name when no surname is set
        String surname;
        // Example: with surname empty and fullName "First Middle Last", splitting on single spaces
        // gives three parts, so surname becomes "Last". A one-word fullName gives "", and so does
        // "First " because split drops the trailing empty part. If fullName is empty too, the
        // empty or null surname is kept.
        if (TextUtils.isEmpty(currentUser.surname) && !TextUtils.isEmpty(currentUser.fullName)) {
            String[] nameParts = currentUser.fullName.split(" ");
            surname = nameParts.length > 1 ? nameParts[nameParts.length - 1] : "";
        } else {
            surname = currentUser.surname;
        }
        message.fromUserLastName = surname;

        // Sent with the application context; the input is cleared once sendChatMessage returns.
        ChatManager.getInstance().sendChatMessage(message, viewModel.getApplication().getApplicationContext());

        // Clear the input box
        messageInput.setText("");
    }

    /**
     * Callback of openFileLauncher, which the panel uses as its camera launcher. After the result
     * goes to MediaUploadManager.handleCameraResult, the call's video is unpaused and
     * RtcCameraManager capture restarts; the same steps run for pendingResult in onMessagesLoaded
     * and onResume.
     */
    public final void handleActivityResult(ActivityResult activityResult) {
        ChatManager chatManager = ChatManager.getInstance();
        Context applicationContext = viewModel.getApplication().getApplicationContext();
        if (MediaUploadManager.instance == null) {
            MediaUploadManager.instance = new MediaUploadManager();
        }
        MediaUploadManager.handleCameraResult(applicationContext, activityResult,
                new ChatUploadListener(chatManager, applicationContext));
        SessionManager.getInstance().setVideoPaused(false);
        RtcCameraManager.getInstance().startCapture();
    }

    public final void openAttachmentMenu(View view) {
        // Hide the keyboard to prevent overlapping with the attachment panel
        hideKeyboard();

        if (getActivity() == null) {
            return;
        }

        // 1) Obtain the singleton instance of AttachmentPanelFragment
        if (AttachmentPanelFragment.instance == null) {
            // The panel is a lazily created singleton, so the same panel object is reused on every
            // open.
            AttachmentPanelFragment.instance = new AttachmentPanelFragment();
        }
        AttachmentPanelFragment attachmentPanelFragment = AttachmentPanelFragment.instance;

        // 2) Cast the current activity to AppCompatActivity in order to access the supported fragment manager
        AppCompatActivity currentActivity = (AppCompatActivity) getActivity();

        if (currentActivity == null) {
            return;
        }

        // 3) Show the attachment panel fragment if it's not already visible
        if (!attachmentPanelFragment.isVisible()) {
            // 4) Register the launchers in the fragment
            attachmentPanelFragment.cameraLauncher = openFileLauncher;
            // Reassigned on every open, before the panel is shown or added.
            attachmentPanelFragment.galleryLauncher = downloadLauncher;
            attachmentPanelFragment.documentLauncher = cameraLauncher;

            // 5) Obtain the fragment manager for managing fragments
            FragmentManager fragmentManager = currentActivity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // setCustomAnimations takes enter, exit, popEnter and popExit; the pop pair repeats
            // slide-in-up and slide-out-down for back-stack pops.
            int slideInUp = R.animator.slide_in_up;
            int slideOutDown = R.animator.slide_out_down;
            transaction.setCustomAnimations(slideInUp, slideOutDown, slideInUp, slideOutDown);
            // A panel that is added but hidden is shown again; one not yet added is added to
            // fragment_container. commitAllowingStateLoss lets this commit after the activity has
            // saved its state, at the cost that the change can be lost if the activity is
            // recreated.
            if (attachmentPanelFragment.isAdded()) {
                transaction.show(attachmentPanelFragment).commitAllowingStateLoss();
            } else {
                transaction.add(R.id.fragment_container, attachmentPanelFragment).commitAllowingStateLoss();
            }
        }
    }

    public final void hideKeyboard() {
        // Hide the keyboard if it's open
        if (getActivity() != null) {
            // Uses the fragment view's window token with no flags, so it needs the view to exist.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    /**
     * Unlike hideChat, this removes the fragment, which destroys its view, and sends no
     * onChatToggle event; the adapter is cleared even when no activity is attached.
     */
    public final void closeChat() {
        // Clear the message list when the fragment is closed
        if (messageAdapter != null) {
            messageAdapter.clear();
        }
        if (getActivity() == null) {
            return;
        }
        // Restores the translationZ that showInActivity saved before raising the container to 9.
        getActivity().findViewById(R.id.fragment_container).setTranslationZ(savedTranslationZ);
        hideKeyboard();
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    public final void hideChat() {
        if (getActivity() == null) {
            return;
        }
        getActivity().findViewById(R.id.fragment_container).setTranslationZ(savedTranslationZ);
        // hide keeps the fragment added with its view and state, so showInActivity can show it
        // again without rebuilding it.
        getActivity().getSupportFragmentManager().beginTransaction().hide(this).commitAllowingStateLoss();
        ASTEventManager eventManager = ASTEventManager.getInstance();
        if (eventManager.eventHandler != null) {
            LogService.debug("ASTEventManager", "sending ON_CHAT_TOGGLE event");
            // Listeners learn of the close through onChatToggle(false); showInActivity sends true.
            eventManager.eventHandler.onChatToggle(false);
        }
        hideKeyboard();
    }

    public final void showChat() {
        // Reveals the input and the list and, while the fragment is visible, toggles the soft
        // keyboard with SHOW_FORCED; the progress bar is hidden either way.
        inputLayout.setVisibility(View.VISIBLE);
        listContainer.setVisibility(View.VISIBLE);
        if (this.isVisible()) {
            Activity activity = getActivity();
            if (activity != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
        this.postHideBar();
    }

    // SnackbarQueue.showText String Message Overload
    public final void showErrorMessage(String errorMessage) {
        // Without an activity the message text is logged instead of shown.
        if (getActivity() == null) {
            LogHelper.logError("Activity is null, cannot show snackbar message: ", errorMessage, "ChatFragment");
        } else {
            UiFeedbackManager.showText(getActivity(), errorMessage, 0, 0);
        }
    }

    // Runs when the chat messages are loaded.
    public final void onMessagesLoaded(List<ChatMessage> chats) {
        // Each chat list emission builds a new adapter over the list and the shared messageItems;
        // requireContext throws if the fragment is no longer attached.
        messageAdapter = new ChatMessageListAdapter(requireContext(), chats, messageItems);

        // set chat items to list view.
        listView.setAdapter(messageAdapter);

        // isReady means the component-hiding callback has run. Case 1: hiding finished first,
        // found no adapter and returned, so this branch reveals the chat. Case 2: chats arrived
        // first, isReady is still false, and the hiding callback reveals the chat later through
        // showChat.
        if (isReady) {
            this.postHideBar();
            inputLayout.setVisibility(View.VISIBLE);
            listContainer.setVisibility(View.VISIBLE);
            if (this.isVisible()) {
                Activity activity = getActivity();
                if (activity != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }
        }

        // A held result is handled as a camera result and then cleared, so a later onResume does
        // not process it again.
        if (pendingResult != null) {
            ChatManager chatManager = ChatManager.getInstance();
            Context applicationContext = viewModel.getApplication().getApplicationContext();
            if (MediaUploadManager.instance == null) {
                MediaUploadManager.instance = new MediaUploadManager();
            }
            MediaUploadManager.handleCameraResult(applicationContext, pendingResult,
                    new ChatUploadListener(chatManager, applicationContext));
            SessionManager.getInstance().setVideoPaused(false);
            RtcCameraManager.getInstance().startCapture();
            pendingResult = null;
        }

        // Item clicks go to onItemClick, which reads the item at the clicked position from this
        // adapter.
        messageAdapter.clickListener = this::onItemClick;
    }

    public final void handleError(ApiResponse response) {
        // Do not show a message if the operation is successful or there is no context.
        if (response.successful || getActivity() == null) {
            return;
        }

        // 401 and 403 show fixed messages; any other failing code shows text taken from the
        // response body, with the unknown-error string as fallback.
        switch (response.statusCode) {
            case 401:
                UiFeedbackManager.showMessage(getActivity(), R.string.jalromex_session_expired, 0, 0);
                break;
            case 403:
                UiFeedbackManager.showMessage(getActivity(), R.string.jalromex_unauthorized_access, 0, 0);
                break;
            default:
                String errorMessage = ErrorUtil.getErrorMessage(getActivity(),
                        response.responseBody, R.string.jalromex_unknown_error);

                UiFeedbackManager.showText(getActivity(), errorMessage, 0, 0);
                break;
        }
    }

    public final void onItemClick(View view, int position) {
        ChatMessage chat = messageAdapter.getItem(position);

        LogService.debug("ChatFragment", "handleClickEvent fired");
        // getResourceEntryName turns the clicked view's id into its resource name, such as
        // chat_preview_image; a view without a resource id makes it throw
        // Resources.NotFoundException.
        String viewId = getResources().getResourceEntryName(view.getId());

        switch (viewId) {
            case "button_file_action":
                TextView buttonTextView = (TextView) view;
                // The action is chosen from the button's current label, compared with the
                // localized open and download strings; any other label does nothing.
                if (buttonTextView.getText().toString().equals(getString(R.string.jalromex_open))) {
                    // Open the file using FileUtil.openFile() method
                    openFile(chat);
                } else if (buttonTextView.getText().toString().equals(getString(R.string.jalromex_download))) {
                    // Call the download method
                    ChatManager.getInstance().downloadFileAsync(viewModel.getApplication().getApplicationContext(),
                            viewModel.backgroundExecutor, chat);
                }
                break;
            case "chat_preview_image":
                // Handle click on chat_preview_image
                openFile(chat);
                break;
            default:
                // Handle click on other components
                LogService.debug("ChatFragment", "View clicked: " + viewId);
                break;
        }
    }

    public final void openFile(ChatMessage chat) {
        LogService.debug("ChatFragment", "Open file fired");
        hideKeyboard();

        // blobName identifies the stored file for FileUtil.openFile, and FileTypeNames maps the
        // content type to a MIME type.
        BinaryFileDto binaryFile = chat.binaryFile;
        String blobName = binaryFile.blobName;
        String mimeType = FileTypeNames.getMimeType(binaryFile.contentType);

        FragmentActivity activity = this.getActivity();

        if (activity == null) {
            LogHelper.logError("Activity is null, cannot open file: ", blobName, "ChatFragment");
            return;
        }

        // The specific catches come before the general Exception catch, because Java rejects a
        // catch made unreachable by an earlier catch of its supertype.
        try {
            FileUtil.openFile(activity, blobName, mimeType);
        } catch (RenameException e) {
            LogService.error("ChatFragment", "Error occurred while opening file", e);
            // RenameException carries a string resource id in errorCode, which is resolved through
            // the localized resources.
            String errorText = LocaleManager.getInstance().getLocalizedResources(activity).getString(e.errorCode);
            UiFeedbackManager.showText(activity, errorText, 0, 0);
        } catch (ActivityNotFoundException e) {
            // ActivityNotFoundException means no installed app handles the file's type.
            LogService.info("ChatFragment", "This file type is not supported.");
            String errorText = LocaleManager.getInstance().getLocalizedResources(activity)
                    .getString(R.string.jalromex_file_type_cannot_be_opened);
            UiFeedbackManager.showText(activity, errorText, 0, 0);
        } catch (Exception e) {
            LogService.error("ChatFragment", "Error occurred while opening file", e);
            String errorText = LocaleManager.getInstance().getLocalizedResources(activity)
                    .getString(R.string.jalromex_unknown_error);
            UiFeedbackManager.showText(activity, errorText, 0, 0);
        }
    }
        
    @Override
    public final void postShowBar() {
        // Null until onCreateView binds the views, so calls made before then do nothing.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void postHideBar() {
        if (progressBar != null) {
            // INVISIBLE keeps the spinner's layout space, unlike GONE.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    public final void hideHiddenComponents(View contentView) {
        NativeActionType targetModule = NativeActionType.CHAT;

        LogService.debug("ChatFragment", "hideHiddenComponents fired");

        // Returning here or at the ViewGroup check skips the progress bar and leaves isReady
        // false, so onMessagesLoaded skips its reveal branch.
        if (getActivity() == null) { return; }

        if (!(contentView instanceof ViewGroup)) {
            LogService.error("ChatFragment", "Content view must be an instance of ViewGroup");
            return;
        }

        // The progress bar stays visible until showChat or the isReady branch of onMessagesLoaded
        // hides it.
        this.postShowBar();

        // Hide hidden components based on configuration
        if (ComponentHider.instance == null) {
            ComponentHider.instance = new ComponentHider();
        }
        // The future may complete off the main thread, hence runOnUiThread for the handler. isReady
        // is set even on failure, when filteredItems is null. If no adapter exists yet,
        // onMessagesLoaded reveals the UI later.
        FragmentActivity activity = getActivity();
        // The activity is held in a local before the asynchronous call, so the callback posts to
        // that same activity.
        ComponentHider.instance.hideComponents(activity, (ViewGroup) contentView, targetModule)
                .whenComplete((filteredItems, throwable) -> activity.runOnUiThread(() -> {

                    // Even if we have a problem, we still only use the normal flow
                    isReady = true;

                    if (filteredItems != null) {
                        // A null result, as on failure, leaves messageItems unchanged.
                        messageItems.addAll(filteredItems);
                    }

                    if (messageAdapter == null) {
                        return;
                    }

                    // Pushes the items to the existing adapter; showChat then reveals the chat and
                    // hides the progress bar.
                    messageAdapter.applyVisibilityFlags(messageItems);
                    showChat();
                }));
    }

    /**
     * The first call adds the fragment, which runs onCreate and onCreateView; later calls show the
     * hidden fragment again.
     */
    public final void showInActivity(BaseActivity currentActivity) {
        // Show the chat fragment if it's not already visible
        FragmentManager fragmentManager = currentActivity.getSupportFragmentManager();

        // Save translationZ value to reset after hiding the current fragment
        savedTranslationZ = currentActivity.findViewById(R.id.fragment_container).getTranslationZ();

        // If the fragment is already attached, show it; otherwise, add it
        if (this.isAdded()) {
            // An added fragment keeps its view, so it is only shown and the soft keyboard toggled;
            // otherwise adding it builds the view, and showChat handles the keyboard once loading
            // finishes.
            fragmentManager.beginTransaction().show(this).commitAllowingStateLoss();
            InputMethodManager imm = (InputMethodManager) currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } else {
            fragmentManager.beginTransaction().add(R.id.fragment_container, this).commitAllowingStateLoss();
        }

        // Set translationZ to 9 to place the chat above other elements
        currentActivity.findViewById(R.id.fragment_container).setTranslationZ(9f);
        ASTEventManager eventManager = ASTEventManager.getInstance();
        if (eventManager.eventHandler != null) {
            LogService.debug("ASTEventManager", "sending ON_CHAT_TOGGLE event");
            // onChatToggle(true) pairs with the false sent by hideChat.
            eventManager.eventHandler.onChatToggle(true);
        }
        // viewModel is null before the first onCreateView. Chats are reloaded only when download
        // progress has a value and that value reports failure.
        if (viewModel != null) {
            if (viewModel.downloadProgressLiveData.isInitialized() && !(viewModel.downloadProgressLiveData.getValue()).successful) {
                viewModel.loadChats();
            }
        }
    }
    /**
     * Runs on both hiding and showing. ChatManager.retryCount and the chatState value are set to 0
     * here and in onResume and onPause.
     */
    @Override
    public final void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reset the unread message counter
        ChatManager chatManager = ChatManager.getInstance();
        ChatManager.retryCount = 0;
        if (chatManager.chatState != null) {
            chatManager.chatState.onValue(0);
        }
    }

    @Override
    public final void onResume() {
        // The listener is added before super.onResume and removed in onPause, so it is attached
        // only while the fragment is resumed. A ViewTreeObserver that is no longer alive throws
        // when given a listener, so a fresh one is taken from contentChild.
        if (isLegacyAndroid) {
            if (softInputAssist != null) {
                // Re-attach the layout listener, renewing a dead ViewTreeObserver.
                ViewTreeObserver observer = softInputAssist.treeObserver;
                if (observer == null || !observer.isAlive()) {
                    softInputAssist.treeObserver = softInputAssist.contentChild.getViewTreeObserver();
                }
                softInputAssist.treeObserver.addOnGlobalLayoutListener(softInputAssist.globalLayoutListener);
            }
        }
        super.onResume();
        // Restart call on return from chat camera
        if (pendingResult != null) {
            // Same handling as in onMessagesLoaded; whichever runs first clears pendingResult, so
            // the result is processed once.
            ChatManager chatManager = ChatManager.getInstance();
            Context applicationContext = viewModel.getApplication().getApplicationContext();
            if (MediaUploadManager.instance == null) {
                MediaUploadManager.instance = new MediaUploadManager();
            }
            MediaUploadManager.handleCameraResult(applicationContext, pendingResult,
                    new ChatUploadListener(chatManager, applicationContext));
            SessionManager.getInstance().setVideoPaused(false);
            RtcCameraManager.getInstance().startCapture();
            pendingResult = null;
        }

        // Reset the unread message counter
        ChatManager chatManager = ChatManager.getInstance();
        ChatManager.retryCount = 0;
        if (chatManager.chatState != null) {
            chatManager.chatState.onValue(0);
        }
    }

    @Override
    public final void onPause() {
        if (isLegacyAndroid) {
            if (softInputAssist != null) {
                // Detaching here stops layout changes from reaching the helper while the fragment
                // is paused.
                softInputAssist.detachListener();
            }
        }
        super.onPause();
        // Reset the unread message counter
        ChatManager chatManager = ChatManager.getInstance();
        ChatManager.retryCount = 0;
        if (chatManager.chatState != null) {
            chatManager.chatState.onValue(0);
        }
    }

    @Override
    public final void onDestroy() {
        if (isLegacyAndroid) {
            // Release references to prevent leaking.
            if (softInputAssist != null) {
                // Clearing the helper's view references drops its hold on the activity's views;
                // onCreateView builds a new helper when a new view is made.
                softInputAssist.contentChild = null;
                softInputAssist.rootView = null;
                softInputAssist.treeObserver = null;
            }
        }
        super.onDestroy();
    }
}
