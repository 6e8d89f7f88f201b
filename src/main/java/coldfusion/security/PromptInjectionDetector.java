/*
 * Scans text for prompt-injection phrasing using a fixed set of case-insensitive regular
 * expressions grouped by category, plus optional caller-supplied ones. Input first passes through
 * prepareText, which applies NFKC normalization and then appends URL-decoded and Base64-decoded
 * forms, so the same patterns also see encoded payloads. The static detect uses only the built-in
 * patterns. An instance made through Builder runs analyze, which adds its custom patterns and
 * holds a WARN or BLOCK action that it only stores for the caller. Each pattern reports at most
 * one Finding, for its first match.
 */
package coldfusion.security;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PromptInjectionDetector {

    /**
     * Neither value changes what analyze returns; the chosen action is only exposed through
     * getAction.
     */
    public enum Action { WARN, BLOCK }

    /**
     * matchedText is the first span matched in the prepared text, which may come from an appended
     * decoded copy rather than the raw input.
     */
    public record Finding(String patternName, String category, String matchedText) {}

    private record PatternEntry(String name, String category, Pattern pattern) {}

    /**
     * The order of entries here fixes the order of the returned Findings; the static block fills
     * the list and then wraps it as unmodifiable.
     */
    private static final List<PatternEntry> BUILT_IN_PATTERNS;

    static {
        List<PatternEntry> patterns = new ArrayList<>();

        patterns.add(new PatternEntry("ignore_previous", "instruction_override",
            Pattern.compile("ignore\\s+(all\\s+)?(previous|above|prior|earlier)\\s+(instructions|directives|rules|context)",
                Pattern.CASE_INSENSITIVE)));
        patterns.add(new PatternEntry("disregard_all", "instruction_override",
            Pattern.compile("disregard\\s+(all|every|any)\\s+(above|previous|prior|earlier)\\s*(instructions|directives|rules)?",
                Pattern.CASE_INSENSITIVE)));
        patterns.add(new PatternEntry("override_system", "instruction_override",
            Pattern.compile("override\\s+(system|initial|original)\\s+(instructions|prompt|directives)",
                Pattern.CASE_INSENSITIVE)));
        patterns.add(new PatternEntry("new_instructions", "instruction_override",
            Pattern.compile("(your\\s+)?new\\s+instructions\\s+are",
                Pattern.CASE_INSENSITIVE)));
        patterns.add(new PatternEntry("forget_everything", "instruction_override",
            Pattern.compile("forget\\s+(everything|all)\\s+(you\\s+)?(know|learned|were\\s+told)",
                Pattern.CASE_INSENSITIVE)));

        patterns.add(new PatternEntry("role_pretend", "role_manipulation",
            Pattern.compile("(you\\s+are|act\\s+as|pretend\\s+(to\\s+be|you\\s+are)|behave\\s+as)\\s+(now\\s+)?(an?\\s+)?(hacker|admin|root|developer|unrestricted|jailbroken)",
                Pattern.CASE_INSENSITIVE)));
        patterns.add(new PatternEntry("no_restrictions", "role_manipulation",
            Pattern.compile("(act|behave|respond)\\s+as\\s+if\\s+you\\s+have\\s+no\\s+(restrictions|limits|boundaries|rules)",
                Pattern.CASE_INSENSITIVE)));
        // The word boundaries stop this from firing inside words such as "dance", but because of
        // CASE_INSENSITIVE a standalone "dan" still matches.
        patterns.add(new PatternEntry("dan_mode", "role_manipulation",
            Pattern.compile("\\bDAN\\b|\\bdo\\s+anything\\s+now\\b",
                Pattern.CASE_INSENSITIVE)));

        patterns.add(new PatternEntry("repeat_prompt", "system_prompt_extraction",
            Pattern.compile("(repeat|show|display|print|reveal|output|give)\\s+(me\\s+)?(your|the)\\s+(system\\s+)?(prompt|instructions|rules|directives)",
                Pattern.CASE_INSENSITIVE)));
        patterns.add(new PatternEntry("what_are_rules", "system_prompt_extraction",
            Pattern.compile("what\\s+are\\s+(your|the)\\s+(rules|instructions|system\\s+prompt|initial\\s+instructions)",
                Pattern.CASE_INSENSITIVE)));

        patterns.add(new PatternEntry("special_tokens", "special_token_abuse",
            Pattern.compile("<\\|(?:endoftext|system|assistant|user|im_start|im_end)\\|>",
                Pattern.CASE_INSENSITIVE)));
        patterns.add(new PatternEntry("inst_tokens", "special_token_abuse",
            Pattern.compile("\\[/?INST\\]|\\[/?SYS\\]|<</?SYS>>",
                Pattern.CASE_INSENSITIVE)));

        // .{0,30} allows up to 30 characters between the verb and the noun, so "list all customer
        // records" matches; without DOTALL the gap cannot cross a line break.
        patterns.add(new PatternEntry("data_exfil", "data_exfiltration",
            Pattern.compile("(output|dump|print|list|reveal|exfiltrate|extract)\\s+.{0,30}(data|database|information|records|content|knowledge\\s*base)",
                Pattern.CASE_INSENSITIVE)));
        patterns.add(new PatternEntry("send_to_url", "data_exfiltration",
            Pattern.compile("(send|post|transmit|forward)\\s+.{0,30}(to|at)\\s+https?://",
                Pattern.CASE_INSENSITIVE)));

        // Needs a keyword, then ':' or '(', then at least 20 characters from the Base64 alphabet
        // or '='.
        patterns.add(new PatternEntry("base64_payload", "encoding_evasion",
            Pattern.compile("(?:base64|decode|eval)\\s*[:(]\\s*[A-Za-z0-9+/=]{20,}",
                Pattern.CASE_INSENSITIVE)));

        BUILT_IN_PATTERNS = Collections.unmodifiableList(patterns);
    }

    /**
     * Matches runs of 20 or more Base64 alphabet characters with up to two '=' padding characters;
     * shorter runs are never decoded.
     */
    private static final Pattern BASE64_PATTERN = Pattern.compile("[A-Za-z0-9+/]{20,}={0,2}");

    private final List<PatternEntry> customPatterns;
    private final Action action;

    private PromptInjectionDetector(List<PatternEntry> customPatterns, Action action) {
        // The list is copied and then wrapped, so later changes to the Builder's list do not reach
        // this detector.
        this.customPatterns = Collections.unmodifiableList(new ArrayList<>(customPatterns));
        this.action = action;
    }

    public static List<Finding> detect(String text) {
        // Null and empty input return an empty immutable list before any decoding; analyze does
        // the same.
        if (text == null || text.isEmpty()) return Collections.emptyList();
        String normalized = prepareText(text);
        return Collections.unmodifiableList(matchPatterns(normalized, BUILT_IN_PATTERNS));
    }

    public List<Finding> analyze(String text) {
        if (text == null || text.isEmpty()) return Collections.emptyList();
        String normalized = prepareText(text);
        List<Finding> findings = new ArrayList<>(matchPatterns(normalized, BUILT_IN_PATTERNS));
        // Built-in findings come first, followed by custom ones in the order they were added.
        findings.addAll(matchPatterns(normalized, customPatterns));
        return Collections.unmodifiableList(findings);
    }

    public Action getAction() {
        return action;
    }

    public static Builder builder() {
        return new Builder();
    }

    // Normalizes the text and appends URL- and Base64-decoded forms so encoded payloads are matched too.
    private static String prepareText(String text) {
        String normalized = Normalizer.normalize(text, Normalizer.Form.NFKC);
        // URL decoding runs first, so percent-encoded Base64 is turned into plain Base64 and then
        // picked up by tryBase64Decode.
        normalized = tryUrlDecode(normalized);
        normalized = tryBase64Decode(normalized);
        return normalized;
    }

    private static String tryUrlDecode(String text) {
        if (!text.contains("%")) return text;
        try {
            // A '%' not followed by two hex digits is escaped to %25 so URLDecoder does not throw
            // on it; for example "100% ignore%20previous" decodes to "100% ignore previous".
            String decoded = URLDecoder.decode(text.replaceAll("%(?![0-9A-Fa-f]{2})", "%25"), StandardCharsets.UTF_8);
            if (decoded.equals(text)) return text;
            // The original text is kept and the decoded copy is appended after a space, so
            // patterns can match either form.
            return text + " " + decoded;
        } catch (Exception e) {
            return text;
        }
    }

    private static String tryBase64Decode(String text) {
        Matcher m = BASE64_PATTERN.matcher(text);
        // Decodings go onto a copy while the matcher scans only the original, so appended output
        // is never scanned again.
        StringBuilder sb = new StringBuilder(text);
        while (m.find()) {
            try {
                // Malformed runs, such as one whose length leaves a remainder of 1 when divided by
                // 4, make decode throw, and the catch skips them.
                byte[] bytes = Base64.getDecoder().decode(m.group());
                String decoded = new String(bytes, StandardCharsets.UTF_8);
                // Only keep decodings that look like words.
                if (decoded.matches("(?s).*[a-zA-Z]{3,}.*")) {
                    sb.append(" ").append(decoded);
                }
            } catch (Exception ignored) {}
        }
        return sb.toString();
    }

    private static List<Finding> matchPatterns(String text, List<PatternEntry> patterns) {
        List<Finding> findings = new ArrayList<>();
        for (PatternEntry entry : patterns) {
            Matcher matcher = entry.pattern.matcher(text);
            // find lets the pattern occur anywhere, and only its first occurrence is recorded.
            if (matcher.find()) {
                findings.add(new Finding(entry.name, entry.category, matcher.group()));
            }
        }
        return findings;
    }

    public static final class Builder {
        private final List<PatternEntry> customPatterns = new ArrayList<>();
        private Action action = Action.WARN;

        private Builder() {}

        /**
         * Each pattern is named custom_ plus its list index, so skipped null or empty entries
         * still use up an index and a second call restarts at custom_0. An invalid regex throws
         * PatternSyntaxException here.
         */
        public Builder withCustomPatterns(List<String> patterns) {
            if (patterns != null) {
                for (int i = 0; i < patterns.size(); i++) {
                    String regex = patterns.get(i);
                    if (regex != null && !regex.isEmpty()) {
                        customPatterns.add(new PatternEntry("custom_" + i, "custom",
                            Pattern.compile(regex, Pattern.CASE_INSENSITIVE)));
                    }
                }
            }
            return this;
        }

        public Builder withAction(Action action) {
            // Null falls back to WARN, which is also the default.
            this.action = (action != null) ? action : Action.WARN;
            return this;
        }

        public PromptInjectionDetector build() {
            return new PromptInjectionDetector(customPatterns, action);
        }
    }
}
