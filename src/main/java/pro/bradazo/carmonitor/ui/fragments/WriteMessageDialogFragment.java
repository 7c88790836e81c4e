/*
 * Shows a dialog that asks for an e-mail address and a message, then sends them. On a valid
 * address the click saves it, pushes it to the server, and hands the message to one of two Log
 * senders. Which sender runs depends on whether a ProblemType was supplied. All settings travel in
 * the arguments Bundle: the factory overloads fill six keys, and the Builder fills all ten.
 * onCreate copies the Bundle into fields that onCreateDialog and the click handler read. The
 * instance is retained across configuration changes, and onDestroyView keeps that from dismissing
 * the dialog.
 */
package pro.bradazo.carmonitor.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.api.RestClient;
import pro.bradazo.carmonitor.api.entity.TelegramCommand;
import pro.bradazo.carmonitor.api.results.PutUserInfo;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.helpers.log.ProblemType;

public class WriteMessageDialogFragment extends DialogFragment {
    public static final  String TAG                         = WriteMessageDialogFragment.class.getSimpleName();

    /**
     * Bundle keys shared by factory, Builder.build and onCreate, so a renamed key must change in
     * all three places or the value reads back as null or false.
     */
    private static final String SUBJECT_KEY                 = "SUBJECT";
    private static final String EXTRA_MESSAGE_KEY           = "EXTRA_MESSAGE";
    private static final String PROBLEM_KEY                 = "PROBLEM";
    private static final String INITIAL_TEXT_KEY            = "INITIAL_TEXT";
    private static final String SHOW_TOASTS_KEY             = "SHOW_TOASTS";
    private static final String IGNORE_TIME_RESTRICTION_KEY = "IGNORE_TIME_RESTRICTION";
    private static final String MESSAGE_HINT_KEY            = "MESSAGE_HINT";
    private static final String TOAST_MESSAGE_KEY           = "TOAST_MESSAGE_KEY";
    private static final String TITLE_KEY                   = "TITLE";
    private static final String BUTTON_TEXT_KEY             = "BUTTON_TEXT";

    private String subject;
    private String extraMessage;
    private ProblemType problemType;
    private String initialText;
    private boolean showToasts;
    private boolean ignoreTimeRestrictions;
    private String messageHint;
    private String toastMessage;
    private String title;
    private String buttonText;

    public WriteMessageDialogFragment() {}

    /**
     * Writes only the first six keys, so hint, toast text, title and button text stay null for
     * fragments made by any factory overload.
     */
    private static WriteMessageDialogFragment factory(@Nullable String subject,
                                                      @Nullable String extraMessage,
                                                      @Nullable ProblemType problemType,
                                                      @Nullable String initialText,
                                                      boolean showToasts,
                                                      boolean ignoreTimeRestrictions) {
        Bundle args = new Bundle();
        args.putString(SUBJECT_KEY, subject);
        args.putString(EXTRA_MESSAGE_KEY, extraMessage);
        args.putSerializable(PROBLEM_KEY, problemType);
        args.putString(INITIAL_TEXT_KEY, initialText);
        args.putBoolean(SHOW_TOASTS_KEY, showToasts);
        args.putBoolean(IGNORE_TIME_RESTRICTION_KEY, ignoreTimeRestrictions);
        WriteMessageDialogFragment fragment = new WriteMessageDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Leaves problemType null, so a send from this dialog goes through Log.sendLogsToZendesk with
     * this subject.
     */
    public static WriteMessageDialogFragment factory(@NonNull String subject, @Nullable String initialText, boolean showToasts, boolean ignoreTimeRestrictions) {
        return factory(subject, null, null, initialText, showToasts, ignoreTimeRestrictions);
    }

    public static WriteMessageDialogFragment factory(@NonNull ProblemType problemType,
                                                     @Nullable String extraMessage,
                                                     @Nullable String initialText,
                                                     boolean showToasts,
                                                     boolean ignoreTimeRestrictions) {
        // The subject becomes the enum constant's name, for example a constant X gives subject
        // "X". The non-null problemType routes the send to Log.sendLogsWithProblem.
        return factory(problemType.name(), extraMessage, problemType, initialText, showToasts, ignoreTimeRestrictions);
    }

    public static WriteMessageDialogFragment factory(@NonNull ProblemType problemType, @Nullable String initialText, boolean showToasts, boolean ignoreTimeRestrictions) {
        return factory(problemType, null, initialText, showToasts, ignoreTimeRestrictions);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this object and its fields alive across configuration changes, and onDestroyView
        // relies on this flag.
        setRetainInstance(true);
        // Each read is guarded, so a fragment created without arguments gets null strings and
        // false flags instead of failing.
        subject = getArguments() != null ? getArguments().getString(SUBJECT_KEY) : null;
        extraMessage = getArguments() != null ? getArguments().getString(EXTRA_MESSAGE_KEY) : null;
        problemType = getArguments() != null ? (ProblemType) getArguments().getSerializable(PROBLEM_KEY) : null;
        initialText = getArguments() != null ? getArguments().getString(INITIAL_TEXT_KEY) : null;
        showToasts = getArguments() != null && getArguments().getBoolean(SHOW_TOASTS_KEY, false);
        ignoreTimeRestrictions = getArguments() != null && getArguments().getBoolean(IGNORE_TIME_RESTRICTION_KEY, false);
        messageHint = getArguments() != null ? getArguments().getString(MESSAGE_HINT_KEY) : null;
        toastMessage = getArguments() != null ? getArguments().getString(TOAST_MESSAGE_KEY) : null;
        title = getArguments() != null ? getArguments().getString(TITLE_KEY) : null;
        buttonText = getArguments() != null ? getArguments().getString(BUTTON_TEXT_KEY) : null;
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null root is passed because the AlertDialog supplies the parent when the view is set
        // on it.
        final View view = getActivity().getLayoutInflater().inflate(R.layout.write_message_view, null);
        final EditText customEmailView = (EditText) view.findViewById(R.id.optionalEmail);
        final String userEmail = BradazoApp.getConfig().loadUserEmail();

        // placeholder address stored when the user gave no e-mail
        if (!TextUtils.equals(userEmail, "without-email@mail.example")) {
            // Otherwise the field stays empty and the user must type an address before the send
            // can pass validation.
            customEmailView.setText(userEmail);
        }

        final EditText writeMessageView = (EditText) view.findViewById(R.id.writeMessageView);

        if (initialText != null) {
            writeMessageView.setText(initialText);
        }

        final TextInputLayout inputLayout = (TextInputLayout) view.findViewById(R.id.writeMessageInputLayout);
        // messageHint is null unless set through the Builder, which leaves the input with no hint
        // text.
        inputLayout.setHint(messageHint);

        Button sendButton = (Button) view.findViewById(R.id.sendButton);
        // Together with SOFT_INPUT_STATE_ALWAYS_VISIBLE below, this opens the keyboard on the
        // message field when the dialog appears.
        writeMessageView.requestFocus();

        if (buttonText != null) {
            sendButton.setText(buttonText);
        }

        sendButton.setOnClickListener(v -> {
            String email = customEmailView.getText().toString();
            // An invalid address only marks the field with an error. The dialog stays open and
            // nothing is saved or sent.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                customEmailView.setError(getString(R.string.checkYourEmail));
            } else {
                // The address is stored and pushed to the server before the message goes out, with
                // no result handling for the push (null second argument).
                BradazoApp.getConfig().saveUserEmail(email);

                PutUserInfo putUserInfo = new PutUserInfo();
                putUserInfo.setEmail(email);
                RestClient.getInstance().putUserInfo(putUserInfo, null);

                String message = writeMessageView.getText().toString();

                // The Telegram command is sent only for this exact subject string. It runs before
                // extraMessage is appended, so it carries just the typed text.
                if (subject != null) {
                    if (subject.equals("Консультация диагноста")) {
                        TelegramCommand command = new TelegramCommand(System.currentTimeMillis(), "request_for_diagnostics", message);
                        RestClient.getInstance().sendTelegramCommand(command);
                    }
                }

                if (extraMessage != null) {
                    // Example: typed "Hi" with extra "ctx" gives "Hi\n\nctx".
                    message = message + "\n\n" + extraMessage;
                }

                // A null problemType means the subject path, built by the subject factory or a
                // Builder without setProblemType.
                if (problemType == null) {
                    Log.sendLogsToZendesk(getContext(), email, subject, message, showToasts, ignoreTimeRestrictions);
                } else {
                    Log.sendLogsWithProblem(getContext(), email, problemType, message, showToasts, ignoreTimeRestrictions);
                }

                if (toastMessage != null) {
                    Toast.makeText(getContext(), toastMessage, Toast.LENGTH_LONG).show();
                }

                // Allows dismissal even if the activity state has already been saved, where a
                // plain dismiss would throw.
                dismissAllowingStateLoss();

                // The target gets RESULT_OK with no Intent, and only after a valid send; closing
                // the dialog otherwise does not notify it.
                if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                }
            }
        });

        // A null title from the arguments falls back to the tech-support string resource.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title == null ? getString(R.string.helpWriteToTechSupport) : title)
                .setView(view)
                .show();

        // getWindow() can be null, so the keyboard mode is set only when a window exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message stops the dialog being torn down
        // on rotation from dismissing the fragment itself.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * The only way to set the message hint, toast text, title and button text. Fields left unset
     * stay null or false, which onCreate treats the same as missing keys.
     */
    public static class Builder {
        @Nullable private String subject;
        @Nullable private String extraMessage;
        @Nullable private ProblemType problemType;
        @Nullable private String initialText;
        private boolean showToasts;
        private boolean ignoreTimeRestrictions;
        @Nullable private String messageHint;
        @Nullable private String toastMessage;
        @Nullable private String title;
        @Nullable private String buttonText;

        public Builder setSubject(@Nullable String subject) {
            this.subject = subject;
            return this;
        }

        public Builder setExtraMessage(@Nullable String extraMessage) {
            this.extraMessage = extraMessage;
            return this;
        }

        public Builder setProblemType(@Nullable ProblemType problemType) {
            this.problemType = problemType;
            return this;
        }

        public Builder setInitialText(@Nullable String initialText) {
            this.initialText = initialText;
            return this;
        }

        public Builder setShowToasts(boolean showToasts) {
            this.showToasts = showToasts;
            return this;
        }

        public Builder setIgnoreTimeRestrictions(boolean ignoreTimeRestrictions) {
            this.ignoreTimeRestrictions = ignoreTimeRestrictions;
            return this;
        }

        public Builder setMessageHint(@Nullable String messageHint) {
            this.messageHint = messageHint;
            return this;
        }

        public Builder setToastMessage(@Nullable String toastMessage) {
            this.toastMessage = toastMessage;
            return this;
        }

        public Builder setTitle(@Nullable String title) {
            this.title = title;
            return this;
        }

        public Builder setButtonText(@Nullable String buttonText) {
            this.buttonText = buttonText;
            return this;
        }

        /**
         * Writes all ten keys, including nulls, so every field in onCreate receives the value
         * chosen here.
         */
        public WriteMessageDialogFragment build() {
            Bundle args = new Bundle();
            args.putString(SUBJECT_KEY, subject);
            args.putString(EXTRA_MESSAGE_KEY, extraMessage);
            args.putSerializable(PROBLEM_KEY, problemType);
            args.putString(INITIAL_TEXT_KEY, initialText);
            args.putBoolean(SHOW_TOASTS_KEY, showToasts);
            args.putBoolean(IGNORE_TIME_RESTRICTION_KEY, ignoreTimeRestrictions);
            args.putString(MESSAGE_HINT_KEY, messageHint);
            args.putString(TOAST_MESSAGE_KEY, toastMessage);
            args.putString(TITLE_KEY, title);
            args.putString(BUTTON_TEXT_KEY, buttonText);
            WriteMessageDialogFragment fragment = new WriteMessageDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
