/*
 * Generates bytecode that unpacks a Map into variables or scope entries, element by element in
 * declaration order. For a plain target, the page object's _setDref_Struct or _structSetAtDRef
 * reads a key from the source map and assigns it. For a nested pattern, _dref_map_get pushes the
 * value and the nested node's handle takes over at depth+1. With a rest operator, every declared
 * key is gathered into an ArrayList local, and _dref_map_rest's result is stored under the rest
 * name. The reflected methods are resolved once into static fields.
 */
package coldfusion.compiler;

import coldfusion.bytecode.JavaAssembler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Represents an Object Destructuring expression . 
 * var {a,b,c...rest} = rhs
 *
 */
public class ASTObjectDestructuring  extends ASTDestructring{

    /**
     * Each plain handle has a _Default twin that takes one extra trailing Object argument. The
     * twin is chosen whenever the element has a defaultValue, and the default is cast to Object as
     * the last pushed argument.
     */
    static final Method setDref = JavaAssembler.getInstanceMethod(ExprAssembler.CfJspPageClass, "_setDref_Struct", new Class[] { JavaAssembler.StringClass, ExprAssembler.MapClass, ExprAssembler.ObjectClass, JavaAssembler.booleanClass });    
    static final Method setDref_Default = JavaAssembler.getInstanceMethod(ExprAssembler.CfJspPageClass, "_setDref_Struct", new Class[] { JavaAssembler.StringClass, ExprAssembler.MapClass, ExprAssembler.ObjectClass, JavaAssembler.booleanClass, ExprAssembler.ObjectClass });
    static final Method structsetDref = JavaAssembler.getInstanceMethod(ExprAssembler.CfJspPageClass, "_structSetAtDRef", new Class[] { ExprAssembler.ObjectClass, ExprAssembler.ObjectArrayClass, ExprAssembler.MapClass, ExprAssembler.ObjectClass, JavaAssembler.booleanClass });
    static final Method structsetDref_Default = JavaAssembler.getInstanceMethod(ExprAssembler.CfJspPageClass, "_structSetAtDRef_Default", new Class[] { ExprAssembler.ObjectClass, ExprAssembler.ObjectArrayClass, ExprAssembler.MapClass, ExprAssembler.ObjectClass, JavaAssembler.booleanClass, ExprAssembler.ObjectClass });
    static final Method dRefMapGet = JavaAssembler.getStaticMethod(ExprAssembler.CfJspPageClass, "_dref_map_get", new Class[] { ExprAssembler.MapClass, ExprAssembler.ObjectClass, JavaAssembler.booleanClass });
    static final Method dRefMapGet_Default = JavaAssembler.getStaticMethod(ExprAssembler.CfJspPageClass, "_dref_map_get", new Class[] { ExprAssembler.MapClass, ExprAssembler.ObjectClass, JavaAssembler.booleanClass, ExprAssembler.ObjectClass });
    static final Method dRefMapRest = JavaAssembler.getStaticMethod(ExprAssembler.CfJspPageClass, "_dref_map_rest", new Class[] { ExprAssembler.MapClass, List.class });
    static final Method castMap = JavaAssembler.getStaticMethod(ExprAssembler.CastClass, "_Map", new Class[] { ExprAssembler.ObjectClass });
    /**
     * ArrayList(int) constructor, used to build the rest-key list with an initial capacity of 4.
     */
    static final Constructor newArrayList = JavaAssembler.getConstructor(ArrayList.class,new Class[] {JavaAssembler.intClass});
    /**
     * List.add returns a boolean that the generated code must pop to keep the operand stack
     * balanced.
     */
    static final Method arrayListAdd = JavaAssembler.getInstanceMethod(List.class,"add",new Class[] {ExprAssembler.ObjectClass});
    
    ASTObjectDestructuring(int id) {
        super(id);
    }

    /**
     * key is the name looked up in the source map. label, when non-null, is the target variable
     * name instead of key. The inherited value holds a nested destructuring node, or null for a
     * plain target.
     */
    public static class ObjectAssignmentProperty extends AssignmentElement{	
		public ExprNode key;
		public ExprNode label;
		
		public ObjectAssignmentProperty(ExprNode value, ExprNode defaultValue, ExprNode key,ExprNode label){
			super(value,defaultValue);
			this.key=key;
			this.label=label;
		}	
	}
    @Override
	public Class getLocalVariableClass() {
		return Map.class;
	}
    
    @Override
	public String getCodeGenVariablePrefix() {
		// Combined with "__restkeys" and the depth in getDerefVariableName to name the generated
		// rest-key local.
		return "__cf_internal_sdref_"; 
	}
    
	@Override
	protected Object handle(ExprAssembler assembler, Object localVarRef,boolean isFinal,int depth,Boolean isLocalOrStatic) {	
		Object label = null;
		Object restKeyVar = null;

		// The local is looked up by name and reused if found, but a new ArrayList is stored into
		// it each time, so keys from an earlier assignment never carry over.
		if(isHasRestOp()) {
		    String restkeysVarname = getDerefVariableName(getCodeGenVariablePrefix()+"__restkeys", depth, -1);
		    restKeyVar = assembler.findLocal(restkeysVarname );
			if(restKeyVar==null) {
				restKeyVar = assembler.createLocal(ArrayList.class,restkeysVarname);
			}
			// restkeys = new ArrayList(4)
			assembler.newinstance(ArrayList.class);
			assembler.iconst(4);
			assembler.invokespecial(newArrayList);
			assembler.store(restKeyVar);
		}
		
		int i=0;	
		for (AssignmentElement n1:assignmentElements) {
			ObjectAssignmentProperty objAssignProp = (ObjectAssignmentProperty)n1;
			// The default's initializer statement is emitted before the element's own code, ahead
			// of any point where the default value is cast and pushed.
			if (n1.defaultValueInitializerStmt != null) {
				((StmtAssembler) assembler).assembleStatement(n1.defaultValueInitializerStmt);
			}
			if(n1.value==null) {
				// A non-null isLocalOrStatic means the target is an entry in a scope chosen by
				// loadScopeForDestructuring. A null means a direct variable.
				if(isLocalOrStatic!=null) {
					label = handleScopeDeclaration(assembler, objAssignProp, isFinal, localVarRef, isLocalOrStatic);
				}else {
					label = handleVariableDeclaration(assembler, objAssignProp, isFinal, localVarRef);
				}
			}
			else {
				// Pushes the source map, the key and a flag that is true only for a nested object
				// pattern, then calls _dref_map_get. The nested node receives a null local
				// reference, depth+1 and the element index i.
				ASTDestructring dRefNode = (ASTDestructring)n1.value;
				assembler.load(localVarRef);
				handleKey(objAssignProp.key, assembler,null);
				assembler.aconst(dRefNode instanceof ASTObjectDestructuring);
				if(n1.defaultValue!=null) {
					assembler.cast((ExprNode)n1.defaultValue,ExprAssembler.ObjectClass);
					assembler.invoke(dRefMapGet_Default);
				}else {
					assembler.invoke(dRefMapGet);
				}		
								
				dRefNode.handle(null, assembler,isFinal,depth+1,i,isLocalOrStatic);
			}
			i++;
		}
		
		// Only this level's keys are recorded. For {a, b:{x}, ...r}, the list receives a and b but
		// not x.
		if(isHasRestOp()) {
			for (AssignmentElement n1:assignmentElements) {
				ObjectAssignmentProperty objAssignProp = (ObjectAssignmentProperty)n1;
				assembler.load(restKeyVar );
				handleKey(objAssignProp.key, assembler,null);
				assembler.invoke(arrayListAdd);
				// Discards the boolean result of List.add.
				assembler.pop(JavaAssembler.booleanClass);					
			}
			// if scope is defined then let's set in scope else directly in local variables
			if(isLocalOrStatic!=null) {
				label = handleScopeRestDeclaration(assembler, isFinal,  localVarRef, restKeyVar, isLocalOrStatic);
			}else {
				label = handleRestVariableDeclaration(assembler, isFinal,  localVarRef, restKeyVar);
			}
		}
		// Returns the label from the last handler that ran. It stays null when every element is
		// nested and there is no rest operator.
		return label;
	}

	/**
	 * The stack order must match _setDref_Struct: page, target name (null when no label), map,
	 * key, isFinal, then the optional default.
	 */
	protected Object handleVariableDeclaration(ExprAssembler assembler,ObjectAssignmentProperty objAssignProp, boolean isFinal, Object localVarRef) {
		Object label;
			//this.setDref_Struct(arrayName, struct, key, isFinalrVal? ,defaultVal);
			label = assembler.load(assembler.pageVar);
			if(objAssignProp.label!=null) {
				handleKey(objAssignProp.label,assembler);
			}else {
				assembler.aconst(null);
			}
			assembler.load(localVarRef);
			handleKey(objAssignProp.key, assembler,null);
			assembler.aconst(isFinal);
			
			if(objAssignProp.defaultValue!=null) {
				assembler.cast((ExprNode)objAssignProp.defaultValue,ExprAssembler.ObjectClass);
				assembler.invoke(setDref_Default);
			}else {
				assembler.invoke(setDref);
			}
			return label;
	}
	
	/**
	 * Pushes the page, the rest name and _dref_map_rest(map, restKeys), then stores the result
	 * with set or set_Final depending on isFinal.
	 */
	protected Object handleRestVariableDeclaration(ExprAssembler assembler,
			boolean isFinal, 
			Object localVarRef,
			Object restKeyVar) {
			
			//this.set[_Final](restkey,Map.rest(struct,restkyes);
			Object label = assembler.load(assembler.pageVar);
			handleKey(restOpKeyName,assembler);
			assembler.load(localVarRef);
			assembler.load(restKeyVar);
			//invoke the _dref_map_rest method of the CfJspPage class
			assembler.invoke(dRefMapRest);
			//get set[_Final] method and invoke this
			assembler.invoke(isFinal?ExprAssembler.set_Final:ExprAssembler.set);
			return label;
	}
	
	/**
	 * Same as handleVariableDeclaration, but the scope is loaded right after the page, and the
	 * values go to _structSetAtDRef or its _Default variant.
	 */
	protected Object handleScopeDeclaration(ExprAssembler assembler,
			ObjectAssignmentProperty objAssignProp, 
			boolean isFinal,
			Object localVarRef, 
			boolean isLocalOrStatic) {
			//this.structSetAtDRef(scopeVariable, scope, key, mapValue,isFinal? ,defaultVal); 
			Object label = assembler.load(assembler.pageVar);
			loadScopeForDestructuring(assembler,isLocalOrStatic);		
			handleScopeVariable(objAssignProp.label,assembler);
			assembler.load(localVarRef);
			handleKey(objAssignProp.key, assembler,null);
			assembler.aconst(isFinal);
			if(objAssignProp.defaultValue!=null) {
				assembler.cast((ExprNode)objAssignProp.defaultValue,ExprAssembler.ObjectClass);
				assembler.invoke(structsetDref_Default);
			}else {
				assembler.invoke(structsetDref);
			}	
			return label;
	}
	
	/**
	 * The rest value is written into the scope via structSetObject or structSetObjectFinal instead
	 * of set.
	 */
	protected Object handleScopeRestDeclaration(ExprAssembler assembler,
			boolean isFinal, 
			Object localVarRef,
			Object restKeyVar,
			boolean isLocalOrStatic) {
			//this.structSet(scopeName,scope,"rest",Map.rest(struct,restkeys));
			Object label = assembler.load(assembler.pageVar);
			loadScopeForDestructuring(assembler,isLocalOrStatic);			
			handleScopeVariable(restOpKeyName,assembler);
			assembler.load(localVarRef);
			assembler.load(restKeyVar);
			//invoke the _dref_map_rest method of the CfJspPage class
			assembler.invoke(dRefMapRest);
			assembler.invoke(isFinal?ExprAssembler.structSetObjectFinal:ExprAssembler.structSetObject );
			return label;
	}

	@Override
	public Method getRHSMethod() {
		return castMap;
	}
	
	@Override
	protected void optimize(AssignmentElement n1){
		ObjectAssignmentProperty objAssignProp = (ObjectAssignmentProperty)n1;
		optimize(objAssignProp.key);
		optimize(objAssignProp.label);
	}
	
	/**
	 * Only plain targets in a local declaration are registered, under their label if present,
	 * otherwise under their key.
	 */
	@Override
	protected void preTransform(NeoTranslationContext tc,AssignmentElement n1, boolean isLocal){
		ObjectAssignmentProperty objAssignProp = (ObjectAssignmentProperty)n1;
		if(n1.value==null && isLocal) {
			registerLocalVar(objAssignProp.label!=null?objAssignProp.label:objAssignProp.key);
		}
	}

}
