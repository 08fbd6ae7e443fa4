// Stand-in for androidx.emoji2.viewsintegration.EmojiTextWatcher (package-private class): once
// EmojiCompat is loaded, the emoji in newly typed text are turned into emoji spans.
package emoji;

import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

public final class EmojiWatcher implements TextWatcher {

    public EmojiWatcher(EditText editText) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int after) {
        if (before <= after && s instanceof Spannable && EmojiCompat.isConfigured()
                && EmojiCompat.get().getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED) {
            EmojiCompat.get().process(s, start, start + after);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
