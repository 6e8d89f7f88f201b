/*
 * Emits bytecode for array destructuring such as [x, , y, ...r] = expr. The base class converts
 * the right-hand side with CFObjectIterable.getIterable and stores it in a generated local. handle
 * then walks the indexed elements in order against that one iterable: holes are passed over with
 * skip, and leaf targets are written through the page's _setDref_Array family, or through the
 * _structSet family for local or static declarations. Nested patterns pull their value with
 * nextForDeref and recurse, and any rest target finally receives rest(). The running index,
 * compared with each element's index and with restOpIndex, is the state the steps share.
 */
package coldfusion.compiler;

import coldfusion.bytecode.JavaAssembler;
import coldfusion.runtime.CFObjectIterable;

import java.lang.reflect.Method;

/**
 * Supplies the base class with CFObjectIterable as the local's type, its own name prefix and
 * getIterable as the right-hand-side converter.
 */
public class ASTArrayDestructuring extends ASTDestructring {

	/**
	 * Reflective handles resolved once when the class loads; the nextForDeref pair pulls the value
	 * for a nested pattern, and the second form also takes a default value.
	 */
	static final Method iteratorNextMethod = ExprAssembler.getInstanceMethod(ExprAssembler.CFObjectIterableClass, "nextForDeref",
	        new Class[] { JavaAssembler.booleanClass });
	static final Method iteratorNextMethod_Default = ExprAssembler.getInstanceMethod(ExprAssembler.CFObjectIterableClass, "nextForDeref",
	        new Class[] { JavaAssembler.booleanClass, ExprAssembler.ObjectClass });
	
	static final Method iteratorHasNextMethod = ExprAssembler.getInstanceMethod(ExprAssembler.CFObjectIterableClass, "hasNext", new Class[] {});
	/**
	 * skip(int) returns an int, which the generated code discards.
	 */
	static final Method iteratorSkipMethod = ExprAssembler.getInstanceMethod(ExprAssembler.CFObjectIterableClass, "skip",
	        new Class[] { ExprAssembler.intClass });
	static final Method iteratorRestMethod = ExprAssembler.getInstanceMethod(ExprAssembler.CFObjectIterableClass, "rest", new Class[] {});
	static final Method iteratorRestMethod_withSkip = ExprAssembler.getInstanceMethod(ExprAssembler.CFObjectIterableClass, "rest",
	        new Class[] { ExprAssembler.intClass });
	/**
	 * Page setters for a leaf target: the overloads with Object[] and boolean serve
	 * array-reference targets, the _Final variants serve final declarations, and a trailing Object
	 * carries a default value.
	 */
	static final Method setDref = JavaAssembler.getInstanceMethod(ExprAssembler.CfJspPageClass, "_setDref_Array",
	        new Class[] { JavaAssembler.StringClass, ExprAssembler.CFObjectIterableClass });
	static final Method setDrefArray = JavaAssembler.getInstanceMethod(ExprAssembler.CfJspPageClass, "_setDref_Array",
	        new Class[] { JavaAssembler.StringClass, ExprAssembler.ObjectArrayClass,
	        ExprAssembler.CFObjectIterableClass,
	        JavaAssembler.booleanClass });
	static final Method setDrefArray_Default = JavaAssembler.getInstanceMethod(ExprAssembler.CfJspPageClass, "_setDref_Array",
	        new Class[] { JavaAssembler.StringClass, ExprAssembler.ObjectArrayClass,
	        ExprAssembler.CFObjectIterableClass,
	        JavaAssembler.booleanClass, ExprAssembler.ObjectClass });
	static final Method setDref_Default = JavaAssembler.getInstanceMethod(ExprAssembler.CfJspPageClass, "_setDref_Array",
	        new Class[] { JavaAssembler.StringClass, ExprAssembler.CFObjectIterableClass,
	        ExprAssembler.ObjectClass });
	static final Method setDref_Final = JavaAssembler.getInstanceMethod(ExprAssembler.CfJspPageClass, "_setDref_Array_Final",
	        new Class[] { JavaAssembler.StringClass,
	        ExprAssembler.CFObjectIterableClass });
	static final Method setDref_Final_Default = JavaAssembler.getInstanceMethod(ExprAssembler.CfJspPageClass, "_setDref_Array_Final",
	        new Class[] { JavaAssembler.StringClass,
	        ExprAssembler.CFObjectIterableClass, ExprAssembler.ObjectClass });

	/**
	 * Static converter used as the right-hand-side method, so the generated local of this pattern
	 * kind holds a CFObjectIterable.
	 */
	static final Method getIterable = JavaAssembler.getStaticMethod(ExprAssembler.CFObjectIterableClass, "getIterable",
	        new Class[] { ExprAssembler.ObjectClass });

	/**
	 * Setters used instead when the declaration is local or static; they take the scope object,
	 * the key path array and the iterable.
	 */
	static final Method structSetDref = JavaAssembler.getInstanceMethod(ExprAssembler.CfJspPageClass, "_structSetAtDRef",
	        new Class[] { ExprAssembler.ObjectClass, ExprAssembler.ObjectArrayClass,
	        ExprAssembler.CFObjectIterableClass });
	static final Method structSetDrefDefault = JavaAssembler.getInstanceMethod(ExprAssembler.CfJspPageClass, "_structSetAtDRef_Default",
	        new Class[] { ExprAssembler.ObjectClass,
	        ExprAssembler.ObjectArrayClass,
	        ExprAssembler.CFObjectIterableClass, ExprAssembler.ObjectClass });

	static final Method structSetFinalDref = JavaAssembler.getInstanceMethod(ExprAssembler.CfJspPageClass, "_structSetAt_FinalDRef",
	        new Class[] { ExprAssembler.ObjectClass,
	        ExprAssembler.ObjectArrayClass, ExprAssembler.CFObjectIterableClass });
	static final Method structSetFinalDrefDefault = JavaAssembler.getInstanceMethod(ExprAssembler.CfJspPageClass, "_structSetAt_FinalDRef_Default",
	        new Class[] { ExprAssembler.ObjectClass,
	        ExprAssembler.ObjectArrayClass, ExprAssembler.CFObjectIterableClass, ExprAssembler.ObjectClass });


	/**
	 * Position of the rest element within the pattern, holes included; it is compared with the
	 * running index to work out how many positions to skip before rest().
	 */
	private int restOpIndex;

	ASTArrayDestructuring(int id) {
		super(id);
	}

	@Override
	public Class<?> getLocalVariableClass() {
		return CFObjectIterable.class;
	}

	@Override
	public String getCodeGenVariablePrefix() {
		// The base class appends depth and index for nested patterns, so depth 1 and index 2 give
		// __cf_internal_adref_12.
		return "__cf_internal_adref_";
	}

	@Override
	protected Object handle(ExprAssembler assembler, Object localVarRef, boolean isFinal, int depth, Boolean isLocalOrStatic) {
		Object label = null;
		int index = 0;
		for (int i = 0, size = assignmentElements.size(); i < size; i++, index++) {
			AssignmentElement element = assignmentElements.get(i);
			// If skipped element were located, then skip the iterator ahead those many indices
			// Array destructuring assignment can have holes between variable references, eg.
			// [x, , y, , z] = [...]
			// Here x, y and z are valid variables; the holes are skipped.
			int skips = ((IndexedElement) element).index - index;
			// For [x, , y] the second element has index 2 while the running index is 1. skips is
			// then 1 and skip receives 2, and index is reset to 2, so the next gap is counted from
			// y's position.
			if (skips > 0) {
				assembler.load(localVarRef);
				assembler.aconst(skips + 1);// Move to the last skipped element i.e. one element before the actual valid variable
				assembler.invoke(iteratorSkipMethod);
				assembler.pop(int.class);
				index = ((IndexedElement) element).index;
			}

			// Built in preTransformDefault for array or struct literal defaults, this statement is
			// emitted first so that the implicit variable now held in defaultValue is set before
			// the setter reads it.
			if (element.defaultValueInitializerStmt != null) {
				label = ((StmtAssembler) assembler).assembleStatement(element.defaultValueInitializerStmt);
			}

			// isLocalOrStatic is null for plain assignments; TRUE or FALSE routes leaf targets to
			// the scope struct setters instead.
			if (!(element.value instanceof ASTDestructring)) {
				if (isLocalOrStatic != null) {
					label = handleScopeDeclaration(assembler, element, isFinal, localVarRef, isLocalOrStatic);
				} else {
					label = handleVariableDeclaration(assembler, element, isFinal, localVarRef);
				}
			} else {
				ASTDestructring innerDerefNode = (ASTDestructring) element.value;
				assembler.load(localVarRef);
				// The flag tells nextForDeref whether the nested pattern is an object
				// destructuring.
				assembler.aconst(innerDerefNode instanceof ASTObjectDestructuring ? true : false);
				if (element.defaultValue != null) {
					assembler.cast((ExprNode) element.defaultValue, ExprAssembler.ObjectClass);
					assembler.invoke(iteratorNextMethod_Default);
				} else {
					assembler.invoke(iteratorNextMethod);
				}

				// rvalNode is null because nextForDeref has already left the nested value on the
				// operand stack; depth+1 and the current index give the nested pattern its own
				// generated local.
				innerDerefNode.handle(null, assembler, isFinal, depth + 1, index, isLocalOrStatic);
			}
		}

		if (isHasRestOp()) {
			if (isLocalOrStatic != null) {
				label = handleScopeRestDeclaration(assembler, isFinal, localVarRef, index, isLocalOrStatic);
			} else {
				label = handleRestVariableDeclaration(assembler, isFinal, localVarRef, index);
			}
		}

		return label;
	}

	/**
	 * Pushes page, key and iterable, then picks the setter by target kind: array-reference targets
	 * pass the final flag as a boolean argument, while other targets pick the _Final variant
	 * instead.
	 */
	protected Object handleVariableDeclaration(ExprAssembler assembler, AssignmentElement element, boolean isFinal, Object localVarRef) {
		Object label = assembler.load(assembler.pageVar);
		handleKey(element.value, assembler);
		assembler.load(localVarRef);

		if (element.value instanceof ASTarrayReference) {
			assembler.zconst(isFinal);
			if (element.defaultValue != null) {
				assembler.cast((ExprNode) element.defaultValue, ExprAssembler.ObjectClass);
				assembler.invoke(setDrefArray_Default);
			} else {
				assembler.invoke(setDrefArray);
			}
		} else {
			if (element.defaultValue != null) {
				assembler.cast((ExprNode) element.defaultValue, ExprAssembler.ObjectClass);
				assembler.invoke(isFinal ? setDref_Final_Default : setDref_Default);
			} else {
				assembler.invoke(isFinal ? setDref_Final : setDref);
			}
		}

		return label;
	}

	/**
	 * Writes what remains of the iterable to the rest target through ExprAssembler.set or
	 * set_Final, with page, key and the rest value on the stack.
	 */
	protected Object handleRestVariableDeclaration(ExprAssembler assembler, boolean isFinal, Object localVarRef, int index) {
		Object label = assembler.load(assembler.pageVar);
		handleKey(restOpKeyName, assembler);
		assembler.load(localVarRef);

		// With index 1 after the loop and restOpIndex 3, skips is 2 and rest receives 3; when
		// skips is 0 or less, no count is pushed and the plain rest() is used.
		int skips = restOpIndex - index;
		if (skips > 0) {
			assembler.aconst(skips + 1);// Skip the last invalid element too (a hole)
		}

		assembler.invoke(skips > 0 ? iteratorRestMethod_withSkip : iteratorRestMethod);
		assembler.invoke(isFinal ? ExprAssembler.set_Final : ExprAssembler.set);

		return label;
	}

	/**
	 * Scope form of handleVariableDeclaration: pushes page, the local or static scope object, the
	 * key path array from handleScopeVariable and the iterable, then calls the matching struct
	 * setter, adding a cast default value when one exists.
	 */
	protected Object handleScopeDeclaration(ExprAssembler assembler, AssignmentElement element, boolean isFinal, Object localVarRef,
	        boolean isLocalOrStatic) {
		Object label = assembler.load(assembler.pageVar);
		loadScopeForDestructuring(assembler, isLocalOrStatic);
		handleScopeVariable(element.value, assembler);
		assembler.load(localVarRef);
		if (element.defaultValue != null) {
			assembler.cast((ExprNode) element.defaultValue, ExprAssembler.ObjectClass);
			assembler.invoke(isFinal ? structSetFinalDrefDefault : structSetDrefDefault);
		} else {
			assembler.invoke(isFinal ? structSetFinalDref : structSetDref);
		}

		return label;
	}

	/**
	 * Uses the same skip rule as handleRestVariableDeclaration, but stores the rest value into the
	 * scope object through structSetObject or its final form.
	 */
	protected Object handleScopeRestDeclaration(ExprAssembler assembler, boolean isFinal, Object localVarRef, int index, boolean isLocalOrStatic) {
		Object label = assembler.load(assembler.pageVar);
		loadScopeForDestructuring(assembler, isLocalOrStatic);
		handleScopeVariable(restOpKeyName, assembler);
		assembler.load(localVarRef);

		int skips = restOpIndex - index;
		if (skips > 0) {
			assembler.aconst(skips + 1);// Skip the last invalid element too (a hole)
		}

		assembler.invoke(skips > 0 ? iteratorRestMethod_withSkip : iteratorRestMethod);
		assembler.invoke(isFinal ? ExprAssembler.structSetObjectFinal : ExprAssembler.structSetObject);

		return label;
	}

	@Override
	public Method getRHSMethod() {
		return getIterable;
	}

	public int getRestOpIndex() {
		return restOpIndex;
	}

	public void setRestOpIndex(int restOpIndex) {
		this.restOpIndex = restOpIndex;
	}

	/**
	 * Assignment element that also carries its position in the pattern, holes counted; handle
	 * compares that position with the running index to emit skips.
	 */
	public static class IndexedElement extends AssignmentElement {
		public int index;

		public IndexedElement(ExprNode value, ExprNode defaultValue, int index) {
			super(value, defaultValue);
			this.index = index;
		}
	}
}
