/*
 * Tests how the app reads items aloud through TextToSpeech, using Robolectric's shadow engine,
 * which records what was spoken, the queue mode and the language. Swedish (sv-SE) is made
 * available before the activity starts. The engine's init callback is fired by hand with SUCCESS.
 * Taps then walk the Swedish menu to the dodo entry.
 */
package app.earth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpeakerTest {
    /**
     * The shadow of the latest TextToSpeech instance, so it is only usable once Screen.start has
     * run.
     */
    private static ShadowTextToSpeech engine() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    /**
     * With ready false the item is opened before the engine reports success, so a test can check
     * that reading waits for init.
     */
    private static MainActivity openDodo(boolean ready) {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("sv", "SE"));
        MainActivity a = Screen.start();
        if (ready) engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Screen.tap(a, "Utdöda djur");
        Screen.tap(a, "Dront");
        return a;
    }

    @Test
    public void openingAnItemReadsItsStoryOnceTheEngineIsReady() {
        openDodo(false);
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Five utterances in order: the item name "Dront" with a full stop added, then each of its
        // four facts.
        assertEquals(Arrays.asList("Dront.", "Den var omkring 1 meter hög.", "Den åt frukt och frön.",
                "Den levde på ön Mauritius.", "Dronten kunde inte flyga."), engine().getSpokenTextList());
        assertEquals("sv-SE", engine().getCurrentLanguage().toLanguageTag());
    }

    @Test
    public void tappingAFactReadsJustIt() {
        MainActivity a = openDodo(true);
        Screen.tap(a, "Dronten kunde inte flyga.");
        assertEquals("Dronten kunde inte flyga.", engine().getLastSpokenText());
        // QUEUE_FLUSH means the tapped fact replaces anything still queued instead of waiting
        // behind it.
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine().getQueueMode());
    }

    @Test
    public void aLanguageWithoutAVoiceOffersTheSpeechSettings() {
        // Russian is chosen while only Swedish has a voice, so opening "Дронт" must bring up a
        // dialog with this title.
        Screen.setting("lang", "ru");
        ShadowTextToSpeech.addLanguageAvailability(new Locale("sv", "SE"));
        MainActivity a = Screen.start();
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Screen.tap(a, "Вымершие животные");
        Screen.tap(a, "Дронт");
        assertEquals("No voice for this language",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void theSpeedToggleSlowsTheVoice() {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("sv", "SE"));
        MainActivity a = Screen.start();
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Screen.tap(a, "Menu");
        Screen.tap(a, "Voice speed: normal");
        Screen.tap(a, "Utdöda djur");
        Screen.tap(a, "Dront");
        // The speech rate is not exposed by the shadow, so it is read from the engine's private
        // mParams Bundle; one tap on the "normal" toggle must give 70.
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        assertEquals(70, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
    }
}
