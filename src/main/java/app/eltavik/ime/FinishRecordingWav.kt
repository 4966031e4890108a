/*
 * Stops the recorder and returns its bytes; finishRecording calls this on the IO dispatcher.
 */
package app.eltavik.ime

internal suspend fun WhisperInputMethodService.finishRecordingWav(): ByteArray =
    recorder.stopWav()
