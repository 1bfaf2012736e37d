package belsalor.belsalor;

import _4m.app.DownloadTrack;

public final class AudioTrackWriter implements Runnable {

    public static long position = 0;
    private static Thread instance = null;
    
    public static byte[] buf;
    public static boolean finished;
    
    /**
     * Resets position and starts a new writer thread whose uncaught exceptions go to the shared
     * download handler; the previous writer thread stops.
     */
    public static void start() {
        position = 0;
        instance = new Thread(new AudioTrackWriter());
        instance.setUncaughtExceptionHandler(DownloadTrack.exceptionHandler);
        instance.start();
    }

    @Override
    public final void run() {
        buf = null;
        // Loops while this thread is the current instance; a later start() replaces it, and this
        // thread stops before it takes another buffer.
        while (AudioTrackWriter.instance == Thread.currentThread()) {
            Player.writeAudio(buf = Player.instance.nextBuffer());
        }
    }

}
