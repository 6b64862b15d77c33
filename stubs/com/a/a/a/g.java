// Stand-in for the passcode lock dialog library, which no registry serves: a plain dialog that
// asks for the passcode and leaves the verdict to the activity that opened it.
package com.a.a.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

public class g {
    private final AlertDialog dialog;
    private final EditText input;
    private final b_2 listener;

    /** What the dialog is doing when it tells its listener. */
    public enum c_2 { a }

    /** The activity that opens the lock hears what was typed, and whether the lock opened. */
    public interface b_2 {
        void a(g lock, String input);

        void a(g lock, c_2 stage);

        void f_();

        void g_();
    }

    /** Builder: a(activity), a(title), a(maximum length), a(cancelable), then a() shows it. */
    public static class a_2 {
        private Activity activity;
        private String title;
        private int maxLength = 42;
        private boolean cancelable;

        public a_2 a(Activity activity) {
            this.activity = activity;
            return this;
        }

        public a_2 a(String title) {
            this.title = title;
            return this;
        }

        public a_2 a(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public a_2 a(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public g a() {
            g lock = new g(this);
            lock.dialog.show();
            lock.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lock.listener.a(lock, lock.input.getText().toString());
                }
            });
            lock.listener.a(lock, c_2.a);
            return lock;
        }
    }

    private g(a_2 builder) {
        listener = (b_2) builder.activity;
        input = new EditText(builder.activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(builder.maxLength)});
        dialog = new AlertDialog.Builder(builder.activity)
                .setTitle(builder.title)
                .setView(input)
                .setCancelable(builder.cancelable)
                .setPositiveButton("Unlock", null)
                .setNegativeButton("Cancel", (d, which) -> listener.g_())
                .create();
    }

    /** The listener's verdict on what was typed: right opens the lock, wrong keeps it shut. */
    public void k(boolean right) {
        if (right) {
            dialog.dismiss();
            listener.f_();
        } else {
            input.setText("");
            input.setError("Wrong passcode");
        }
    }
}
