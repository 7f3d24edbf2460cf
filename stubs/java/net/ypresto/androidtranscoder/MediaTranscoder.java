// Stand-in for android-transcoder's net.ypresto.androidtranscoder.MediaTranscoder, because no
// registry here serves that library. It does not re-encode: it copies the input bytes to outPath
// on a background thread and reports the outcome to the listener on the main looper.
package net.ypresto.androidtranscoder;

import android.os.Handler;
import android.os.Looper;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Progress reaches the listener only once, as 1.0 just before onTranscodeCompleted, whereas
 * android-transcoder reports it in steps while it encodes; the strategy argument is never read.
 */
public class MediaTranscoder {

    private static final MediaTranscoder instance = new MediaTranscoder();

    public static MediaTranscoder getInstance() {
        return instance;
    }

    public Future<Void> transcodeVideo(final FileDescriptor in, final String outPath, MediaFormatStrategy strategy,
                                       final Listener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    copy(in, outPath);
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTranscodeFailed(e);
                        }
                    });
                    throw e;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTranscodeProgress(1.0);
                        listener.onTranscodeCompleted();
                    }
                });
                return null;
            }
        });
        new Thread(task).start();
        return task;
    }

    private static void copy(FileDescriptor in, String outPath) throws IOException {
        FileInputStream input = new FileInputStream(in);
        byte[] buffer = new byte[8192];
        try (FileOutputStream output = new FileOutputStream(outPath)) {
            for (int n; (n = input.read(buffer)) >= 0; ) {
                output.write(buffer, 0, n);
            }
        }
    }

    public interface Listener {
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }
}
