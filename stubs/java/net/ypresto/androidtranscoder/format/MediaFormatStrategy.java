// Stand-in for android-transcoder's format.MediaFormatStrategy, because no registry here serves
// that library. The copying MediaTranscoder stand-in does not read it, so it has no members.
package net.ypresto.androidtranscoder.format;

public interface MediaFormatStrategy {
}
