package co.evrato.mercury.tools;

import android.app.Activity;
import android.content.Intent;

public class ShareTools {

    /**
     * Opens the system chooser for plain text; the title is the subject and the chooser's title.
     */
    public static void share(Activity activity, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, title));
    }
}
