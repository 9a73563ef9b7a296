/*
 * newInstance stores the text in the arguments, and onCreateView reads it into a new TextView that
 * is the fragment's whole view.
 */
package co.evrato.mercury.fragm;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * A page that only shows a text, centred.
 */
public class TextFragment extends Fragment {

    public static final String KEY_TEXT = "KEY_TEXT";

    public static TextFragment newInstance(String text) {
        TextFragment fragment = new TextFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER);
        // Without arguments, as when the fragment is built without newInstance, the text is null
        // and the view shows nothing.
        textView.setText(getArguments() != null ? getArguments().getString(KEY_TEXT) : null);
        return textView;
    }
}
