// Stand-in for the passcode lock dialog library, which no registry serves: a plain dialog that
// asks for the passcode and leaves the verdict to the activity that opened it.
package passcode;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

public class PasscodeDialog {
    private final AlertDialog dialog;
    private final EditText input;
    private final Listener listener;

    /** What the dialog is doing when it tells its listener. */
    public enum Stage { ENTER_PASSCODE }

    /** The activity that opens the lock hears what was typed, and whether the lock opened. */
    public interface Listener {
        void onPasscodeEntered(PasscodeDialog lock, String input);

        void onStageChanged(PasscodeDialog lock, Stage stage);

        void onUnlocked();

        void onCancelled();
    }

    public static class Builder {
        private Activity activity;
        private String title;
        private int maxLength = 42;
        private boolean cancelable;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMaxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public PasscodeDialog show() {
            PasscodeDialog lock = new PasscodeDialog(this);
            lock.dialog.show();
            lock.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lock.listener.onPasscodeEntered(lock, lock.input.getText().toString());
                }
            });
            lock.listener.onStageChanged(lock, Stage.ENTER_PASSCODE);
            return lock;
        }
    }

    private PasscodeDialog(Builder builder) {
        listener = (Listener) builder.activity;
        input = new EditText(builder.activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(builder.maxLength)});
        dialog = new AlertDialog.Builder(builder.activity)
                .setTitle(builder.title)
                .setView(input)
                .setCancelable(builder.cancelable)
                .setPositiveButton("Unlock", null)
                .setNegativeButton("Cancel", (d, which) -> listener.onCancelled())
                .create();
    }

    /** The listener's verdict on what was typed: right opens the lock, wrong keeps it shut. */
    public void onPasscodeChecked(boolean right) {
        if (right) {
            dialog.dismiss();
            listener.onUnlocked();
        } else {
            input.setText("");
            input.setError("Wrong passcode");
        }
    }
}
