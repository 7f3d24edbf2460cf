// Stand-in for android-transcoder's format.MediaFormatStrategyPresets, because no registry here
// serves that library. The bit rate is ignored, since the MediaTranscoder stand-in only copies.
package net.ypresto.androidtranscoder.format;

public final class MediaFormatStrategyPresets {

    private MediaFormatStrategyPresets() {
    }

    public static MediaFormatStrategy createAndroid720pStrategy(int bitrate) {
        return new MediaFormatStrategy() {
        };
    }
}
