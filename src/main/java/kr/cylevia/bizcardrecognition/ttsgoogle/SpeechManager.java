/*
 * Forwards each speech call unchanged to the engine set by setSpeech, and registers itself as that
 * engine's supervisor. setSpeech must come before any other call, since each one uses mSpeech
 * directly.
 */
package kr.cylevia.bizcardrecognition.ttsgoogle;

/**
 * Drives one speech engine (set through setSpeech) through AbstractSpeechManager's methods.
 */
public class SpeechManager extends AbstractSpeechManager {

    public AbstractSpeechManager mSpeech;

    public SpeechManager() { }

    public void setSpeech(AbstractSpeechManager speech) {
        this.mSpeech = speech;
        speech.setSupervisor(this);
    }

    @Override
    public void startSpeak(String text) { mSpeech.startSpeak(text); }

    @Override
    public void stopSpeak() { mSpeech.stopSpeak(); }

    @Override
    public void pause() { mSpeech.pause(); }

    @Override
    public void resume() { mSpeech.resume(); }

    @Override
    public void dispose() { mSpeech.dispose(); }
}
