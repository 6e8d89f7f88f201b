/*
 * Parse exception that records only the argument position passed to its constructor.
 */
package coldfusion.compiler;

public class InvalidRestOperatorUsageException extends AbstractParseException {

  public int argumentPosition;

  InvalidRestOperatorUsageException(int pos) {
    this.argumentPosition = pos;
  }
}
