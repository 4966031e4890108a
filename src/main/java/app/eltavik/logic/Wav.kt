/*
 * Builds an in-memory WAV file by writing a fixed 44-byte little-endian RIFF header, then copying
 * the PCM samples unchanged after it.
 */
package app.eltavik.logic

/**
 * Wrap raw PCM16 mono [pcm] in a minimal RIFF/WAVE header.
 */
fun pcm16ToWav(pcm: ByteArray, sampleRate: Int = 16_000): ByteArray {
    val dataLen = pcm.size
    // Two bytes per frame, so 16000 Hz gives 32000 bytes per second.
    val byteRate = sampleRate * 2 // 16-bit mono
    val buf = ByteArray(44 + dataLen)
    fun le16(at: Int, v: Int) { buf[at] = (v and 0xFF).toByte(); buf[at + 1] = ((v shr 8) and 0xFF).toByte() }
    fun le32(at: Int, v: Int) {
        buf[at] = (v and 0xFF).toByte(); buf[at + 1] = ((v shr 8) and 0xFF).toByte()
        buf[at + 2] = ((v shr 16) and 0xFF).toByte(); buf[at + 3] = ((v shr 24) and 0xFF).toByte()
    }
    // "RIFF"
    buf[0] = 'R'.code.toByte(); buf[1] = 'I'.code.toByte(); buf[2] = 'F'.code.toByte(); buf[3] = 'F'.code.toByte()
    // RIFF size counts everything after this field: the other 36 header bytes plus the data.
    le32(4, 36 + dataLen)
    // "WAVE"
    buf[8] = 'W'.code.toByte(); buf[9] = 'A'.code.toByte(); buf[10] = 'V'.code.toByte(); buf[11] = 'E'.code.toByte()
    // "fmt "
    buf[12] = 'f'.code.toByte(); buf[13] = 'm'.code.toByte(); buf[14] = 't'.code.toByte(); buf[15] = ' '.code.toByte()
    // 16-byte fmt chunk, format 1 (uncompressed PCM), one channel.
    le32(16, 16); le16(20, 1); le16(22, 1)
    // Block align is 2 bytes per frame, 16 bits per sample.
    le32(24, sampleRate); le32(28, byteRate); le16(32, 2); le16(34, 16)
    // "data"
    buf[36] = 'd'.code.toByte(); buf[37] = 'a'.code.toByte(); buf[38] = 't'.code.toByte(); buf[39] = 'a'.code.toByte()
    le32(40, dataLen)
    pcm.copyInto(buf, 44)
    return buf
}
