/*
 * Provides the shared bottom input bar for chat screens: a text field, a send button, a row of
 * message options (quick message, photo, priority, advanced) and an attached-image preview.
 * Actions that compose or send first check presence, and when the logged-in user is unavailable
 * they run only after the unavailable prompt reports that the user was made available. A photo
 * path is set in dispatchAttachPictureIntent, filled by the camera or gallery result in
 * onActivityResult, and stored as the input field's tag; on send it goes to an ImageUploader whose
 * callbacks call the subclass's sendChat. It also shows a sliding offline banner whenever the
 * watched user's displayed presence is neither available nor busy.
 */
package com.sytetix.android.ui.chat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryListener;
import com.sytetix.android.lib.storage.text.ChatStorage;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.UnavailablePromptActionListener;
import com.sytetix.android.ui.interapp.actions.ChatActionInfo;
import com.sytetix.android.ui.interapp.actions.InterAppError;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.android.ui.util.DialogUtil;
import com.sytetix.android.ui.util.KeyboardUtil;
import com.sytetix.android.ui.util.PermissionRequestManager;
import com.sytetix.android.ui.util.UserDisplayUtil;
import com.sytetix.android.ui.widgets.BannerCoordinator;
import com.sytetix.android.ui.widgets.SlidingBanner;
import com.sytetix.android.util.ImageUploader;
import com.sytetix.android.util.ImageUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.User;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.logging.Logger;

public abstract class BaseChatActivity extends AbstractSytetixActivity implements ImageUploader.UploadedImageListener, View.OnClickListener, DirectoryListener {

    private static Logger log = Logger.getLogger(BaseChatActivity.class.getName());

    /**
     * Intent extra that carries only the photo file's name (not its path) to an app-supplied
     * camera activity in onCameraPermissionGranted.
     */
    public static final String EXTRA_STRING_CHAT_PHOTO_FILE_NAME = "photo_file_name";

    protected static final String CONVERSATION_ID_ARGS_KEY = "CONVERSATION_ID_ARGS_KEY";
    protected static final String CONVERSATION_RECIPIENTS_ARGS_KEY = "CONVERSATION_RECIPIENTS_ARGS_KEY";
    protected static final String STATE_CONVERSATION_ID = "STATE_CONVERSATION_ID";
    protected static final String STATE_PHOTO_PATH = "STATE_PHOTO_PATH";

    /**
     * Request code for QuickMessageActivity; onActivityResult matches it to show a toast on
     * results other than OK or canceled.
     */
    protected static final int QUICK_MESSAGE_REQUEST_CODE = 113109;

    /**
     * Attachment modes passed to dispatchAttachPictureIntent; they are not request codes, which
     * come from ImageUtil instead.
     */
    protected static final int IMAGE_ATTACH_GALLERY = 101;

    protected static final int IMAGE_ATTACH_CAMERA = 102;

    /**
     * Length at which the key listener starts showing the max-length toast; the key listener
     * itself never blocks input.
     */
    protected static final int TEXT_MESSAGE_MAX_LEN = 1024;

    /**
     * Lazily built by getTextInputFilter and installed only when the logged-in user is unavailable
     * at setup; clearInputFilter removes it.
     */
    protected InputFilter inputFilter;

    /**
     * True while the options row is meant to be visible; toggled by the options button and reset
     * by hideMessageOptions.
     */
    protected boolean isShowingMessageOptions = false;
    /**
     * Toggled by each tap on the priority option; showMessageOptions uses it to paint the priority
     * button red.
     */
    protected boolean isMessagePriority = false;

    protected EditText inputChatTextField;
    protected TextView sendButton;
    protected ImageView messageOptionsButton;
    protected LinearLayout layoutMessageOptions;

    protected ImageView optionQuickMessage;
    protected ImageView optionCameraMessage;
    protected ImageView optionPriorityMessage;
    protected ImageView optionAdvancedMessage;

    protected ChatStorage chatStorage;
    /**
     * Non-null only while an upload is running; both upload callbacks null it, and
     * isImageUploading reads it.
     */
    protected ImageUploader imageUploader;
    protected boolean isActivityPaused;
    /**
     * Absolute path of the file a camera or gallery image is written to; set before launching the
     * picker and read when decoding the preview and tagging the field.
     */
    protected String currentPhotoPath;
    /**
     * Path in use before the latest pick began; restored into currentPhotoPath when the pick is
     * canceled and cleared once a new image is shown.
     */
    protected String oldPhotoPath;

    /**
     * Text to place in the field on the next resume; loadInitialText consumes it once and then
     * nulls it.
     */
    protected String initialText;

    protected TextWatcher inputTextChangeListener;

    protected BannerCoordinator bannerCoordinator = new BannerCoordinator();
    protected SlidingBanner offlineBanner;
    /**
     * Copy of the user last used to decide the banner state, so updateOfflineBanner only acts when
     * the user or their displayed presence changes.
     */
    private User offlineBannerLastUserState;

    File photoFile;
    /**
     * Non-null from launching a pick or capture until onActivityResult, which keeps
     * onCameraPermissionGranted from launching a second capture.
     */
    Intent attachPictureIntent;

    protected ImageView ivAttachedImage;
    protected RelativeLayout attachedImageLayout;
    protected ImageButton ibRemoveImage;

    private AlertDialog dictationDialog;

    /**
     * Last option chosen before sending; reported as the outcome on send and reset to "no
     * selection" after sending or removing an image.
     */
    private String analyticsAdvancedMessagingType = "no selection";

    @Override
    protected void onResume(){
        // Clears the remembered banner user, so the next updateOfflineBanner call decides the
        // banner state again instead of treating it as unchanged.
        this.resetOfflineBanner();

        super.onResume();
        isActivityPaused = false;

        // Runs after the paused flag is cleared, so any pending initial text is placed into the
        // field each time the screen returns.
        loadInitialText();
    }
    @Override
    protected void onPause() {
        super.onPause();
        isActivityPaused = true;
    }

    /**
     * Implemented by subclasses; contentType and imageUrl are both null for a text-only message
     * and come from the upload result for a photo.
     */
    protected abstract void sendChat(String contentType, String imageUrl);

    protected void loadInitialText(){

        if(initialText != null){
            inputChatTextField.setText(initialText);
            // Places the cursor after the inserted text; nulling initialText afterwards stops a
            // later resume from overwriting what the user has since typed.
            inputChatTextField.setSelection(inputChatTextField.getText().length());
            initialText = null;
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    protected void setupBottomBar(View rootView) {
        inputChatTextField = rootView.findViewById(R.id.input_chat);
        // When dictation is off, private IME options ask the keyboard to hide its microphone key;
        // otherwise the options are set to empty.
        if(!getSharedPrefs().isDictationEnabled()) {
            inputChatTextField.setPrivateImeOptions("nm,com.google.android.inputmethod.latin.noMicrophoneKey");
        }else{
            inputChatTextField.setPrivateImeOptions("");
        }

        //This is to detect if the user tries to input text before becoming available
        inputChatTextField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so an unavailable user gets the prompt
                // instead of focus; if they go available, focus is requested for them.
                if(getSytetixApp().getPresenceManager().isUserUnavailable()){
                    displayUnavailablePrompt(new UnavailablePromptActionListener() {
                        @Override
                        public void loggedInUserMadeAvailable() {
                            log.info("User made available, let them continue texting");
                            inputChatTextField.requestFocus();
                        }

                        @Override
                        public void unavailablePromptDialogCanceled() {
                            log.info("User chose not to go available, do nothing");
                        }
                    });
                    return true;
                }
                return false;
            }
        });

        KeyboardUtil.setupAutocorrect(inputChatTextField,getSytetixApp().getSharedPrefs().getAutocorrect());

        ivAttachedImage = rootView.findViewById(R.id.iv_attached_image);
        ibRemoveImage = rootView.findViewById(R.id.ib_remove_image);
        sendButton = rootView.findViewById(R.id.btn_send);
        // Needs ivAttachedImage and sendButton to be looked up first, because the state check
        // reads both the text and the preview drawable.
        updateSendButtonState();

        messageOptionsButton = (ImageView) rootView.findViewById(R.id.btn_message_options);
        attachedImageLayout = (RelativeLayout) rootView.findViewById(R.id.attached_image_layout);
        messageOptionsButton.setOnClickListener(this);
        ibRemoveImage.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        inputChatTextField.addTextChangedListener(getInputTextChangeListener());

        // The filter is applied only when the user is already unavailable during setup; the prompt
        // listener removes it once they become available.
        if (getDir().getLoggedInUser().isUnavailable())
            inputChatTextField.setFilters(new InputFilter[] { getTextInputFilter() });

        inputChatTextField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returns false in every case, so the key is still handled; the toast only warns
                // once the text has reached the limit.
                if(inputChatTextField.getText().toString().length() >= TEXT_MESSAGE_MAX_LEN){
                    toastShort(getString(R.string.max_message_length_toast_message));
                }
                return false;
            }
        });

        setupOptionMenu(rootView);

    }

    /**
     * Builds one watcher per activity and reuses it, so repeated calls hand back the same
     * instance.
     */
    protected TextWatcher getInputTextChangeListener(){

        if(inputTextChangeListener == null)
            inputTextChangeListener = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Remove invalid HIPAA characters from text message input field
                    getSytetixApp().makeTextChangeHipaaCompliant(inputChatTextField);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every completed edit either prompts an unavailable user or refreshes whether
                    // sending is allowed.
                    onInputTextAttempt();
                }
            };
        return inputTextChangeListener;
    }

    /**
     * Called after each edit; for an unavailable user it shows the prompt with a listener that
     * removes the input filter and then refreshes the send button.
     */
    protected void onInputTextAttempt(){
        if(getSytetixApp().getPresenceManager().isUserUnavailable())
            displayUnavailablePrompt(getUnavailablePromptActionListener());
        else
            updateSendButtonState();
    }

    protected InputFilter getTextInputFilter(){
        if(inputFilter == null)
            inputFilter = new InputFilter() {

                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // Returning null from an InputFilter keeps the proposed text unchanged, so
                    // this filter accepts each edit as it is.
                    return null;
                }
            };
        return inputFilter;
    }

    protected void clearInputFilter() {
        // An empty array removes every filter on the field, including any set outside this class.
        inputChatTextField.setFilters(new InputFilter[0]);
    }

    protected UnavailablePromptActionListener getUnavailablePromptActionListener(){
        return new UnavailablePromptActionListener() {
            @Override
            public void loggedInUserMadeAvailable() {
                log.info("User made available, let them continue texting");
                clearInputFilter();
                updateSendButtonState();
            }

            @Override
            public void unavailablePromptDialogCanceled() {
                log.info("User chose not to go available, do nothing");
            }
        };
    }

    /**
     * Routes clicks from the bottom bar and the option row by view id. Quick message, photo,
     * priority and the options button are gated by presence: when unavailable the action, and its
     * analytics label, run only inside loggedInUserMadeAvailable, and a cancel does nothing. The
     * advanced option has no presence check and leaves the analytics label as it is.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_message_options) {
            if (getSytetixApp().getPresenceManager().isUserUnavailable()) {
                displayUnavailablePrompt(new UnavailablePromptActionListener() {
                    @Override
                    public void loggedInUserMadeAvailable() {
                        isShowingMessageOptions = !isShowingMessageOptions;
                        toggleMessageOptions();
                    }

                    @Override
                    public void unavailablePromptDialogCanceled() { }
                });
            } else {
                isShowingMessageOptions = !isShowingMessageOptions;
                toggleMessageOptions();
            }
        } else if (view.getId() == R.id.btn_select_quick_message) {
            if (getSytetixApp().getPresenceManager().isUserUnavailable()) {
                displayUnavailablePrompt(new UnavailablePromptActionListener() {
                    @Override
                    public void loggedInUserMadeAvailable() {
                        onQuickMessageOption();
                        analyticsAdvancedMessagingType = "Quick message";
                    }

                    @Override
                    public void unavailablePromptDialogCanceled() { }
                });
            } else {
                onQuickMessageOption();
                analyticsAdvancedMessagingType = "Quick message";
            }
        } else if (view.getId() == R.id.btn_select_image) {
            if (getSytetixApp().getPresenceManager().isUserUnavailable()) {
                displayUnavailablePrompt(new UnavailablePromptActionListener() {
                    @Override
                    public void loggedInUserMadeAvailable() {
                        onCameraOption();
                        analyticsAdvancedMessagingType = "Photo";
                    }

                    @Override
                    public void unavailablePromptDialogCanceled() { }
                });
            } else {
                onCameraOption();
                analyticsAdvancedMessagingType = "Photo";
            }
        } else if (view.getId() == R.id.btn_select_priority_message) {
            if (getSytetixApp().getPresenceManager().isUserUnavailable()) {
                displayUnavailablePrompt(new UnavailablePromptActionListener() {
                    @Override
                    public void loggedInUserMadeAvailable() {
                        // Each tap flips priority, so tapping twice returns to normal; the row is
                        // then hidden, and showMessageOptions reflects the new state next time.
                        isMessagePriority = !isMessagePriority;
                        hideMessageOptions();
                        analyticsAdvancedMessagingType = "Priority";
                    }

                    @Override
                    public void unavailablePromptDialogCanceled() { }
                });
            } else {
                isMessagePriority = !isMessagePriority;
                hideMessageOptions();
                analyticsAdvancedMessagingType = "Priority";
            }
        } else if (view.getId() == R.id.btn_select_advanced_options) {
            onAdvancedOption();
        } else if (view.getId() == R.id.ib_remove_image) {
            removePhotoButtonClicked();
            analyticsAdvancedMessagingType = "no selection";
        } else if (view.getId() == R.id.btn_send) {
            sendChatButtonClicked();
            // The label recorded here is whatever option was last chosen, e.g. choosing Photo then
            // Priority and sending reports "Priority"; it is then reset so the next send starts
            // over.
            AnalyticsUtil.trackEvent("Advanced Messaging",
                    "advancedMessageOutcome",
                    analyticsAdvancedMessagingType);
            analyticsAdvancedMessagingType = "no selection";
        }
    }


    protected void setupOptionMenu(View rootView) {

        layoutMessageOptions = (LinearLayout) rootView.findViewById(R.id.message_options_layout);
        // One weight per option button; dropped to 3 below when the camera button is hidden, so
        // the remaining buttons share the width.
        layoutMessageOptions.setWeightSum(4);

        optionQuickMessage = (ImageView) rootView.findViewById(R.id.btn_select_quick_message);
        optionCameraMessage = (ImageView) rootView.findViewById(R.id.btn_select_image);
        optionPriorityMessage = (ImageView) rootView.findViewById(R.id.btn_select_priority_message);
        optionAdvancedMessage = (ImageView) rootView.findViewById(R.id.btn_select_advanced_options);

        optionQuickMessage.setOnClickListener(this);
        optionCameraMessage.setOnClickListener(this);
        optionPriorityMessage.setOnClickListener(this);
        optionAdvancedMessage.setOnClickListener(this);

        if (!getSharedPrefs().getImagesEnabled()) {
            layoutMessageOptions.setWeightSum(3);
            optionCameraMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Makes this activity the directory's listener for the named user, so presence updates for
     * that user arrive through DirectoryListener.
     */
    protected void subscribeToUser(String username) {

        DirectoryObjectId recipientId = DirectoryObjectId.createUserObjId(username);
        getDir().setActiveNode(recipientId, this);

    }

    /**
     * No-op hooks; subclasses override them to store a draft (called around sends and canceled
     * picks) and to react to the advanced option.
     */
    protected void saveDraft() {}
    protected void onAdvancedOption() {}

    /**
     * Acts on the flag already flipped by the caller; hideMessageOptions also forces the flag back
     * to false.
     */
    public void toggleMessageOptions() {
        if (isShowingMessageOptions) {
            showMessageOptions();
        } else {
            hideMessageOptions();
        }
    }

    protected void onQuickMessageOption() {
        Intent intent = new Intent(this, QuickMessageActivity.class);
        startActivityForResult(intent, QUICK_MESSAGE_REQUEST_CODE);
    }

    protected void onCameraOption() {
        // When gallery images are allowed the user chooses a source in a dialog; otherwise the
        // camera path is taken directly.
        if (getSytetixApp().canAddImagesFromGallery()) {
            showImageAttachOptionsDialog();
        } else {
            dispatchAttachPictureIntent(IMAGE_ATTACH_CAMERA);
        }
    }

    protected void showMessageOptions() {
        layoutMessageOptions.setVisibility(View.VISIBLE);
        messageOptionsButton.setImageResource(R.drawable.selector_show_message_options_button_on);

        // The priority button is painted each time the row opens, so its color always matches
        // isMessagePriority at that moment.
        if (isMessagePriority) {
            optionPriorityMessage.setBackgroundResource(R.drawable.selector_red_btn);
        } else {
            optionPriorityMessage.setBackgroundResource(R.drawable.selector_show_message_options_btn);
        }
    }

    protected void hideMessageOptions() {
        layoutMessageOptions.setVisibility(View.GONE);
        messageOptionsButton.setImageResource(R.drawable.selector_show_message_options_button);
        isShowingMessageOptions = false;
    }

    /**
     * Sending is allowed when there is text or an attached preview image; e.g. empty text with a
     * photo attached still enables the button, and empty text with no photo disables it.
     */
    protected void updateSendButtonState() {
        String inputText = inputChatTextField.getText().toString();
        if (StringUtil.isNullOrEmpty(inputText) && ivAttachedImage.getDrawable() == null) {
            sendButton.setEnabled(false);
        } else {
            sendButton.setEnabled(true);
        }
    }

    /**
     * Clears the uploader first so isImageUploading reports false, then sends the chat with the
     * uploaded URL, removes the preview, saves the draft and makes the send button clickable
     * again.
     */
    @Override
    public void onImageUploaded(String contentType, String imageUrl) {
        imageUploader = null;
        sendChat(contentType, imageUrl);
        clearAttachedImage();
        saveDraft();

        // Re-enable the send button
        sendButton.setClickable(true);
    }

    @Override
    public void onImageUploadError(int errorCode) {
        log.info("Image upload error "+ errorCode);
        imageUploader = null;
        // Code 413 gets the image-too-big message; any other code gets the generic upload error.
        // In both cases the attachment stays, so the user can retry.
        if (errorCode == 413) {
            inputChatTextField.setError(getString(R.string.chat_upload_image_too_big_error));
        } else {
            inputChatTextField.setError(getString(R.string.chat_upload_image_error));
        }

        // Re-enable the send button
        sendButton.setClickable(true);
    }

    /**
     * Remove photo button has been clicked.
     */
    protected void removePhotoButtonClicked() {
        clearAttachedImage();
    }

    protected boolean isImageUploading() {
        return imageUploader != null;
    }

    protected void sendChatButtonClicked() {
        if(getSytetixApp().getPresenceManager().isUserUnavailable()){
            displayUnavailablePrompt(
                new UnavailablePromptActionListener() {
                    @Override
                    public void loggedInUserMadeAvailable() {
                        sendMessage();
                    }

                    @Override
                    public void unavailablePromptDialogCanceled() { }
                }
            );
        }else{
            sendMessage();
        }
    }

    protected void sendMessage(){
        // The attached photo's path is kept as the input field's tag by showImageSendingViews; a
        // null or empty tag means a text-only send.
        String imageTag = (String) inputChatTextField.getTag();
        if (StringUtil.isNullOrEmpty(imageTag)) {
            // No image attached, send plain message only
            sendChat(null, null);
        } else {

            // Disable further image uploads from the current view until this one is finished
            sendButton.setClickable(false);

            // The upload URL is built from the current session token and started with this
            // activity as both context and result listener, so the chat is sent only from
            // onImageUploaded.
            String uploadUrl = super.getSharedPrefs().getImageUploadUrl(super.getSytetixApp().getSessionToken());
            saveDraft();
            imageUploader = new ImageUploader(uploadUrl, imageTag, this, this);
            imageUploader.execute();
            inputChatTextField.setError(null);
        }

        // Both the plain and upload paths close the options row after the send starts.
        hideMessageOptions();
        isShowingMessageOptions = false;
    }

    /**
     * Remove attached image view.
     */
    protected void clearAttachedImage() {
        attachedImageLayout.setVisibility(View.GONE);
        // Dropping the drawable and the tag together keeps updateSendButtonState and sendMessage
        // agreeing that no image is attached.
        ivAttachedImage.setImageDrawable(null);
        inputChatTextField.setTag(null);
        inputChatTextField.setError(null);
        updateSendButtonState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared on every result, so the next camera request in onCameraPermissionGranted is not
        // blocked by the previous launch.
        attachPictureIntent = null;
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ImageUtil.REQUEST_IMAGE_CAPTURE || requestCode == ImageUtil.REQUEST_IMAGE_GALLERY) {
            if (resultCode == RESULT_OK) {
                // currentPhotoPath is the target file created before the launch; for a camera
                // capture it already holds the photo, while for a gallery pick the chosen image is
                // first copied into it.
                if(currentPhotoPath != null) {

                    if (requestCode == ImageUtil.REQUEST_IMAGE_GALLERY) {
                        Uri uri = data.getData();
                        if (ImageUtil.isSupportedImage(getApplicationContext(), uri)) {
                            copyFileContentFromUri(uri);
                        } else {
                            toastShort(getResources().getString(R.string.chat_image_error_not_supported));
                            return;
                        }
                    }

                    // Decodes a downsampled preview near 240 by 240 pixels, then rotates it by the
                    // angle ImageUtil reads from the file, so the preview is upright.
                    Bitmap bm = ImageUtil.decodeSampledBitmapFromPath(currentPhotoPath, 240, 240);
                    if (bm != null) {
                        int rotation = ImageUtil.getRotation(currentPhotoPath);
                        bm = ImageUtil.rotateBitmap(bm, rotation);

                        BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), bm);
                        // A shown image commits the new path, so a later cancel no longer rolls
                        // back to the previous photo.
                        oldPhotoPath = null;
                        ivAttachedImage.setImageDrawable(iconDrawable);
                        showImageSendingViews();
                    } else {
                        log.severe("Image bitmap is null");
                    }
                }else {
                    log.warning("Could not retrieve image path from uri");
                    inputChatTextField.setError(getString(R.string.chat_upload_image_error));
                }
            } else if (resultCode == RESULT_CANCELED){
                log.fine("Image choose operation cancelled: " + resultCode + " | request code: " + requestCode);
                // On cancel the path in use before the launch is restored and the draft is saved;
                // nothing is restored if there was no earlier path.
                if (oldPhotoPath != null){
                    currentPhotoPath = oldPhotoPath;
                    saveDraft();
                    oldPhotoPath = null;
                }
            } else {
                log.warning("Result code from image chooser: " + resultCode + " | request code: " + requestCode);
                inputChatTextField.setError(getString(R.string.chat_upload_image_error));
            }
        }else if (requestCode == QUICK_MESSAGE_REQUEST_CODE) {
            // OK and canceled are silent; only other result codes from the quick message screen
            // show the fetch error toast.
            if (resultCode != RESULT_CANCELED && resultCode != RESULT_OK) {
                toastShort(getString(R.string.quick_mesage_fetch_error));
            }
        }
    }

    /**
     * Creates a fresh target file, remembers the previous path in oldPhotoPath, then launches the
     * gallery or camera. If the file cannot be created the IOException is only logged, photoFile
     * stays null and nothing launches.
     */
    private void dispatchAttachPictureIntent(int imageAttachmentMode) {
        photoFile = null;
        try {
            photoFile = ImageUtil.createImageFile(getApplicationContext());
            log.info("Photo file is " + photoFile.getAbsolutePath());
        } catch (IOException e) {
            log.info(e.getMessage());
        }

        if (photoFile != null) {
            oldPhotoPath = currentPhotoPath;
            currentPhotoPath = photoFile.getAbsolutePath();
            switch (imageAttachmentMode) {
                case IMAGE_ATTACH_GALLERY:
                    attachPictureIntent = new Intent();
                    attachPictureIntent.setAction(Intent.ACTION_PICK);
                    attachPictureIntent.setType("image/*");
                    // If no installed app can handle the pick, the intent is cleared so a later
                    // camera request is not blocked by the guard in onCameraPermissionGranted.
                    if (attachPictureIntent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(attachPictureIntent, ImageUtil.REQUEST_IMAGE_GALLERY);
                    } else {
                        attachPictureIntent = null;
                    }
                    break;
                case IMAGE_ATTACH_CAMERA:
                    // With the permission already held the capture starts at once; otherwise it
                    // starts from onRequestPermissionsResult once the user grants it.
                    if (PermissionRequestManager.hasCameraPermission(this)){
                        onCameraPermissionGranted();
                    } else {
                        PermissionRequestManager.askCameraPermission(this);
                    }
                    break;
                default:
                    return;
            }
        }
    }

    protected void showImageSendingViews() {
        // Stores the path as the field's tag, which is how sendMessage later finds the file to
        // upload.
        inputChatTextField.setTag(currentPhotoPath);
        attachedImageLayout.setVisibility(View.VISIBLE);
        updateSendButtonState();
        hideMessageOptions();
    }

    /**
     * Show choose by attach photo option
     */
    protected void showImageAttachOptionsDialog() {
        final Dialog attachOptionsDialog = new Dialog(this, R.style.NoTitleDialog);
        attachOptionsDialog.setContentView(R.layout.chat_image_attach_mode_dialog);
        Window window = attachOptionsDialog.getWindow();
        window.setBackgroundDrawable(null);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        // Clears only the dim-behind bit and keeps the other flags, so the chat stays undimmed
        // behind the sheet.
        lp.flags = lp.flags  & (~ WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        attachOptionsDialog.show();
        // Attributes are applied after show(), with full width, content height and bottom gravity,
        // so the dialog sits as a sheet along the bottom edge.
        attachOptionsDialog.getWindow().setAttributes(lp);

        TextView galleryAttachTextView = (TextView)attachOptionsDialog.findViewById(R.id.chat_image_attach_mode_gallery);
        TextView cameraAttachTextView = (TextView)attachOptionsDialog.findViewById(R.id.chat_image_attach_mode_camera);
        TextView cancelAttachTextView = (TextView)attachOptionsDialog.findViewById(R.id.chat_image_attach_mode_cancel);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel option matches neither id below, so tapping it only dismisses the
                // dialog.
                attachOptionsDialog.dismiss();
                int viewId = v.getId();
                if(viewId == R.id.chat_image_attach_mode_gallery){
                    dispatchAttachPictureIntent(IMAGE_ATTACH_GALLERY);
                } else if(viewId == R.id.chat_image_attach_mode_camera){
                    dispatchAttachPictureIntent(IMAGE_ATTACH_CAMERA);
                }
            }
        };
        galleryAttachTextView.setOnClickListener(onClickListener);
        cameraAttachTextView.setOnClickListener(onClickListener);
        cancelAttachTextView.setOnClickListener(onClickListener);
    }

    /**
     * Overwrites currentPhotoPath with the whole content behind the URI. An IOException is
     * logged and shown on the input field; the later decode then fails and logs a null bitmap.
     */
    private void copyFileContentFromUri(Uri uri) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            parcelFileDescriptor =
                    getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            inputStream = new FileInputStream(fileDescriptor);
            outputStream = new FileOutputStream(currentPhotoPath);
            FileChannel inChannel = inputStream.getChannel();
            FileChannel outChannel = outputStream.getChannel();
            // Copies from position 0 for the source's full size into the target file; the streams
            // are closed here and again quietly in finally, where a second close has no effect.
            inChannel.transferTo(0, inChannel.size(), outChannel);
            inputStream.close();
            outputStream.close();
        } catch (IOException e) {
            log.info(e.getMessage());
            inputChatTextField.setError(getString(R.string.chat_upload_image_error));
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
            closeQuietly(parcelFileDescriptor);
        }
    }

    /**
     * Skips a null argument and logs, rather than throws, an IOException from close, so one failed
     * close does not stop the others in the finally block.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            log.info(e.getMessage());
        }
    }

    /**
     * Acts only when the user id or the displayed presence differs from the stored copy. For
     * example, the same user going from "available" to any other presence shows the banner, and
     * going back to "busy" hides it. A null user clears the stored copy and hides the banner.
     */
    protected void updateOfflineBanner(User forUser) {
        if (forUser != null) {
            String state = UserDisplayUtil.getPresenceForDisplay(forUser);

            // Update if user switches to offline or vice versa
            if (offlineBannerLastUserState == null || !offlineBannerLastUserState.getUserId().equals(forUser.getUserId())
                    || !UserDisplayUtil.getPresenceForDisplay(offlineBannerLastUserState).equals(state)) {
                if (state.equals("available") || state.equals("busy")) {
                    hideOfflineBanner();
                } else {
                    showOfflineBanner(forUser);
                }

                // Stores a new User built from forUser, so later changes made through the caller's
                // object do not affect the comparison.
                offlineBannerLastUserState = new User(forUser);
            }
        } else {
            offlineBannerLastUserState = null;
            hideOfflineBanner();
        }
    }

    private void resetOfflineBanner() {
        // The remembered user is cleared only once a banner exists; the coordinator is reset in
        // every case.
        if (offlineBanner != null) {
            offlineBannerLastUserState = null;
        }
        bannerCoordinator.resetBanners();
    }

    private void showOfflineBanner(User forUser) {
        // The banner is built on first use, attached under the view named by bannerRootViewId and
        // registered with the coordinator as a bottom banner, then reused.
        if (offlineBanner == null) {
            offlineBanner = new SlidingBanner(this);
            offlineBanner.addToParent(findViewById(bannerRootViewId()));
            bannerCoordinator.registerBannerBottom(offlineBanner);
        }

        String name = forUser.getDisplayName();
        // A null or empty display name falls back to a generic label in the banner text.
        if (name == null || name.isEmpty()) {
            name = getString(R.string.user_offline_generic);
        }
        offlineBanner.setText(getString(R.string.banner_user_offline, name));
        bannerCoordinator.showBanner(offlineBanner);
    }

    private void hideOfflineBanner() {
        if (offlineBanner != null) {
            bannerCoordinator.hideBanner(offlineBanner);
        }
    }

    /**
     * Default is View.NO_ID; subclasses that show the offline banner override it with the id of
     * the view the banner attaches to.
     */
    protected int bannerRootViewId() {
        return View.NO_ID;
    }

    @Override
    public boolean canDeactivateUsers() {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Camera permission request
        if (requestCode == PermissionRequestManager.PERMISSIONS_REQUEST_CODE && permissions.length > 0 && grantResults.length > 0) {
            if (permissions[0].equalsIgnoreCase(Manifest.permission.CAMERA)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onCameraPermissionGranted();
                } else {
                    DialogUtil.showCameraPermissionWarning(this);
                }
            }
        }
    }

    /**
     * Launches the capture unless a pick or capture intent is already outstanding. Relies on
     * photoFile having been created by dispatchAttachPictureIntent.
     */
    @Override
    public void onCameraPermissionGranted() {
        if (attachPictureIntent != null){
            return;
        }

        attachPictureIntent = new Intent();
        if (getSytetixApp().getCameraActivityClass() == null) {
            attachPictureIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            attachPictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The camera app gets a FileProvider URI for photoFile as the output, with read access
            // granted, so the full image is written to currentPhotoPath.
            Uri photoURI = FileProvider.getUriForFile(this, getString(R.string.file_provider_authorities), photoFile);
            attachPictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            if (attachPictureIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(attachPictureIntent, ImageUtil.REQUEST_IMAGE_CAPTURE);
            } else {
                attachPictureIntent = null;
            }
        } else {
            // An app-supplied camera activity gets just the file name; unlike the system camera
            // branch, it is started without a resolve check.
            attachPictureIntent = new Intent(this, getSytetixApp().getCameraActivityClass());
            attachPictureIntent.putExtra(EXTRA_STRING_CHAT_PHOTO_FILE_NAME, photoFile.getName());
            startActivityForResult(attachPictureIntent, ImageUtil.REQUEST_IMAGE_CAPTURE);
        }

    }

    /**
     * Logs the rejected URL, tells the user, then returns an invalid-image-URL error to the
     * calling app through its error URI.
     */
    protected void onUnsupportedImageUrl(ChatActionInfo interAppInfo){
        log.severe("Interapp image URL is not supported "+interAppInfo.getImageUrl());
        toastShort(getString(R.string.chat_image_error_not_supported));

        openInvalidImageUrlUri(interAppInfo);
    }

    protected void openInvalidImageUrlUri(ChatActionInfo interAppInfo) {
        InterAppError error = new InterAppError(InterAppError.ERROR_CODE_INVALID_IMAGE_URL, "Invalid image URL");
        Uri errorUri = interAppInfo.createErrorUri(error);
        // Opens the URI the caller's ChatActionInfo builds for this error, passing false as
        // openUri's second argument.
        openUri(errorUri, false);
    }
}
