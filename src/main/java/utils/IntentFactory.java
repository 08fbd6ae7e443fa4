package utils;

import android.content.Context;
import android.content.Intent;

import com.syvivio.upixarena.Model.PixSeq;
import com.syvivio.upixarena.Model.PixSeqManager;
import com.syvivio.upixarena.Views.ActivityFullScreen;

/**
 * Builds the ActivityFullScreen intent of the current sequence. The caller adds the time extras
 * (OFFSET, ELAPSE_MS_TIFO, MODULO), COUNT_DOWN_COLOR and, for remote starts, REMOTABLE.
 */
public final class IntentFactory {

    /**
     * currentIndex must point at a sequence. A type other than "screen" plays on the torch
     * (FLASH). FLAG stays false, as in the hand-built remote black screen.
     */
    public static Intent buildAnimationIntent(PixSeqManager pixSeqManager, Context context) {
        PixSeq pixSeq = pixSeqManager.getPixSeq(pixSeqManager.currentIndex);
        boolean flash = !"screen".equals(pixSeq.getPixSeqType());

        Intent intent = new Intent().setClass(context, ActivityFullScreen.class);
        intent.putExtra("COULEURS", pixSeq.getCouleurs());
        intent.putExtra("DUREES", pixSeq.getDurees());
        intent.putExtra("ANIM_NUM", pixSeq.getPixSeqNum());
        intent.putExtra("FLASH", flash);
        intent.putExtra("FLAG", false);
        return intent;
    }
}
