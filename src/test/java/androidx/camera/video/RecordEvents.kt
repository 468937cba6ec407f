package androidx.camera.video

import android.net.Uri

// VideoRecordEvent's factories are package-private: the events a Recorder would send, for tests
private val stats = RecordingStats.of(0, 0, AudioStats.of(AudioStats.AUDIO_STATE_ACTIVE, null, 0.0, 0))

fun startEvent(options: OutputOptions): VideoRecordEvent = VideoRecordEvent.start(options, stats)
fun pauseEvent(options: OutputOptions): VideoRecordEvent = VideoRecordEvent.pause(options, stats)
fun finalizeEvent(options: OutputOptions, uri: Uri, error: Int = VideoRecordEvent.Finalize.ERROR_NONE): VideoRecordEvent =
    if (error == VideoRecordEvent.Finalize.ERROR_NONE) VideoRecordEvent.finalize(options, stats, OutputResults.of(uri))
    else VideoRecordEvent.finalizeWithError(options, stats, OutputResults.of(uri), error, RuntimeException("kein Speicher"))
