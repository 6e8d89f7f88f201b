package coldfusion.security;

import coldfusion.log.CFLogs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

/**
 * Validates file content by reading magic bytes from the file header.
 *
 * <ul>
 *   <li>Detects <b>polyglot files</b> (e.g. PE disguised as PDF) by
 *       identifying binary signatures in the file header.</li>
 *   <li>Blocks binary signatures (ELF, PE, .class, Mach-O, JPEG, PNG,
 *       GIF, gzip, bzip2, zip) for extensions not in the known-safe set.</li>
 *   <li>Blocks shebang scripts not named {@code .sh}/{@code .bash} and
 *       text-extension files containing NUL bytes.</li>
 * </ul>
 *
 * <h3>Implementation notes</h3>
 *
 * <ul>
 *   <li>Only the first 16 bytes are read from disk.</li>
 *   <li>No external tooling or file-type detection libraries are used.</li>
 * </ul>
 */
public final class ContentTypeValidator {

    /**
     * Result of content-type validation.
     *
     * @param valid           {@code true} if the file is allowed
     * @param detectedMimeType the MIME type detected from the file header (null if unknown)
     * @param expectedMimeType the MIME type expected based on the file extension (null if ambiguous)
     * @param reason          human-readable reason for allow/block
     */
    public record ValidationResult(
            boolean valid,
            String detectedMimeType,
            String expectedMimeType,
            String reason
    ) {}

    // ── Magic byte signatures ──

    /** ELF binary: starts with 0x7F 'E' 'L' 'F' */
    private static final byte[] MAGIC_ELF = {0x7F, 'E', 'L', 'F'};

    /** PE/EXE (Windows executable): starts with "MZ" */
    private static final byte[] MAGIC_PE = {'M', 'Z'};

    /** JPEG: starts with FF D8 FF */
    private static final byte[] MAGIC_JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF};

    /** PNG: starts with 89 50 4E 47 */
    private static final byte[] MAGIC_PNG = {(byte) 0x89, 'P', 'N', 'G'};

    /** GIF: starts with "GIF8" */
    private static final byte[] MAGIC_GIF = {'G', 'I', 'F', '8'};

    /** Mach-O 64-bit (little-endian): starts with CF FA ED FE */
    private static final byte[] MAGIC_MACH_64 = {(byte) 0xCF, (byte) 0xFA, (byte) 0xED, (byte) 0xFE};

    /** Java .class: starts with CAFEBABE */
    private static final byte[] MAGIC_CLASS = {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE};

    /** gzip: starts with 1F 8B */
    private static final byte[] MAGIC_GZIP = {0x1F, (byte) 0x8B};

    /** bzip2: starts with BZh */
    private static final byte[] MAGIC_BZ2 = {'B', 'Z', 'h'};

    /** ZIP / JAR / Office (docx, xlsx, pptx): starts with PK\x03\x04 */
    private static final byte[] MAGIC_ZIP = {0x50, 0x4B, 0x03, 0x04};

    // ── Extensions known to be container and image formats ───────────────
    // These extensions legitimately carry binary/archive/image content; a file with
    // one of these extensions is allowed when its magic bytes match.
    private static final Map<String, Set<String>> SAFE_EXTENSION_MAGIC = Map.ofEntries(
            Map.entry(".zip", Set.of("ZIP")),
            Map.entry(".jar", Set.of("ZIP")),
            Map.entry(".war", Set.of("ZIP")),
            Map.entry(".ear", Set.of("ZIP")),
            Map.entry(".docx", Set.of("ZIP")),
            Map.entry(".xlsx", Set.of("ZIP")),
            Map.entry(".pptx", Set.of("ZIP")),
            Map.entry(".epub", Set.of("ZIP")),
            Map.entry(".odt", Set.of("ZIP")),
            Map.entry(".ods", Set.of("ZIP")),
            Map.entry(".odp", Set.of("ZIP")),
            Map.entry(".gz", Set.of("GZIP")),
            Map.entry(".tgz", Set.of("GZIP")),
            Map.entry(".bz2", Set.of("BZ2", "GZIP")),
            Map.entry(".tbz2", Set.of("BZ2", "GZIP")),
            Map.entry(".jpg", Set.of("JPEG")),
            Map.entry(".jpeg", Set.of("JPEG")),
            Map.entry(".png", Set.of("PNG")),
            Map.entry(".gif", Set.of("GIF"))
    );

    // ── Extensions that are expected to be text-based and should NOT contain
    // NUL bytes ──────────────────────────────────────────────────────────
    private static final Set<String> TEXT_EXTENSIONS = Set.of(
            ".txt", ".csv", ".json", ".xml", ".html", ".htm",
            ".md", ".markdown", ".log", ".properties",
            ".yaml", ".yml", ".py", ".java", ".js",
            ".rtf", ".eml", ".cfg", ".ini",
            ".conf", ".sh", ".bash"
    );

    /** Number of bytes to read from the file header for magic-byte detection. */
    private static final int MAGIC_BYTES_READ_SIZE = 16;

    private ContentTypeValidator() {
        // No instantiation
    }

    /**
     * Reads the first 16 bytes of the file and validates the content against
     * magic byte signatures.
     *
     * @param filePath the file to validate
     * @return a {@link ValidationResult} indicating whether the file is safe;
     *         missing or unreadable files yield an invalid result
     */
    public static ValidationResult validate(Path filePath) {
        if (filePath == null) {
            return new ValidationResult(false, null, null,
                    "File path is null");
        }

        // Check existence and readability
        if (!Files.exists(filePath) || !Files.isRegularFile(filePath)) {
            return new ValidationResult(false, null, null,
                    "File does not exist or is not a regular file: " + filePath);
        }

        // Empty files are allowed
        try {
            long size = Files.size(filePath);
            if (size == 0) {
                return new ValidationResult(true, "application/octet-stream", null,
                        "Empty file \u2014 allowed as fallthrough");
            }
        } catch (IOException e) {
            return new ValidationResult(false, null, null,
                    "Cannot read file size: " + e.getMessage());
        }

        String fileName = filePath.getFileName().toString();
        String extension = getExtension(fileName);

        // Guess expected MIME type based on extension
        String expectedMime = guessExpectedMime(extension);

        // Read first bytes and detect magic
        byte[] header;
        try (InputStream is = Files.newInputStream(filePath)) {
            header = is.readNBytes(MAGIC_BYTES_READ_SIZE);
        } catch (IOException e) {
            return new ValidationResult(false, null, expectedMime,
                    "Cannot read file header: " + e.getMessage());
        }

        if (header.length == 0) {
            return new ValidationResult(true, "application/octet-stream", expectedMime,
                    "Empty file \u2014 allowed as fallthrough");
        }

        // ── Check for binary signatures ──────────────────────────────────

        // Check known binary magic bytes
        String magicId = identifyMagic(header);

        if (magicId != null) {
            // Binary content detected. Check if the extension is a known
            // container format that legitimately carries this content.
            Set<String> safeFor = SAFE_EXTENSION_MAGIC.getOrDefault(extension, Set.of());
            if (safeFor.contains(magicId)) {
                return new ValidationResult(true, expectedMime, expectedMime,
                        "Binary header matches expected format for " + extension);
            }

            String expectedType = expectedMime != null
                    ? expectedMime
                    : extension;

            CFLogs.SERVER_LOG.warn(
                    "ContentTypeValidator: binary content (" + magicId
                            + ") in file " + filePath + " with extension " + extension);
            return new ValidationResult(false, magicId, expectedType,
                    "Binary content detected (" + magicId
                            + ") does not match file extension " + extension
                            + " \u2014 blocked");
        }

        // ── Check for plain text vs. unexpected shell scripts ────────────

        if (isLikelyShellScript(header)) {
            // Shebang line start — block unless the extension is .sh or .bash
            if (!".sh".equals(extension) && !".bash".equals(extension)) {
                CFLogs.SERVER_LOG.warn(
                        "ContentTypeValidator: shell script disguised as " + extension
                                + " in file " + filePath);
                return new ValidationResult(false, "application/x-shellscript", expectedMime,
                        "Shell script disguised as " + extension
                                + " \u2014 blocked");
            }
            return new ValidationResult(true, "application/x-shellscript", expectedMime,
                    "Shell script with matching extension");
        }

        // ── If the file extension is text-based, verify no NUL bytes ──

        if (TEXT_EXTENSIONS.contains(extension)) {
            // A real text file shouldn't contain NUL bytes.
            if (containsNulByte(header)) {
                CFLogs.SERVER_LOG.warn(
                        "ContentTypeValidator: binary content in text file " + filePath);
                return new ValidationResult(false,
                        "application/octet-stream", expectedMime,
                        "Binary content detected in text file (NUL bytes found) \u2014 blocked");
            }
        }

        // ── No dangerous content found — allow ───────────────────────────

        // Files without any recognizable magic bytes are allowed; only
        // explicitly dangerous content, caught above, is blocked.
        return new ValidationResult(true, expectedMime, expectedMime,
                "Content type validation via magic bytes \u2014 no dangerous signatures found");
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    /**
     * Identifies a magic byte signature from the file header.
     *
     * @return a short signature name (e.g. "ELF", "PE", "JPEG") if detected,
     *         otherwise null
     */
    static String identifyMagic(byte[] header) {
        if (startsWith(header, MAGIC_ELF))     return "ELF";
        if (startsWith(header, MAGIC_PE))      return "PE";
        if (startsWith(header, MAGIC_JPEG))    return "JPEG";
        if (startsWith(header, MAGIC_PNG))     return "PNG";
        if (startsWith(header, MAGIC_GIF))     return "GIF";
        if (startsWith(header, MAGIC_GZIP))    return "GZIP";
        if (startsWith(header, MAGIC_BZ2))     return "BZ2";
        if (startsWith(header, MAGIC_ZIP))     return "ZIP";
        if (startsWith(header, MAGIC_CLASS))   return "CLASS";
        if (startsWith(header, MAGIC_MACH_64)) return "MACH-O";
        return null;
    }

    /**
     * Checks if the header starts with a shell script shebang ({@code #!}).
     */
    static boolean isLikelyShellScript(byte[] header) {
        if (header.length < 2) return false;
        return header[0] == '#' && header[1] == '!';
    }

    /**
     * Extracts the extension from a file name (lowercase, including the dot).
     * Returns an empty string if no extension is found.
     */
    static String getExtension(String fileName) {
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot < 0 || lastDot >= fileName.length() - 1) return "";
        return fileName.substring(lastDot).toLowerCase();
    }

    /**
     * Guesses the expected MIME type based on the file extension.
     * Returns {@code null} for unknown extensions.
     */
    static String guessExpectedMime(String extension) {
        return switch (extension) {
            case ".pdf"         -> "application/pdf";
            case ".txt"         -> "text/plain";
            case ".md"          -> "text/markdown";
            case ".csv"         -> "text/csv";
            case ".json"        -> "application/json";
            case ".xml"         -> "application/xml";
            case ".html", ".htm" -> "text/html";
            case ".doc"         -> "application/msword";
            case ".docx"        -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case ".xls"         -> "application/vnd.ms-excel";
            case ".xlsx"        -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case ".ppt"         -> "application/vnd.ms-powerpoint";
            case ".pptx"        -> "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            case ".odt"         -> "application/vnd.oasis.opendocument.text";
            case ".ods"         -> "application/vnd.oasis.opendocument.spreadsheet";
            case ".odp"         -> "application/vnd.oasis.opendocument.presentation";
            case ".zip", ".war", ".ear" -> "application/zip";
            case ".gz", ".tgz"  -> "application/gzip";
            case ".bz2", ".tbz2" -> "application/x-bzip2";
            case ".rtf"         -> "application/rtf";
            case ".epub"        -> "application/epub+zip";
            case ".yaml", ".yml" -> "application/yaml";
            case ".properties"  -> "text/x-java-properties";
            case ".log"         -> "text/x-log";
            case ".java"        -> "text/x-java-source";
            case ".py"          -> "text/x-python";
            case ".js"          -> "text/javascript";
            case ".eml"         -> "message/rfc822";
            case ".msg"         -> "application/vnd.ms-outlook";
            default             -> null;
        };
    }

    /**
     * Checks whether the byte array contains any NUL bytes.
     */
    private static boolean containsNulByte(byte[] data) {
        for (byte b : data) {
            if (b == 0) return true;
        }
        return false;
    }

    /**
     * Returns {@code true} if {@code data} starts with the given {@code prefix}.
     */
    private static boolean startsWith(byte[] data, byte[] prefix) {
        if (data.length < prefix.length) return false;
        return Arrays.equals(data, 0, prefix.length, prefix, 0, prefix.length);
    }
}
