package kr.cylevia.bizcardrecognition.ttsgoogle;

import java.io.Closeable;

/**
 * Base for speech managers. close() calls dispose(), so try-with-resources disposes the manager.
 */
public abstract class AbstractSpeechManager implements Closeable {

    /**
     * <p>
     * Reference to the supervising {@link AbstractSpeechManager},
     * set through {@link #setSupervisor(AbstractSpeechManager)}.
     * </p>
     */
    public AbstractSpeechManager mSpeechManger;

    public AbstractSpeechManager() { }

    // Closing the manager disposes it.
    @Override
    public void close() { this.dispose(); }

    public abstract void startSpeak(String text);
    public abstract void stopSpeak();
    public abstract void pause();

    public abstract void resume();public abstract void dispose();

    /**
     * Only stores the reference, with no check for null or for the manager itself.
     */
    public void setSupervisor(AbstractSpeechManager speechManger) { this.mSpeechManger = speechManger; }

}
