/*
 * Guesses UTF-8 for bytes without a byte order mark by decoding them strictly. Both public methods
 * end in detect: the array form checks every byte, while the stream form samples up to 8192 bytes
 * under mark and reset, so the caller can still read from the start. The stream form also tells
 * detect when the sample may have cut a character in two.
 */
package coldfusion.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Guesses the encoding of a template that has no byte order mark: text that is valid UTF-8 is
 * UTF-8; anything else gets no answer (null), and the reader falls back to the platform's
 * encoding. With asciiIsUTF8, plain 7-bit text also counts as UTF-8 (it reads the same either
 * way); without it, such text gets no answer.
 */
public class EncodingDetector
{
    /** How many bytes are looked at when detecting from a stream. */
    private static final int SAMPLE = 8192;

    private final boolean asciiIsUTF8;

    public EncodingDetector(boolean asciiIsUTF8)
    {
        this.asciiIsUTF8 = asciiIsUTF8;
    }

    public String detectEncoding(byte[] bytes)
    {
        return detect(bytes, bytes.length, false);
    }

    /**
     * Looks at the first bytes of a stream that supports mark, which is reset afterwards. A
     * multi-byte character cut off at the end of the sample doesn't count against UTF-8.
     */
    public String detectEncoding(InputStream in) throws IOException
    {
        byte[] sample = new byte[SAMPLE];
        // The stream must support mark; reset in the finally block rewinds it even when a read
        // fails.
        in.mark(SAMPLE);
        int n = 0;
        try {
            while (n < SAMPLE) {
                int r = in.read(sample, n, SAMPLE - n);
                if (r == -1)
                    break;
                n += r;
            }
        } finally {
            in.reset();
        }
        // A full sample may have more bytes after it, so its end is treated as a possible cut; a
        // shorter read has reached the true end.
        return detect(sample, n, n == SAMPLE);
    }

    private String detect(byte[] bytes, int length, boolean truncated)
    {
        boolean ascii = true;
        // Java bytes are signed, so any byte of 0x80 or above is negative, and one such byte ends
        // the ASCII scan.
        for (int i = 0; i < length && ascii; i++)
            ascii = bytes[i] >= 0;
        if (ascii)
            return asciiIsUTF8 ? "UTF-8" : null;
        // Dropping a cut tail keeps a sample that ends partway through a character, such as two
        // bytes of a three-byte sequence, from failing the strict decode.
        if (truncated)
            length = dropCutCharacter(bytes, length);
        // REPORT makes the decoder throw on bad input instead of substituting a replacement, so
        // any invalid sequence gives null.
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        try {
            decoder.decode(ByteBuffer.wrap(bytes, 0, length));
            return "UTF-8";
        } catch (CharacterCodingException ex) {
            return null;
        }
    }

    /** The length without a trailing UTF-8 sequence that the sample cut short. */
    private static int dropCutCharacter(byte[] bytes, int length)
    {
        for (int back = 1; back <= 3 && back <= length; back++) {
            int b = bytes[length - back] & 0xff;
            // Walking back at most three bytes, the first lead byte (bits 11xxxxxx) found decides,
            // and its high bits give the length of its sequence.
            if ((b & 0xC0) == 0xC0) {
                int need = (b & 0xE0) == 0xC0 ? 2 : (b & 0xF0) == 0xE0 ? 3 : 4;
                // Example: a lead byte E2 in the last position needs 3 bytes but has 1, so it is
                // dropped; a lead byte whose sequence is complete leaves the length as it is.
                return need > back ? length - back : length;
            }
            // Reaching an ASCII byte first means the sample ended on a whole character;
            // continuation bytes keep the walk going.
            if ((b & 0x80) == 0)
                return length;
        }
        return length;
    }
}
