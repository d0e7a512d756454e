/*
 * Reads sentences aloud over Android's TextToSpeech. A say made before the engine is ready waits
 * and is spoken once it is; each say replaces what was being said. When the engine cannot start,
 * or has no voice for the language asked, the noVoice callback is called.
 */
package app.earth;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.List;
import java.util.Locale;

final class Speaker implements TextToSpeech.OnInitListener {
    /** Speech rate, 1.0 being the engine's normal speed. */
    float rate = 0.9f;

    private final TextToSpeech tts;
    private final Runnable noVoice;
    private boolean ready;
    private List<String> waiting;
    private String waitingLocale;

    Speaker(Context c, Runnable noVoice) {
        this.noVoice = noVoice;
        tts = new TextToSpeech(c, this);
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            noVoice.run();
            return;
        }
        ready = true;
        if (waiting != null) say(waiting, waitingLocale);
        waiting = null;
    }

    /** Speaks the sentences in order in the language tag given, e.g. "sv-SE". */
    void say(List<String> sentences, String localeTag) {
        if (!ready) {
            waiting = sentences;
            waitingLocale = localeTag;
            return;
        }
        int r = tts.setLanguage(Locale.forLanguageTag(localeTag));
        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
            noVoice.run();
            return;
        }
        tts.setSpeechRate(rate);
        for (int i = 0; i < sentences.size(); i++)
            tts.speak(sentences.get(i), i == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD,
                    null, "s" + i);
    }

    void stop() {
        waiting = null;
        if (ready) tts.stop();
    }

    void close() { tts.shutdown(); }
}
