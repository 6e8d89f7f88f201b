/*
 * Rewrites a cfscript assignment whose right side is a struct or array literal into a list of
 * generated assignment statements. pretransformInitializer picks the struct or array path from the
 * RVAL type. Each path first assigns a new StructNew or ArrayNew(1) call to the lval, then adds
 * one assignment per entry or element, and for a variable lval adds the statements from
 * getFunctionCalls for any dynamic expressions. The original statement then holds the generated
 * statements as its children, with LVAL and RVAL cleared and stmtType set to 11. An lval the
 * rewrite cannot handle raises one of the nested exceptions, which carries the source line.
 */
package coldfusion.compiler;

import coldfusion.runtime.ApplicationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ImplicitInitializerTransformer {

  /**
   * Handles a variable lval, and hands a literal lval that does not evaluate to a string to the
   * literal overload. The generated order is the StructNew assignment, then entry assignments,
   * then dynamic-expression assignments, so entries are written into the struct that was just
   * created.
   */
  static Node pretransformStructInitialzer(final ASTcfscriptStatement n) {

    ASTStructInitializer initializerNode = (ASTStructInitializer) n.getNamedAttribute("RVAL");

    Node lval = n.getNamedAttribute("LVAL");
    // This might be needed if any initializers are function calls, or variable
    // references.
    VariableReference lvalVariableRef = null;
    // Check if the lval is a string literal
    if (lval instanceof ASTliteral && ((ASTliteral) lval).tokens != null) {
      String litConst = null;
      // A null result, including one caused by an exception during evaluation, sends the literal
      // to the overload that appends key tokens; a literal that evaluates to a string is rejected
      // as a constant name.
      try {
        litConst = EvaluateEngine._String((ExprNode) lval);
      }
      catch (Exception e) {
        litConst = null;
      }
      if (litConst == null) {
        return pretransformStructInitialzer((ASTliteral) lval, n);
      }
      else {
        throw new ImplicitArrayStructConstantVarException(lval.getLine());
      }
    }

    else if (lval instanceof VariableReference) {
      lvalVariableRef = (VariableReference) lval;
    }
    else {
      throw new ImplicitArrayStructDynamicVarException(lval.getLine());
    }

    // The list is raw-typed, so the conversion below casts every element, including the StructNew
    // statement, to ASTcfscriptStatement.
    ArrayList children = new ArrayList<ASTcfscriptStatement>();
    ASTcfscriptStatement statement = new ASTcfscriptStatement(3, 3);
    statement.insertedNode = true;
    statement.setNamedAttribute("LVAL", lvalVariableRef);

    statement.setNamedAttribute("RVAL", createRuntimeCallForInitializer(n, "StructNew", structNewArgs(initializerNode)));
    statement.jjtSetParent(n);
    children.add(statement);
    ArrayList<ASTcfscriptStatement> childStatements = createChildStatements(initializerNode, n);
    children.addAll(childStatements);

    // Only the struct path tests for null here; the array path calls size() on the dynamic
    // expressions directly.
    if (initializerNode.getDynamicExpressions() != null) {
      children.addAll(Arrays.asList(getFunctionCalls(initializerNode, lvalVariableRef, n)));
    }

    // Sets static variable properly
    if (n.isStatic()) {
      // Every generated statement is marked, because each one assigns to the static lval on its
      // own.
      for (Object stmt : children) {
        ((ASTcfscriptStatement) stmt).markStatic();
      }
    }

    // From here on n only contains its generated statements and no assignment of its own.
    n.children = (ASTcfscriptStatement[]) children.stream().toArray(ASTcfscriptStatement[]::new);
    n.setNamedAttribute("LVAL", null);
    n.setNamedAttribute("RVAL", null);
    n.stmtType = 11;
    return n;

  }

  /**
   * Builds one "lval = expr" statement per dynamic expression, with expr rebased onto the lval. A
   * runtime call gets the lval as its stem, and that change is made on the expression node itself.
   * A structure reference or simple variable becomes a member reference under the lval. Any other
   * expression becomes lval[expr].
   */
  private static ASTcfscriptStatement[] getFunctionCalls(final ArrayStructInitializer initializer, final VariableReference lvalReference, final Node parent) {
    List<ASTcfscriptStatement> functionCallStatements = new ArrayList<ASTcfscriptStatement>();
    // One statement per dynamic expression, evaluated against the lval
    for (ExprNode exprNode : initializer.getDynamicExpressions()) {
      ASTcfscriptStatement statement = new ASTcfscriptStatement(3, 3);
      statement.jjtSetParent(parent);
      statement.setNamedAttribute("LVAL", lvalReference);
      if (exprNode instanceof ASTruntimeCall) {
        ((ASTruntimeCall) exprNode).setStem(lvalReference);
        statement.setNamedAttribute("RVAL", exprNode);
      }
      else {
        ASTstructureReference newStructureReference = null;
        if (exprNode instanceof ASTstructureReference) {
          ASTstructureReference structureReference = (ASTstructureReference) exprNode;
          // The stem is cast directly, so a structure reference whose stem is not a simple
          // variable fails with a ClassCastException.
          ASTsimpleVariableReference simpleVariableReference = (ASTsimpleVariableReference) structureReference.getNamedAttribute("STEM");
          String[] nodeKeys = structureReference.getStructureKeys();
          // The stem's name goes in front of the member keys: for s.a with keys {"a"} this gives
          // {"s","a"}, which reads as lval.s.a once the stem is set.
          String[] keys = new String[nodeKeys.length + 1];
          keys[0] = simpleVariableReference.getStartToken().image;
          System.arraycopy(nodeKeys, 0, keys, 1, nodeKeys.length);
          newStructureReference = new ASTstructureReference(keys);
        }
        else if (exprNode instanceof ASTsimpleVariableReference) {
          String key = ((ASTsimpleVariableReference) exprNode).getStartToken().image;
          newStructureReference = new ASTstructureReference(new String[] { key });
        }

        if (newStructureReference != null) { // set the lval reference as STEM
          newStructureReference.setStem(lvalReference);
          statement.setNamedAttribute("RVAL", newStructureReference);
        }
        else { // create a new array reference
          statement.setNamedAttribute("RVAL", new ASTarrayReference(lvalReference, exprNode));
        }
      }
      functionCallStatements.add(statement);
    }

    return functionCallStatements.toArray(new ASTcfscriptStatement[0]);

  }

  /**
   * Produces one assignment per initializer entry, in the map's iteration order, and recurses into
   * spread entries. It is only called after the lval has been checked to be a VariableReference,
   * so lvalVariableRef is non-null here.
   */
  private static ArrayList<ASTcfscriptStatement> createChildStatements(final ASTStructInitializer initializerNode, final ASTcfscriptStatement n) {
    Node lval = n.getNamedAttribute("LVAL");
    // This might be needed if any initializers are function calls, or variable
    // references.
    VariableReference lvalVariableRef = null;
    if (lval instanceof VariableReference) {
      lvalVariableRef = (VariableReference) lval;
    }

    ArrayList<ASTcfscriptStatement> children = new ArrayList<ASTcfscriptStatement>();
    Iterator iter = initializerNode.getInitializers().entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      Object key = entry.getKey();
      Node value = (Node) entry.getValue();
      ASTcfscriptStatement statement = new ASTcfscriptStatement(3, 3);
      statement.insertedNode = true;
      if (key instanceof Token) {
        VariableReference variableReference;
        // For a case-sensitive struct, the key is built as a case-sensitive structure reference
        // carrying the key token's positions and the lval's parser.
        if (initializerNode.isCaseSensitiveStruct()) {
          // a key of a ${...} literal keeps its case, also on a simple stem (where a.key is upper-cased)
          ASTstructureReference member = new ASTstructureReference(new String[] { ((Token) key).image });
          member.setCaseSensitive(true);
          member.setStartToken((Token) key);
          member.setEndToken((Token) key);
          member.parser = lval.parser;
          member.setStem(lvalVariableRef);
          variableReference = member;
        } else {
          variableReference = VariableReference.createSimpleReference((Token) key, lvalVariableRef, lval.parser);
        }
        statement.setNamedAttribute("LVAL", variableReference);
      }
      else {
        // For a spread entry, the nested entries are generated against the same n and lval, so
        // they assign directly onto the outer struct. The statement built for the spread entry
        // itself is not added to the list.
        if (key instanceof String && key.equals("__SPREAD_Struct")) {
          ASTStructInitializer structInitializer = (ASTStructInitializer) value;
          ArrayList<ASTcfscriptStatement> spreadChildren = createChildStatements(structInitializer, n);
          children.addAll(spreadChildren);
          statement.setNamedAttribute("RVAL", value);
          statement.jjtSetParent(n);
          continue;
        }
        // a member or element lval (s.a, s[1]) is the stem of the new reference
        if (lvalVariableRef instanceof ASTarrayReference || lvalVariableRef.getStem() != null) {
          statement.setNamedAttribute("LVAL", VariableReference.createArrayReference((ExprNode) key, lvalVariableRef, lvalVariableRef.parser));
        }
        else {
          // For a plain lval, the element reference is built from the lval's start token with no
          // stem. The lval's implicit-variable flag is then copied onto the new stem so that it
          // resolves the same way as the original lval.
          ASTarrayReference arrayRef = VariableReference.createArrayReference(lvalVariableRef.getStartToken(), (ExprNode) key, null, lval.parser);
          if (arrayRef != null && arrayRef.getStem() instanceof ASTsimpleVariableReference && lvalVariableRef instanceof ASTsimpleVariableReference &&
              ((ASTsimpleVariableReference) lvalVariableRef).isImplicitVariable()) {
            ((ASTsimpleVariableReference) arrayRef.getStem()).setImplicitVariable(true);
          }
          statement.setNamedAttribute("LVAL", arrayRef);
        }
      }
      statement.setNamedAttribute("RVAL", value);
      statement.jjtSetParent(n);
      children.add(statement);

    }

    return children;
  }

  // When the lval is a string literal constant
  static Node pretransformStructInitialzer(final ASTliteral lval, final ASTcfscriptStatement n) {

    // Slot 0 holds StructNew and slots 1..size hold one statement per entry.
    ASTStructInitializer initializerNode = (ASTStructInitializer) n.getNamedAttribute("RVAL");
    // Spread entries are flattened first so that the array length is known in advance. For
    // example, {a:1, ...{b:2, c:3}} yields entries a, b, c and four child slots. Unlike the
    // variable path, this path adds no dynamic-expression statements and marks no statics.
    List<Map.Entry> entries = flattenSpreadEntries(initializerNode);
    int childrenLen = entries.size();
    ASTcfscriptStatement[] children = new ASTcfscriptStatement[childrenLen + 1]; // first element holds StructNew

    ASTcfscriptStatement statement = new ASTcfscriptStatement(3, 3);
    statement.setNamedAttribute("LVAL", lval);
    statement.setNamedAttribute("RVAL", createRuntimeCallForInitializer(n, "StructNew", structNewArgs(initializerNode)));
    statement.jjtSetParent(n);
    children[0] = statement;

    int i = 0;
    Iterator iter = entries.iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      Object key = entry.getKey();
      Node value = (Node) entry.getValue();
      statement = new ASTcfscriptStatement(3, 3);
      // Each entry gets a fresh literal with a copied token vector, so appending the key does not
      // change the lval or any other entry's literal. The children array is shared, not copied.
      ASTliteral lit = new ASTliteral(cfml40TreeConstants.JJTLITERAL);
      lit.tokens = new Vector<>(lval.tokens);
      lit.parser = lval.parser;
      lit.children = lval.children;
      // A token key is appended as one ".key" token: with lval tokens ["x"] and key y, the result
      // is ["x", ".y"]. Any other key is appended as a "." token followed by the key node itself.
      if (key instanceof Token) {
        lit.tokens.add("." + ((Token) key).image);
      }
      else {
        lit.tokens.add(".");
        lit.tokens.add(key);
      }
      statement.setNamedAttribute("LVAL", lit);
      statement.setNamedAttribute("RVAL", value);
      statement.jjtSetParent(n);
      // Pre-increment fills slots 1 through the number of entries, leaving slot 0 for StructNew.
      children[++i] = statement;
    }

    n.children = children;
    n.setNamedAttribute("LVAL", null);
    n.setNamedAttribute("RVAL", null);
    n.stmtType = 11;
    return n;

  }

  // The StructNew arguments of a literal: both flags together give "ordered-casesensitive"; with
  // neither set, StructNew gets no arguments.
  private static Node[] structNewArgs(final ASTStructInitializer initializerNode) {
    if (initializerNode.isOrderedStruct() && initializerNode.isCaseSensitiveStruct()) {
      return new Node[] { new ASTliteral("ordered-casesensitive") };
    }
    else if (initializerNode.isOrderedStruct()) {
      return new Node[] { new ASTliteral("ordered") };
    }
    else if (initializerNode.isCaseSensitiveStruct()) {
      return new Node[] { new ASTliteral("casesensitive") };
    }
    // With neither flag set, an empty argument array produces a plain StructNew().
    return new Node[0];
  }

  // Lists the entries in order, with each spread entry replaced by its nested entries, recursively.
  private static List<Map.Entry> flattenSpreadEntries(final ASTStructInitializer initializerNode) {
    List<Map.Entry> entries = new ArrayList<Map.Entry>();
    for (Object o : initializerNode.getInitializers().entrySet()) {
      Map.Entry entry = (Map.Entry) o;
      if (entry.getKey() instanceof String && entry.getKey().equals("__SPREAD_Struct")) {
        entries.addAll(flattenSpreadEntries((ASTStructInitializer) entry.getValue()));
      }
      else {
        entries.add(entry);
      }
    }
    return entries;
  }

  /**
   * Every StructNew and ArrayNew call built here goes through this method, so each one carries the
   * implicit-initializer flag.
   */
  private static ASTruntimeCall createRuntimeCallForInitializer(final ASTcfscriptStatement parent, final String functionName, final Node[] args) {
    ASTruntimeCall call = new ASTruntimeCall(parent, functionName, args);
    call.setImplicitInitializerNode(true);
    return call;
  }

  /**
   * Only a VariableReference lval is accepted. The children array holds the ArrayNew slot, one
   * slot per element, and one slot per dynamic expression; for example, [1, 2] with no dynamic
   * expressions gives three slots.
   */
  static Node pretransformArrayInitialzer(final ASTcfscriptStatement n) {

    ASTArrayInitializer rvalInitializerNode = (ASTArrayInitializer) n.getNamedAttribute("RVAL");
    Node lval = n.getNamedAttribute("LVAL");
    // This might be needed if any initializers are function calls, or variable
    // references.
    VariableReference lvalVariableRef = null;
    ASTcfscriptStatement[] children = null;
    int functionCalls = rvalInitializerNode.getDynamicExpressions().size();
    int numChildren = rvalInitializerNode.getInitializers().size();
    ASTcfscriptStatement statement = new ASTcfscriptStatement(3, 3);

    if (lval instanceof VariableReference) {
      lvalVariableRef = (VariableReference) lval;

      children = new ASTcfscriptStatement[numChildren + 1 + functionCalls];
      // below statement adds the arrayNew Call
      statement.insertedNode = true;
      statement.setNamedAttribute("LVAL", lvalVariableRef);

      ASTruntimeCall runtimeCall = createRuntimeCallForInitializer(n, "ArrayNew", new Node[] { new ASTliteral("1") });
      ASTfuncparams funcArgs = runtimeCall.getArguments();
      // A type declaration on the literal is copied onto the ArrayNew arguments, which marks the
      // new array as typed.
      if (rvalInitializerNode != null && rvalInitializerNode.getTypeDeclaration() != null && funcArgs != null) {
        funcArgs.setIsTyped(true);
        funcArgs.setTypeDeclaration(rvalInitializerNode.getTypeDeclaration());
      }
      statement.setNamedAttribute("RVAL", runtimeCall);

      statement.jjtSetParent(n);
      children[0] = statement;

    }
    else {
      throw new ImplicitArrayStructDynamicVarException(lval.getLine());
    }

    int i = 0;
    boolean spreadOperation = false;
    Iterator iter = rvalInitializerNode.getInitializers().iterator();
    while (iter.hasNext()) {
      Node value = (Node) iter.next();
      statement = new ASTcfscriptStatement(3, 3);
      statement.insertedNode = true;
      // Elements are assigned to lval[1], lval[2] and so on, because i is pre-incremented before
      // each element's index literal is created.
      ASTarrayReference arrayRef = new ASTarrayReference(lvalVariableRef, new ASTliteral(Integer.valueOf(++i), statement), lval.parser);
      // The flag is raised only after a spread element has been stored, so it marks the elements
      // after the first spread and not the spread itself. In [a, ...b, c], only c is marked.
      if (spreadOperation) {
        arrayRef.setAfterSpread(true);
      }
      statement.setNamedAttribute("LVAL", arrayRef);
      statement.setNamedAttribute("RVAL", value);
      statement.jjtSetParent(n);
      children[i] = statement;
      // set the spread operation for the elements after spread operation
      if (value instanceof ExprNode && ((ExprNode) value).isSpreadOperationType()) {
        spreadOperation = true;
      }

    }

    if (functionCalls != 0) {
      for (ASTcfscriptStatement funcStatement : getFunctionCalls(rvalInitializerNode, lvalVariableRef, n)) {
        // Dynamic-expression statements go after the last element, continuing the same index.
        children[++i] = funcStatement;
      }
    }


    n.stmtType = 11;

    // Sets static variable properly
    if (n.isStatic()) {
      for (ASTcfscriptStatement stmt : children) {
        stmt.markStatic();
      }
    }

    n.children = children;
    n.setNamedAttribute("LVAL", null);
    n.setNamedAttribute("RVAL", null);
    return n;
  }

  /**
   * Returns null when the RVAL is neither kind of initializer, leaving the statement unchanged.
   */
  static Node pretransformInitializer(final ASTcfscriptStatement cfscriptstmtNode) {
    if (cfscriptstmtNode.getNamedAttribute("RVAL") instanceof ASTStructInitializer) {
      return pretransformStructInitialzer(cfscriptstmtNode);
    }
    if (cfscriptstmtNode.getNamedAttribute("RVAL") instanceof ASTArrayInitializer) {
      return pretransformArrayInitialzer(cfscriptstmtNode);
    }
    return null;
  }

  /**
   * Tests the same two RVAL types that pretransformInitializer dispatches on.
   */
  static boolean isInitNodeReqd(final ASTcfscriptStatement cfscriptstmtNode) {
    Node rvalNode = cfscriptstmtNode.getNamedAttribute("RVAL");
    return rvalNode instanceof ASTStructInitializer || rvalNode instanceof ASTArrayInitializer;
  }

  /**
   * Raised when the lval is neither a variable reference nor a literal the struct path accepts;
   * the array path raises it for any lval that is not a variable reference.
   */
  public static class ImplicitArrayStructDynamicVarException extends ApplicationException {
    public int line;

    public ImplicitArrayStructDynamicVarException(int line) {
      this.line = line;
    }
  }

  /**
   * Raised when a struct literal's lval is a literal that evaluates to a string.
   */
  public static class ImplicitArrayStructConstantVarException extends ApplicationException {
    public int line;

    public ImplicitArrayStructConstantVarException(int line) {
      this.line = line;
    }
  }

}
