// Stand-in for the rating dialog library, which no registry serves: asks for a star rating; a good
// one opens the app's store page, a lower one an e-mail to the given address.
package rating;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RatingBar;

public class RatingDialog {
    private final Context context;
    private final String email;
    private String message;
    private String title;
    private boolean cancelable;
    private int goodRating = 4;

    public RatingDialog(Context context, String email) {
        this.context = context;
        this.email = email;
    }

    public RatingDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public RatingDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public RatingDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /** The lowest number of stars that counts as a good rating. */
    public RatingDialog setGoodRating(int goodRating) {
        this.goodRating = goodRating;
        return this;
    }

    /** Shows the dialog with this many stars already chosen. */
    public void show(int stars) {
        final RatingBar bar = new RatingBar(context);
        bar.setNumStars(5);
        bar.setStepSize(1);
        bar.setRating(stars);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(bar)
                .setCancelable(cancelable)
                .setPositiveButton("Rate", (dialog, which) -> {
                    context.startActivity(bar.getRating() >= goodRating
                            ? new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()))
                            : new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
                })
                .setNegativeButton("Later", null)
                .show();
    }
}
