package coldfusion.compiler;

/**
 * Helper methods for breaking reference chains between retained parse results
 * and parser internals.
 */
public final class ParserStateCleanup {

    /**
     * Only static helpers; no instances.
     */
    private ParserStateCleanup() {
    }

    /**
     * Clears the token state of the parser referenced by {@code node}.
     * Does nothing when {@code node} or its parser is {@code null}.
     */
    public static void releaseParserState(Node node) {
	if (node == null || node.parser == null) {
	    return;
	}
	CFMLParserBase parser = node.parser;
	// Clearing the token chain keeps a retained tree from holding every token of the parsed page.
	parser.setFirstToken(null);
	if (parser instanceof cfml40 cfmlParser) {
	    cfmlParser.token = null;
	    cfmlParser.token_source = null;
	}
    }
}
