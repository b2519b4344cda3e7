/*
 * Wraps a piece of text in Unicode direction controls so it keeps its own direction when placed
 * inside text of a given base direction. A Builder reads the default locale to decide whether the
 * context is right-to-left and hands back one of two shared instances. wrapWithDirection asks a
 * TextDirectionHeuristic for the text's overall direction. It may prepend an LRM or RLM entry
 * mark, encloses the text in LRE or RLE and PDF when its direction differs from the context, and
 * appends an exit mark. The marks come from DirectionalityEstimator, which walks the text forward
 * from the start or backward from the end while tracking embedding levels; each call makes a fresh
 * estimator because its cursor state belongs to the instance.
 */
package text.bidi;

import android.text.SpannableStringBuilder;

import java.util.Locale;

@SuppressWarnings("ALL")
public final class BidiFormatter {
    /**
     * Left-to-right mark, used in an LTR context when the text is RTL overall or at the edge being
     * marked.
     */
    private static final String LRM_STRING = Character.toString('\u200e');
    /**
     * Right-to-left mark, used in an RTL context when the text is LTR overall or at the edge being
     * marked.
     */
    private static final String RLM_STRING = Character.toString('\u200f');

    static final TextDirectionHeuristic DEFAULT_TEXT_DIRECTION_HEURISTIC = TextDirectionHeuristics.FIRST_STRONG;

    /**
     * The only flag bit. It gates the entry mark in wrapWithDirection; the exit mark does not
     * depend on it.
     */
    private static final int FLAG_STEREO_RESET = 2;

    // Directions resolved by DirectionalityEstimator
    private static final int DIR_LTR = -1;
    /**
     * Return codes of the estimator; DIR_UNKNOWN means no strong character or embedding decided
     * the direction.
     */
    private static final int DIR_UNKNOWN = 0;
    private static final int DIR_RTL = 1;

    // Embedding control characters
    private static final char LRE = '\u202a';
    private static final char RLE = '\u202b';
    /**
     * Closes the LRE or RLE embedding opened by wrapWithDirection.
     */
    private static final char PDF = '\u202c';

    private final boolean isRtlContext;
    private final int flags;
    private final TextDirectionHeuristic textDirectionHeuristic;

    /**
     * Goes through Builder, so the default locale is read on every call, and the result is one of
     * the two shared instances below.
     */
    public static BidiFormatter getInstance() {
        return new Builder().build();
    }

    BidiFormatter(boolean isRtlContext, int flags, TextDirectionHeuristic textDirectionHeuristic) {
        this.isRtlContext = isRtlContext;
        this.flags = flags;
        this.textDirectionHeuristic = textDirectionHeuristic;
    }

    /**
     * Must stay below DEFAULT_TEXT_DIRECTION_HEURISTIC. Static fields initialize top to bottom, so
     * moving these above it would build them with a null heuristic.
     */
    static final BidiFormatter DEFAULT_LTR_INSTANCE =
            new BidiFormatter(false, FLAG_STEREO_RESET, DEFAULT_TEXT_DIRECTION_HEURISTIC);

    static final BidiFormatter DEFAULT_RTL_INSTANCE =
            new BidiFormatter(true, FLAG_STEREO_RESET, DEFAULT_TEXT_DIRECTION_HEURISTIC);

    static boolean isRtlLocale(Locale locale) {
        // 1 is the right-to-left layout direction
        return (LocaleDirectionality.directionOf(locale) == 1);
    }

    /**
     * Uses a fresh estimator per call with isHtml false, so tag and entity skipping never runs
     * from this class's own calls.
     */
    private static int getExitDirection(CharSequence str) {
        return new DirectionalityEstimator(str, false /* isHtml */)
                .resolveExitDirection();
    }

    private static int getEntryDirection(CharSequence str) {
        return new DirectionalityEstimator(str, false /* isHtml */)
                .resolveEntryDirection();
    }

    public boolean isStereoResetEnabled() {
        return (flags & FLAG_STEREO_RESET) != 0;
    }

    public CharSequence unicodeWrap(CharSequence str) {
        return wrapWithDirection(str, textDirectionHeuristic, true /* isolate */);
    }

    public CharSequence wrapWithDirection(CharSequence str,
                                          TextDirectionHeuristic  heuristic, boolean isolate) {
        if (str == null) {
            return  null;
        }
        // Overall direction is judged over the whole text, and the same result picks the heuristic
        // passed to both mark helpers.
        final boolean isRtl = heuristic.isRtl(str, 0, str.length());
        SpannableStringBuilder result = new SpannableStringBuilder();
        // An entry mark needs both the stereo-reset flag and isolate; with the flag cleared, only
        // the exit mark can be added.
        if (isStereoResetEnabled() && isolate) {
            result.append(
                    getEntryMark(str,
                    isRtl ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR));
        }
        // Example: in an RTL context, plain LTR text "abc" has isRtl false, so the result is LRE,
        // abc, PDF. Text whose direction matches the context is appended unchanged.
        if (isRtl != isRtlContext) {
            result.append(isRtl ? RLE : LRE);
            result.append(str);
            result.append(PDF);
        } else {
            result.append(str);
        }

        // Depends only on isolate, so unicodeWrap always asks for an exit mark, which may come
        // back as an empty string.
        if (isolate) {
            result.append(
                    getExitMark(str,
                    isRtl ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR));
        }

        return result;
    }
    /**
     * In an LTR context, returns LRM if the text is RTL overall or its last strong direction is
     * RTL. In an RTL context, returns RLM in the mirror case; otherwise it returns an empty
     * string. The || short-circuits, so the estimator runs only when the overall test alone does
     * not decide.
     */
    private String getExitMark(CharSequence str, TextDirectionHeuristic heuristic) {
        final boolean isRtl = heuristic.isRtl(str, 0, str.length());
        if (!isRtlContext &&
                (isRtl ||
                        getExitDirection(str) == DIR_RTL)) {
            return LRM_STRING;
        } else if (isRtlContext &&
                (!isRtl ||
                        getExitDirection(str) == DIR_LTR)) {
            return RLM_STRING;
        }
        return "";
    }

    /**
     * Makes the same decision as getExitMark, but uses the direction found at the start of the
     * text.
     */
    private String getEntryMark(CharSequence str, TextDirectionHeuristic  heuristic) {
        final boolean isRtl = heuristic.isRtl(str, 0, str.length());
        if (!isRtlContext &&
                (isRtl ||
                        getEntryDirection(str) == DIR_RTL)) {
            return LRM_STRING;
        } else if (isRtlContext &&
                (!isRtl ||
                        getEntryDirection(str) == DIR_LTR)) {
            return RLM_STRING;
        }
        return "";
    }

    // Estimates the direction at the start or end of a text
    private static class DirectionalityEstimator {
        /**
         * The directionality of every char below the table size is computed once in the static
         * block; larger chars go to Character.getDirectionality each time.
         */
        private static final byte[] DIR_TYPE_CACHE = new byte[0x700];

        private static final int DIR_TYPE_CACHE_SIZE = DIR_TYPE_CACHE.length;

        static {
            for (int i = 0; i < DIR_TYPE_CACHE_SIZE; i++) {
                DIR_TYPE_CACHE[i] = Character.getDirectionality(i);
            }
        }

        private final CharSequence text;
        private final boolean isHtml;
        private final int length;
        /**
         * Cursor shared by the forward and backward readers; each resolve method resets it before
         * scanning.
         */
        private int charIndex;

        /**
         * Last char read. The skip helpers overwrite it and, on failure, set it back to the
         * delimiter they started from.
         */
        private char lastChar;

        DirectionalityEstimator(CharSequence text, boolean isHtml) {
            this.text = text;
            this.isHtml = isHtml;
            length = text.length();
        }

        private static byte getCachedDirectionality(char c) {
            return c < DIR_TYPE_CACHE_SIZE ? DIR_TYPE_CACHE[c] : Character.getDirectionality(c);
        }

        /**
         * Called after previousDirectionality has stepped back over ';'. It searches back for '&'
         * before any other ';' or the start of text. If '&' is found, the cursor stays on it and
         * the whole entity counts as whitespace; otherwise the cursor is restored and the ';'
         * counts as an ordinary neutral.
         */
        private byte skipEntityBackward() {
            int savedCharIndex = charIndex;
            while (charIndex > 0) {
                charIndex--;
                lastChar = text.charAt(charIndex);
                if (lastChar == '&') {
                    return Character.DIRECTIONALITY_WHITESPACE;
                }
                if (lastChar == ';') {
                    break;
                }
            }
            charIndex = savedCharIndex;
            lastChar = ';';
            return Character.DIRECTIONALITY_OTHER_NEUTRALS;
        }

        /**
         * Consumes through the next ';' or to the end of text. Unlike the backward form it has no
         * failure path, so an unterminated '&' turns the rest of the text into whitespace.
         */
        private byte skipEntityForward() {
            while (charIndex < length &&  (lastChar = text.charAt(charIndex++)) != ';') {

            }
            return Character.DIRECTIONALITY_WHITESPACE;
        }

        /**
         * Scans back for the '<' that opens the tag, jumping over quoted attribute text so a '>'
         * or '<' inside quotes does not end the scan. Reaching another '>' or the start of text
         * first means there is no tag: the cursor is restored and the '>' counts as a neutral.
         */
        private byte skipTagBackward() {
            int savedCharIndex = charIndex;
            while (charIndex > 0) {
                charIndex--;
                lastChar = text.charAt(charIndex);
                if (lastChar == '<') {
                    return Character.DIRECTIONALITY_WHITESPACE;
                }
                if (lastChar == '>') {
                    break;
                }
                if (lastChar == '"' || lastChar == '\'') {
                    char quote = lastChar;
                    while (charIndex > 0) {
                        charIndex--;
                        lastChar = text.charAt(charIndex);
                        if (lastChar == quote) break;
                    }
                }
            }
            charIndex = savedCharIndex;
            lastChar = '>';
            return Character.DIRECTIONALITY_OTHER_NEUTRALS;
        }
        /**
         * Forward counterpart: consumes through the closing '>', skipping quoted runs. If no '>'
         * is found, the cursor returns to just after the '<', which then counts as a neutral.
         */
        private byte skipTagForward() {
            int savedCharIndex = charIndex;
            while (charIndex < length) {
                lastChar = text.charAt(charIndex++);
                if (lastChar == '>') {
                    return Character.DIRECTIONALITY_WHITESPACE;
                }
                if (lastChar == '"' || lastChar == '\'') {
                    char quote = lastChar;
                    while (charIndex < length) {
                        lastChar = text.charAt(charIndex++);
                        if (lastChar == quote) break;
                    }
                }
            }
            charIndex = savedCharIndex;
            lastChar = '<';
            return Character.DIRECTIONALITY_OTHER_NEUTRALS;
        }

        /**
         * Requires charIndex > 0. A low surrogate steps back over the whole code point, so
         * supplementary characters get their own directionality; a lone low surrogate moves back
         * one char, since codePointBefore then returns it alone.
         */
        byte previousDirectionality() {
            byte dir;
            lastChar = text.charAt(charIndex - 1);
            if (Character.isLowSurrogate(lastChar)) {
                int codePoint = Character.codePointBefore(text, charIndex);
                charIndex -= Character.charCount(codePoint);
                dir = Character.getDirectionality(codePoint);
            } else {
                charIndex--;
                dir = getCachedDirectionality(lastChar);
                if (isHtml) {
                    if (lastChar == '>') {
                        dir = skipTagBackward();
                    } else if (lastChar == ';') {
                        dir = skipEntityBackward();
                    }
                }
            }
            return dir;
        }

        /**
         * Requires charIndex < length. It mirrors previousDirectionality, stepping over a
         * surrogate pair as one code point.
         */
        byte nextDirectionality() {
            byte dir;
            lastChar = text.charAt(charIndex);
            if (Character.isHighSurrogate(lastChar)) {
                int codePoint = Character.codePointAt(text, charIndex);
                charIndex += Character.charCount(codePoint);
                dir = Character.getDirectionality(codePoint);
            } else {
                charIndex++;
                dir = getCachedDirectionality(lastChar);
                if (isHtml) {
                    if (lastChar == '<') {
                        dir = skipTagForward();
                    } else if (lastChar == '&') {
                        dir = skipEntityForward();
                    }
                }
            }
            return dir;
        }

        /**
         * The forward loop returns at once on a strong character outside any embedding and skips
         * boundary neutrals. It counts LRE/LRO/RLE/RLO up and PDF down, and stops at the first
         * other character found inside an embedding. Text with no such character, empty text
         * included, gives DIR_UNKNOWN.
         */
        int resolveEntryDirection() {
            int embeddingLevel = 0;
            charIndex = 0;
            int embeddingLevelDir = DIR_UNKNOWN;
            int firstNonEmptyEmbeddingLevel = 0;
            while (charIndex < length && firstNonEmptyEmbeddingLevel == 0) {
                byte dir = nextDirectionality();
                switch (dir) {
                    case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
                        if (embeddingLevel == 0) {
                            return DIR_LTR;
                        }
                        firstNonEmptyEmbeddingLevel = embeddingLevel;
                        break;
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                        if (embeddingLevel == 0) {
                            return DIR_RTL;
                        }
                        firstNonEmptyEmbeddingLevel = embeddingLevel;
                        break;
                    case Character.DIRECTIONALITY_BOUNDARY_NEUTRAL:
                        break;
                    case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
                    case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                        embeddingLevel++;
                        embeddingLevelDir = DIR_LTR;
                        break;
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                        embeddingLevel++;
                        embeddingLevelDir = DIR_RTL;
                        break;
                    case Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT:
                        embeddingLevel--;
                        embeddingLevelDir = DIR_UNKNOWN;
                        break;
                    default:
                        // Neutrals and numbers at level 0 leave the value at 0, so the loop goes
                        // on; inside an embedding they end it just like a strong character.
                        firstNonEmptyEmbeddingLevel = embeddingLevel;
                        break;
                }
            }
            if (firstNonEmptyEmbeddingLevel == 0) {
                return DIR_UNKNOWN;
            }
            // If the last control seen was an embedding start rather than a PDF, its direction is
            // the answer without a backward scan.
            if (embeddingLevelDir != DIR_UNKNOWN) {
                return embeddingLevelDir;
            }
            // Otherwise the code scans back to the embedding that opened this level. Example: RLE,
            // LRE, PDF, x ends at level 1 with direction unknown. Going back, PDF raises the level
            // to 2, LRE at level 2 lowers it to 1, and RLE at level 1 returns DIR_RTL.
            while (charIndex > 0) {
                switch (previousDirectionality()) {
                    case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
                    case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                        if (embeddingLevel == firstNonEmptyEmbeddingLevel) {
                            return DIR_LTR;
                        }
                        embeddingLevel--;
                        break;
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                        if (embeddingLevel == firstNonEmptyEmbeddingLevel) {
                            return DIR_RTL;
                        }
                        embeddingLevel--;
                        break;
                    case Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT:
                        embeddingLevel++;
                        break;
                    default:
                        break;
                }
            }
            return DIR_UNKNOWN;
        }
        /**
         * Scans backward from the end. A strong character at level 0 returns at once, and a PDF
         * raises the level because it is entered from its far side. The first non-boundary
         * character found inside an embedding records its level, and the embedding start at that
         * level gives the answer. Example: a, RLE, b, PDF takes PDF to level 1, b records 1, and
         * RLE at level 1 returns DIR_RTL.
         */
        int resolveExitDirection() {
            int embeddingLevel = 0;
            charIndex = length;
            int lastNonEmptyEmbeddingLevel = 0;
            while (charIndex > 0) {
                byte dir = previousDirectionality();
                switch (dir) {
                    case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
                        if (embeddingLevel == 0) {
                            return DIR_LTR;
                        }
                        if (lastNonEmptyEmbeddingLevel == 0) {
                            lastNonEmptyEmbeddingLevel = embeddingLevel;
                        }
                        break;
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                        if (embeddingLevel == 0) {
                            return DIR_RTL;
                        }
                        if (lastNonEmptyEmbeddingLevel == 0) {
                            lastNonEmptyEmbeddingLevel = embeddingLevel;
                        }
                        break;
                    case Character.DIRECTIONALITY_BOUNDARY_NEUTRAL:
                        break;
                    case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
                    case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                        if (lastNonEmptyEmbeddingLevel == embeddingLevel) {
                            return DIR_LTR;
                        }
                        embeddingLevel--;
                        break;
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                        if (lastNonEmptyEmbeddingLevel == embeddingLevel) {
                            return DIR_RTL;
                        }
                        embeddingLevel--;
                        break;
                    case Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT:
                        embeddingLevel++;
                        break;
                    default:
                        if (lastNonEmptyEmbeddingLevel == 0) {
                            lastNonEmptyEmbeddingLevel = embeddingLevel;
                        }
                        break;
                }
            }
            return DIR_UNKNOWN;
        }
    }
    /**
     * Its fields are private and set only by initialize, so build always returns one of the two
     * shared instances.
     */
    public static final class Builder {
        private boolean isRtlContext;
        private int flags;
        private TextDirectionHeuristic textDirectionHeuristic;

        public Builder() {
            initialize(isRtlLocale(Locale.getDefault()));
        }

        private static BidiFormatter getCachedInstance(boolean isRtlContext) {
            if (isRtlContext) {
                return DEFAULT_RTL_INSTANCE;
            } else {
                return DEFAULT_LTR_INSTANCE;
            }
        }
        private void initialize(boolean isRtlContext) {
            this.isRtlContext = isRtlContext;
            this.textDirectionHeuristic = DEFAULT_TEXT_DIRECTION_HEURISTIC;
            this.flags = FLAG_STEREO_RESET;
        }

        /**
         * A new instance is made only when flags or the heuristic differ from the defaults; the
         * heuristic is compared by identity, not equals.
         */
        public BidiFormatter build() {
            if ((flags == FLAG_STEREO_RESET) &&
                    (textDirectionHeuristic == DEFAULT_TEXT_DIRECTION_HEURISTIC)) {
                return getCachedInstance(isRtlContext);
            }
            return new BidiFormatter(isRtlContext, flags, textDirectionHeuristic);
        }
    }
}
