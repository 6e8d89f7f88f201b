/*
 * Builds one class in memory at a time. startClass resets the per-class state and seeds the
 * constructor with the superclass call, and implementMethod, startMethod and setMethod pick the
 * MethodState that emit appends to. Whatever needs a position not yet known (branch targets,
 * switch tables, handler ranges, line numbers) is only recorded on the MethodState. getBytes runs
 * finish on each method to turn those records into BCEL targets and attributes. A class must be
 * finished with getBytes before startClass begins the next one, since all state lives in this
 * instance.
 */
package coldfusion.bytecode;

import org.apache.bcel.Const;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BranchHandle;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionConst;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LOOKUPSWITCH;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.RET;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.SWITCH;
import org.apache.bcel.generic.Select;
import org.apache.bcel.generic.Type;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Emits one Java class at a time through BCEL. Subclasses (the CFML assemblers) call the
 * instruction methods, which append to the current method and return a label: the handle of the
 * first instruction emitted, or from label() a mark for the next one. Branches may be given a
 * null target and patched later with setTarget; all targets, switch tables, exception ranges and
 * line numbers are resolved when the class bytes are produced. Classes are written in class file
 * version 49, so jsr/ret finally subroutines stay legal.
 */
public class JavaAssembler {

    /**
     * Class constants that cast, dup, pop, arith and wrapper compare against with ==.
     */
    public static final Class voidClass = void.class;
    public static final Class booleanClass = boolean.class;
    public static final Class byteClass = byte.class;
    public static final Class charClass = char.class;
    public static final Class shortClass = short.class;
    public static final Class intClass = int.class;
    public static final Class longClass = long.class;
    public static final Class floatClass = float.class;
    public static final Class doubleClass = double.class;
    public static final Class StringClass = String.class;
    public static final Class ClassClass = Class.class;
    public static final Class ThrowableClass = Throwable.class;
    public static final Class BigDecimalClass = BigDecimal.class;

    /**
     * Class-file access bits for startMethod and createField; they combine with |.
     */
    protected static final int ACC_PUBLIC = Const.ACC_PUBLIC;
    protected static final int ACC_PRIVATE = Const.ACC_PRIVATE;
    protected static final int ACC_PROTECTED = Const.ACC_PROTECTED;
    protected static final int ACC_STATIC = Const.ACC_STATIC;
    protected static final int ACC_FINAL = Const.ACC_FINAL;

    /** Class file version: 49 still allows jsr and ret. */
    static final int MAJOR_VERSION = 49;

    /** Serializes whole-class assemblies; the assembler state is per class. */
    protected static final Object compileLock = new Object();

    /**
     * Replaced by startClass; the pool and factory belong to that ClassGen, and emitted
     * instructions refer into that pool.
     */
    private ClassGen classGen;
    private ConstantPoolGen cp;
    private InstructionFactory factory;
    private String className;
    /**
     * Fields of the current class by name, so createField returns the existing FieldRef for a
     * repeated name.
     */
    private final Map fields = new HashMap();
    /**
     * Methods by name in creation order, which is the order finish runs in and addMethod places
     * them; startClass puts the constructor first.
     */
    private final Map methods = new LinkedHashMap();
    /**
     * The method emit appends to; it is null outside a method, where emit throws
     * IllegalStateException.
     */
    private MethodState current;
    /**
     * Counter for generated field names, restarted at 0 by startClass.
     */
    private int fieldCounter;

    /** A mark for the next instruction emitted in the method where it was made. */
    static final class Label {
        /**
         * Null until the next instruction is emitted; resolve rejects a label that is still null
         * when the class is finished.
         */
        InstructionHandle handle;
    }

    /** A local variable slot of one method. */
    static final class LocalVar {
        final String name;
        final Type type;
        /**
         * First slot of the variable; a long or double also occupies index + 1.
         */
        final int index;

        LocalVar(String name, Type type, int index) {
            this.name = name;
            this.type = type;
            this.index = index;
        }
    }

    /** A field of the class being assembled. */
    static final class FieldRef {
        final String name;
        final Type type;
        final boolean isStatic;

        FieldRef(String name, Type type, boolean isStatic) {
            this.name = name;
            this.type = type;
            this.isStatic = isStatic;
        }
    }

    /** A switch placeholder, replaced by a tableswitch or lookupswitch when the class is done. */
    static final class SwitchRef {
        /**
         * A NOP emitted where the switch goes; branches aimed at the SwitchRef land on it, and
         * finish inserts the real switch right after it.
         */
        final InstructionHandle placeholder;
        /**
         * values and targets are parallel: values[j] jumps to targets[j]. Targets are labels,
         * handles or SwitchRefs resolved in finish, and null values give a switch with only the
         * default.
         */
        int[] values;
        Object[] targets;
        Object defaultTarget;

        SwitchRef(InstructionHandle placeholder) {
            this.placeholder = placeholder;
        }
    }

    /** A method under construction with its locals and unresolved references. */
    final class MethodState {
        final String name;
        final int access;
        final Type returnType;
        final Type[] argTypes;
        final String[] argNames;
        final String[] exceptions;
        final InstructionList il = new InstructionList();
        /**
         * Named locals only; a second local of the same name replaces the map entry, while the
         * first keeps its slot.
         */
        final Map locals = new HashMap();
        /**
         * Next free slot, advanced by each type's size; finish uses it as max locals.
         */
        int nextLocal;
        /**
         * Labels made since the last instruction, bound to the next one emitted.
         */
        final List pendingLabels = new ArrayList();
        /**
         * Each entry is {branch handle, target}, with the target resolved in finish.
         */
        final List branches = new ArrayList();
        final List switches = new ArrayList();
        final List handlers = new ArrayList();
        final List lines = new ArrayList();
        /**
         * True for constructors and static initializers, which finish closes with return; every
         * other method must end with its own return instruction.
         */
        final boolean openEnded;

        MethodState(String name, int access, Type returnType, Type[] argTypes, String[] argNames, String[] exceptions) {
            this.name = name;
            this.access = access;
            this.returnType = returnType;
            this.argTypes = argTypes;
            this.argNames = argNames;
            this.exceptions = exceptions;
            this.openEnded = name.equals("<init>") || name.equals("<clinit>");
            // Instance methods reserve slot 0 for this. Example: an instance method taking (long,
            // int) gets this at 0, the long at 1 and 2, the int at 3, and nextLocal 4.
            if ((access & ACC_STATIC) == 0) {
                addLocal("this", new ObjectType(className));
            }
            for (int i = 0; i < argTypes.length; i++) {
                // A parameter without a name still takes its slot, but findLocal can't find it.
                addLocal(argNames != null && i < argNames.length ? argNames[i] : null, argTypes[i]);
            }
        }

        LocalVar addLocal(String varName, Type type) {
            LocalVar var = new LocalVar(varName, type, nextLocal);
            nextLocal += type.getSize();
            if (varName != null) {
                locals.put(varName, var);
            }
            return var;
        }
    }

    // ------------------------------------------------------------------ reflection look-ups

    /**
     * A public or inherited non-static method; the assemblers call these with the page or a
     * runtime value as receiver.
     */
    public static Method getInstanceMethod(Class c, String name, Class[] params) {
        // findMethod also finds non-public declared methods, so the static check is the only
        // filter here; a missing method and a static one raise the same IllegalArgumentException.
        Method m = findMethod(c, name, params);
        if (m == null || Modifier.isStatic(m.getModifiers())) {
            throw new IllegalArgumentException("no instance method " + describe(c, name, params));
        }
        return m;
    }

    public static Method getStaticMethod(Class c, String name, Class[] params) {
        Method m = findMethod(c, name, params);
        if (m == null || !Modifier.isStatic(m.getModifiers())) {
            throw new IllegalArgumentException("no static method " + describe(c, name, params));
        }
        return m;
    }

    /**
     * A method of any access declared by c or one of its superclasses, static or not.
     */
    public static Method getDeclaredMethod(Class c, String name, Class[] params) {
        // The superclass chain is searched first, so a method declared in a class wins over one
        // found by getMethod; the fallback still reaches public interface methods, which the chain
        // never visits.
        for (Class k = c; k != null; k = k.getSuperclass()) {
            try {
                return k.getDeclaredMethod(name, params);
            } catch (NoSuchMethodException e) {
            }
        }
        Method m = findMethod(c, name, params);
        if (m == null) {
            throw new IllegalArgumentException("no method " + describe(c, name, params));
        }
        return m;
    }

    public static Constructor getConstructor(Class c, Class[] params) {
        // Public constructors first, then one of any access declared by c itself; constructors are
        // not inherited, so superclasses are never searched.
        try {
            return c.getConstructor(params);
        } catch (NoSuchMethodException e) {
            try {
                return c.getDeclaredConstructor(params);
            } catch (NoSuchMethodException e2) {
                throw new IllegalArgumentException("no constructor " + describe(c, "<init>", params));
            }
        }
    }

    public static Field getInstanceField(Class c, String name) {
        Field f = findField(c, name);
        if (f == null || Modifier.isStatic(f.getModifiers())) {
            throw new IllegalArgumentException("no instance field " + c.getName() + "." + name);
        }
        return f;
    }

    public static Field getStaticField(Class c, String name) {
        Field f = findField(c, name);
        if (f == null || !Modifier.isStatic(f.getModifiers())) {
            throw new IllegalArgumentException("no static field " + c.getName() + "." + name);
        }
        return f;
    }

    private static Method findMethod(Class c, String name, Class[] params) {
        // getMethod covers public methods, including inherited and interface ones; the loop then
        // covers any access along the superclass chain. Returning null rather than throwing lets
        // each caller word its own error.
        try {
            return c.getMethod(name, params);
        } catch (NoSuchMethodException e) {
        }
        for (Class k = c; k != null; k = k.getSuperclass()) {
            try {
                return k.getDeclaredMethod(name, params);
            } catch (NoSuchMethodException e) {
            }
        }
        return null;
    }

    private static Field findField(Class c, String name) {
        try {
            // Same order as findMethod: public fields, including those of interfaces, then
            // declared fields of any access up the superclass chain.
            return c.getField(name);
        } catch (NoSuchFieldException e) {
        }
        for (Class k = c; k != null; k = k.getSuperclass()) {
            try {
                return k.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
            }
        }
        return null;
    }

    private static String describe(Class c, String name, Class[] params) {
        StringBuilder sb = new StringBuilder(c.getName()).append('.').append(name).append('(');
        // A null params array is described as ().
        for (int i = 0; params != null && i < params.length; i++) {
            sb.append(i > 0 ? ", " : "").append(params[i].getName());
        }
        return sb.append(')').toString();
    }

    // ------------------------------------------------------------------ classes, methods, fields

    /**
     * Starts a public class with a public no-argument constructor that calls the superclass one.
     * Code added later to "<init>" runs after that call. The source path becomes the SourceFile
     * attribute, so stack traces name the page.
     */
    public void startClass(String name, Class superClass, Class[] interfaces, String sourcePath) {
        // A null interfaces array means none.
        String[] names = new String[interfaces == null ? 0 : interfaces.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = interfaces[i].getName();
        }
        className = name;
        // Without a source path, the class name is used for the SourceFile attribute.
        classGen = new ClassGen(name, superClass.getName(), sourcePath == null ? name : sourcePath,
                Const.ACC_PUBLIC | Const.ACC_SUPER, names);
        classGen.setMajor(MAJOR_VERSION);
        classGen.setMinor(0);
        cp = classGen.getConstantPool();
        factory = new InstructionFactory(classGen, cp);
        // The per-class maps and the counter are cleared, so any unfinished class from an earlier
        // startClass is discarded.
        fields.clear();
        methods.clear();
        fieldCounter = 0;
        MethodState init = new MethodState("<init>", ACC_PUBLIC, Type.VOID, Type.NO_ARGS, new String[0], new String[0]);
        methods.put("<init>", init);
        // emit needs a current method, so the constructor is current only for the super call, and
        // afterwards none is; callers pick one with implementMethod or setMethod.
        current = init;
        emit(InstructionConst.ALOAD_0);
        emit(factory.createInvoke(superClass.getName(), "<init>", Type.VOID, Type.NO_ARGS, Const.INVOKESPECIAL));
        current = null;
    }

    /**
     * Opens an override of m (same name and signature, abstract dropped) and makes it the current
     * method. Parameters get the given local names, and "this" is slot 0.
     */
    public Object implementMethod(Method m, String[] paramNames) {
        // Keeps only the visibility, static and final bits, so every other modifier is dropped.
        // Example: an interface method, public abstract, becomes public.
        int access = m.getModifiers() & (ACC_PUBLIC | ACC_PROTECTED | ACC_PRIVATE | ACC_STATIC | ACC_FINAL);
        if ((access & (ACC_PUBLIC | ACC_PROTECTED | ACC_PRIVATE)) == 0) {
            // A package-private method is made public.
            access |= ACC_PUBLIC;
        }
        Class[] ex = m.getExceptionTypes();
        String[] exNames = new String[ex.length];
        for (int i = 0; i < ex.length; i++) {
            exNames[i] = ex[i].getName();
        }
        MethodState ms = new MethodState(m.getName(), access, Type.getType(m.getReturnType()),
                types(m.getParameterTypes()), paramNames, exNames);
        // Methods are keyed by name alone, so a later method of the same name replaces this entry,
        // and only the last one is written.
        methods.put(m.getName(), ms);
        current = ms;
        return ms;
    }

    /**
     * Declares a new method without making it current; setMethod(name) switches to it. The
     * result can be called with invokespecial.
     */
    public Object startMethod(String name, Class[] params, String[] paramNames, Class returnType, int access) {
        // Declares no checked exceptions and uses access as given; nothing is emitted into it
        // until setMethod makes it current.
        MethodState ms = new MethodState(name, access, Type.getType(returnType), types(params), paramNames, new String[0]);
        methods.put(name, ms);
        return ms;
    }

    /**
     * Makes the named method current and returns the name of the one that was; "<clinit>" is
     * created on first use.
     */
    public String setMethod(String name) {
        // The previous name is returned so callers can switch back with it; null makes no method
        // current.
        String old = current == null ? null : current.name;
        if (name == null) {
            current = null;
            return old;
        }
        MethodState ms = (MethodState) methods.get(name);
        if (ms == null) {
            // Only the static initializer is created on demand, as static with no arguments; any
            // other unknown name is an error.
            if (!name.equals("<clinit>")) {
                throw new IllegalStateException("no method " + name + " in " + className);
            }
            ms = new MethodState("<clinit>", ACC_STATIC, Type.VOID, Type.NO_ARGS, new String[0], new String[0]);
            methods.put(name, ms);
        }
        current = ms;
        return old;
    }

    /**
     * Adds a field; a null name gets a generated one. A second field of an existing name is the
     * existing field.
     */
    public Object createField(Class type, String name, int access) {
        if (name == null) {
            // Generated names run _cf_field0, _cf_field1 and so on within one class.
            name = "_cf_field" + (fieldCounter++);
        }
        FieldRef f = (FieldRef) fields.get(name);
        // A repeated name returns the existing field as it stands; the type and access given now
        // are ignored.
        if (f != null) {
            return f;
        }
        Type t = Type.getType(type);
        classGen.addField(new FieldGen(access, t, name, cp).getField());
        f = new FieldRef(name, t, (access & ACC_STATIC) != 0);
        fields.put(name, f);
        return f;
    }

    public Object findField(String name) {
        return name == null ? null : fields.get(name);
    }

    /**
     * Records the source's modification time in the class as the constant sourceLastModified.
     */
    public void setSourceModified(long time) {
        FieldGen fg = new FieldGen(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, Type.LONG, "sourceLastModified", cp);
        // setInitValue gives the field a ConstantValue attribute, so the value is set without any
        // <clinit> code.
        fg.setInitValue(time);
        classGen.addField(fg.getField());
    }

    public Object createLocal(Class type) {
        // An unnamed local reserves slots in the current method only; findLocal never returns it.
        return current.addLocal(null, Type.getType(type));
    }

    public Object createLocal(Class type, String name) {
        return current.addLocal(name, Type.getType(type));
    }

    /** The latest local of that name in the current method, or null. */
    public Object findLocal(String name) {
        // With no current method this throws NullPointerException.
        return current.locals.get(name);
    }

    // ------------------------------------------------------------------ labels and branches

    /** A label for the next instruction emitted in the current method. */
    public Object label() {
        Label l = new Label();
        // Several labels made in a row all bind to the same next instruction.
        current.pendingLabels.add(l);
        return l;
    }

    public void setTarget(Object branch, Object target) {
        if (branch == null) {
            // A null branch is ignored, so callers may pass an optional branch.
            return;
        }
        if (!(branch instanceof BranchHandle)) {
            throw new IllegalArgumentException("not a branch: " + branch);
        }
        // Only the current method's branches are searched, so call this while the branch's method
        // is current; an unknown branch is added as a new entry.
        for (int i = 0; i < current.branches.size(); i++) {
            Object[] b = (Object[]) current.branches.get(i);
            if (b[0] == branch) {
                b[1] = target;
                return;
            }
        }
        current.branches.add(new Object[] { branch, target });
    }

    private Object branch(short opcode, Object target) {
        // The branch is appended directly, not through emit, so pending labels are bound here by
        // hand; its target stays null until finish.
        BranchHandle bh = current.il.append(InstructionFactory.createBranchInstruction(opcode, null));
        bindPending(bh);
        current.branches.add(new Object[] { bh, target });
        return bh;
    }

    public Object ifeq(Object target) { return branch(Const.IFEQ, target); }
    public Object ifne(Object target) { return branch(Const.IFNE, target); }
    public Object iflt(Object target) { return branch(Const.IFLT, target); }
    public Object ifle(Object target) { return branch(Const.IFLE, target); }
    public Object ifgt(Object target) { return branch(Const.IFGT, target); }
    public Object ifge(Object target) { return branch(Const.IFGE, target); }
    public Object ifnull(Object target) { return branch(Const.IFNULL, target); }
    public Object ifnonNull(Object target) { return branch(Const.IFNONNULL, target); }
    public Object ificmplt(Object target) { return branch(Const.IF_ICMPLT, target); }
    public Object jmp(Object target) { return branch(Const.GOTO, target); }
    public Object jsr(Object target) { return branch(Const.JSR, target); }

    /** Pushes the constant, then branches if the int on the stack equals it. */
    public Object ificmpeq(int value, Object target) {
        iconst(value);
        // The returned label is the branch, not the constant push, so it can be handed to
        // setTarget.
        return branch(Const.IF_ICMPEQ, target);
    }

    public Object ificmpne(int value, Object target) {
        iconst(value);
        return branch(Const.IF_ICMPNE, target);
    }

    /** Pushes the constant, then branches if the reference on the stack is the same object. */
    public Object ifacmpeq(Object value, Object target) {
        // aconst may emit several instructions, for example for a BigDecimal; if_acmpeq compares
        // by reference, not with equals.
        aconst(value);
        return branch(Const.IF_ACMPEQ, target);
    }

    public Object ifacmpne(Object value, Object target) {
        aconst(value);
        return branch(Const.IF_ACMPNE, target);
    }

    /** Returns from a jsr subroutine through the return address kept in the local. */
    public Object ret(Object var) {
        // The local must hold a return address, stored there by the subroutine after jsr pushed
        // it.
        return emit(new RET(((LocalVar) var).index));
    }

    /**
     * Switches on the int on the stack; the targets come later through setSwitchTargets.
     */
    public Object tableswitch() {
        // A NOP holds the switch's position now, so branches can target it before its table
        // exists.
        InstructionHandle placeholder = emit(InstructionConst.NOP);
        SwitchRef sw = new SwitchRef(placeholder);
        current.switches.add(sw);
        return sw;
    }

    public void setSwitchTargets(Object sw, int[] values, Object[] targets, Object defaultTarget) {
        SwitchRef ref = (SwitchRef) sw;
        // Example: values {1, 5} with targets {a, b} jump to a on 1, to b on 5, and to
        // defaultTarget otherwise.
        ref.values = values;
        ref.targets = targets;
        ref.defaultTarget = defaultTarget;
    }

    /**
     * Protects [start, end) with a handler for type. next is the label after the whole construct;
     * a range that is empty or does not lie before next protects nothing.
     */
    public void addExceptionHandlers(Object start, Object end, Class type, Object handler, Object next) {
        // Stored as {start, end, type, handler, next} and resolved in finish; a null end means the
        // range runs to next.
        current.handlers.add(new Object[] { start, end, type, handler, next });
    }

    public void addLineNumber(Object label, int line) {
        // A null label or a line of 0 or less is dropped.
        if (label != null && line > 0) {
            current.lines.add(new Object[] { label, Integer.valueOf(line) });
        }
    }

    // ------------------------------------------------------------------ constants, loads, stores

    public Object iconst(int value) {
        // PUSH picks the shortest form for the value: iconst_n, bipush, sipush or ldc.
        return emit(new PUSH(cp, value).getInstruction());
    }

    public Object zconst(boolean value) {
        return emit(new PUSH(cp, value).getInstruction());
    }

    public Object nullconst() {
        return emit(InstructionConst.ACONST_NULL);
    }

    /**
     * Pushes a constant: null, a string, a class, a wrapped primitive (as the primitive), a big
     * number (constructed from its string), or the value of a local variable.
     */
    public Object aconst(Object value) {
        if (value == null) {
            return nullconst();
        }
        if (value instanceof LocalVar) {
            return load(value);
        }
        if (value instanceof String) {
            return emit(new PUSH(cp, (String) value).getInstruction());
        }
        if (value instanceof Boolean) {
            return zconst(((Boolean) value).booleanValue());
        }
        if (value instanceof Character) {
            // A char is pushed as its int code.
            return iconst(((Character) value).charValue());
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return iconst(((Number) value).intValue());
        }
        if (value instanceof Long) {
            return emit(new PUSH(cp, ((Long) value).longValue()).getInstruction());
        }
        if (value instanceof Float) {
            return emit(new PUSH(cp, ((Float) value).floatValue()).getInstruction());
        }
        if (value instanceof Double) {
            return emit(new PUSH(cp, ((Double) value).doubleValue()).getInstruction());
        }
        if (value instanceof BigDecimal || value instanceof BigInteger) {
            // Example: a BigDecimal of 1.50 emits new, dup, ldc of 1.50 and invokespecial
            // <init>(String), keeping the scale that toString gives; the returned label is the
            // new.
            Object label = newinstance(value.getClass());
            emit(new PUSH(cp, value.toString()).getInstruction());
            emit(factory.createInvoke(value.getClass().getName(), "<init>", Type.VOID, new Type[] { Type.STRING },
                    Const.INVOKESPECIAL));
            return label;
        }
        if (value instanceof Class) {
            Class c = (Class) value;
            if (c.isPrimitive()) {
                // A primitive class has no class constant, so it is read from the wrapper's TYPE
                // field, for example Integer.TYPE for int.class.
                return emit(factory.createFieldAccess(wrapper(c).getName(), "TYPE", Type.CLASS, Const.GETSTATIC));
            }
            ReferenceType t = referenceType(c);
            // Other classes become an ldc of a class constant, which class files of version 49 and
            // later allow.
            return emit((t instanceof ArrayType ? new PUSH(cp, (ArrayType) t) : new PUSH(cp, (ObjectType) t)).getInstruction());
        }
        throw new IllegalArgumentException("cannot emit constant of " + value.getClass().getName());
    }

    public Object load(Object var) {
        LocalVar v = (LocalVar) var;
        if (v == null) {
            throw new IllegalArgumentException("load of an unknown local in " + className + "." + current.name);
        }
        // createLoad picks iload, lload, fload, dload or aload from the local's type.
        return emit(InstructionFactory.createLoad(v.type, v.index));
    }

    public Object store(Object var) {
        LocalVar v = (LocalVar) var;
        if (v == null) {
            throw new IllegalArgumentException("store to an unknown local in " + className + "." + current.name);
        }
        return emit(InstructionFactory.createStore(v.type, v.index));
    }

    /** Appends a raw BCEL instruction. */
    public Object loadInstruction(Instruction ins) {
        return emit(ins);
    }

    public Object getstatic(Object field) {
        return fieldAccess(field, Const.GETSTATIC);
    }

    public Object putstatic(Object field) {
        return fieldAccess(field, Const.PUTSTATIC);
    }

    public Object getfield(Object field) {
        return fieldAccess(field, Const.GETFIELD);
    }

    public Object putfield(Object field) {
        return fieldAccess(field, Const.PUTFIELD);
    }

    /** A static field of another class, for example a generated function class. */
    public Object getstatic(String owner, String name, Class type) {
        return emit(factory.createFieldAccess(owner, name, Type.getType(type), Const.GETSTATIC));
    }

    /** An instance field of the class being assembled, read from the object on the stack. */
    public Object getfield(String name, Class type) {
        // Unlike the FieldRef overloads, the field need not come from createField; the owner is
        // always the class being assembled.
        return emit(factory.createFieldAccess(className, name, Type.getType(type), Const.GETFIELD));
    }

    private Object fieldAccess(Object field, short kind) {
        // A FieldRef belongs to this class and a reflective Field to its declaring class; anything
        // else is rejected.
        if (field instanceof FieldRef) {
            FieldRef f = (FieldRef) field;
            return emit(factory.createFieldAccess(className, f.name, f.type, kind));
        }
        if (field instanceof Field) {
            Field f = (Field) field;
            return emit(factory.createFieldAccess(f.getDeclaringClass().getName(), f.getName(),
                    Type.getType(f.getType()), kind));
        }
        throw new IllegalArgumentException("not a field: " + field);
    }

    // ------------------------------------------------------------------ invocation and objects

    /** Invokes m with the receiver (unless static) and arguments on the stack. */
    public Object invoke(Method m) {
        Class owner = m.getDeclaringClass();
        short kind;
        // A static method gets invokestatic, an interface owner invokeinterface, and any other
        // owner invokevirtual; the last createInvoke argument marks an interface owner.
        if (Modifier.isStatic(m.getModifiers())) {
            kind = Const.INVOKESTATIC;
        } else if (owner.isInterface()) {
            kind = Const.INVOKEINTERFACE;
        } else {
            kind = Const.INVOKEVIRTUAL;
        }
        return emit(factory.createInvoke(owner.getName(), m.getName(), Type.getType(m.getReturnType()),
                types(m.getParameterTypes()), kind, owner.isInterface()));
    }

    /** Invokes m and drops its result. */
    public Object invokeVoid(Method m) {
        Object label = invoke(m);
        // pop emits nothing for void, pop2 for long and double, and pop otherwise.
        pop(m.getReturnType());
        return label;
    }

    /**
     * invokespecial of a constructor, of a superclass method (the call that bypasses the
     * override), or of a method started in this class.
     */
    public Object invokespecial(Object target) {
        if (target instanceof Constructor) {
            Constructor c = (Constructor) target;
            // The new and dup from newinstance, and then the arguments, must already be on the
            // stack.
            return emit(factory.createInvoke(c.getDeclaringClass().getName(), "<init>", Type.VOID,
                    types(c.getParameterTypes()), Const.INVOKESPECIAL));
        }
        if (target instanceof Method) {
            Method m = (Method) target;
            return emit(factory.createInvoke(m.getDeclaringClass().getName(), m.getName(),
                    Type.getType(m.getReturnType()), types(m.getParameterTypes()), Const.INVOKESPECIAL));
        }
        if (target instanceof MethodState) {
            MethodState ms = (MethodState) target;
            // A started method is called on this class with the types recorded when it was
            // declared.
            return emit(factory.createInvoke(className, ms.name, ms.returnType, ms.argTypes, Const.INVOKESPECIAL));
        }
        throw new IllegalArgumentException("cannot invokespecial " + target);
    }

    /** invokespecial of the no-argument method (normally "<init>") of the named class. */
    public Object invokespecial(String owner, String name) {
        return emit(factory.createInvoke(owner, name, Type.VOID, Type.NO_ARGS, Const.INVOKESPECIAL));
    }

    /** new and dup, ready for the constructor's arguments and invokespecial. */
    public Object newinstance(Class c) {
        return newinstance(c.getName());
    }

    public Object newinstance(String name) {
        // The returned label is the new, so a branch can target the start of the construction.
        Object label = emit(factory.createNew(name));
        emit(InstructionConst.DUP);
        return label;
    }

    public Object newarray(Class elementType, int count) {
        Object label = iconst(count);
        // createNewArray picks newarray for primitive elements and anewarray for references,
        // taking the count pushed just before it.
        emit(factory.createNewArray(Type.getType(elementType), (short) 1));
        return label;
    }

    public Object aastore() {
        return emit(InstructionConst.AASTORE);
    }

    public Object instanceOf(Class c) {
        return emit(factory.createInstanceOf(referenceType(c)));
    }

    public Object athrow() {
        return emit(InstructionConst.ATHROW);
    }

    // ------------------------------------------------------------------ stack and arithmetic

    public Object dup() {
        return emit(InstructionConst.DUP);
    }

    public Object dup(Class type) {
        if (type == voidClass) {
            // void has no value: no instruction is emitted, only a label for the next one.
            return label();
        }
        return emit(size(type) == 2 ? InstructionConst.DUP2 : InstructionConst.DUP);
    }

    public Object dup2() {
        return emit(InstructionConst.DUP2);
    }

    public Object pop(Class type) {
        if (type == voidClass) {
            return label();
        }
        return emit(size(type) == 2 ? InstructionConst.POP2 : InstructionConst.POP);
    }

    public Object add(Class type) { return arith(type, Const.IADD); }
    public Object sub(Class type) { return arith(type, Const.ISUB); }
    public Object mul(Class type) { return arith(type, Const.IMUL); }
    public Object neg(Class type) { return arith(type, Const.INEG); }

    /** Bitwise exclusive or of two ints (booleans) or longs. */
    public Object xor(Class type) {
        // Booleans are ints on the stack, so every type except long uses ixor.
        return emit(type == longClass ? InstructionConst.LXOR : InstructionConst.IXOR);
    }

    public Object dadd() { return emit(InstructionConst.DADD); }
    public Object ior() { return emit(InstructionConst.IOR); }
    public Object ineg() { return emit(InstructionConst.INEG); }
    public Object dcmpl() { return emit(InstructionConst.DCMPL); }
    public Object dcmpg() { return emit(InstructionConst.DCMPG); }

    /** Flips the low bit: logical not of a boolean int. */
    public Object ixor1() {
        // Only right for 0 and 1: 1 ^ 1 is 0 and 0 ^ 1 is 1.
        Object label = emit(InstructionConst.ICONST_1);
        emit(InstructionConst.IXOR);
        return label;
    }

    public Object iand1() {
        // Keeps only the low bit; cast uses it to turn a comparison's -1, 0 or 1 into 1, 0 or 1.
        Object label = emit(InstructionConst.ICONST_1);
        emit(InstructionConst.IAND);
        return label;
    }

    public Object iushr(int bits) {
        Object label = iconst(bits);
        emit(InstructionConst.IUSHR);
        return label;
    }

    /** Compares the double on the stack with 0.0 (dcmpl). */
    public Object dcmpl0() {
        // dcmpl pushes -1 when either value is NaN, while dcmpg below pushes 1; otherwise both
        // give -1, 0 or 1.
        Object label = emit(InstructionConst.DCONST_0);
        emit(InstructionConst.DCMPL);
        return label;
    }

    public Object dcmpg0() {
        Object label = emit(InstructionConst.DCONST_0);
        emit(InstructionConst.DCMPG);
        return label;
    }

    /**
     * iadd, ladd, fadd or dadd (and the like) by type, for the int-based opcode given; the four
     * variants of each operation are consecutive opcodes.
     */
    private Object arith(Class type, short intOpcode) {
        // Example: add(double) emits IADD + 3, which is dadd, and neg(long) emits INEG + 1, which
        // is lneg. Every other class, including int, short, byte, char and boolean, uses the int
        // opcode.
        int offset;
        if (type == longClass) {
            offset = 1;
        } else if (type == floatClass) {
            offset = 2;
        } else if (type == doubleClass) {
            offset = 3;
        } else {
            offset = 0;
        }
        return emit(InstructionConst.getInstruction(intOpcode + offset));
    }

    // ------------------------------------------------------------------ casts and returns

    /**
     * Converts the value on the stack: widening and narrowing between primitives, boxing and
     * unboxing, checkcast between references, pop for void.
     */
    public void cast(Class from, Class to) {
        if (from == null) {
            // A null source type is treated as Object.
            from = Object.class;
        }
        if (from == to) {
            return;
        }
        if (to == voidClass) {
            pop(from);
            return;
        }
        if (from.isPrimitive() && to.isPrimitive()) {
            // A boolean is handled as the int it is on the stack.
            Type f = Type.getType(from == booleanClass ? intClass : from);
            Type t = Type.getType(to == booleanClass ? intClass : to);
            if (to == booleanClass && from != booleanClass) {
                // nonzero is true
                if (from == longClass || from == floatClass || from == doubleClass) {
                    // Compare with zero, then keep the low bit: 0 gives 0, and -1 or 1 give 1. A
                    // NaN float or double compares as -1 under fcmpl and dcmpl, so it becomes 1.
                    emit(from == longClass ? InstructionConst.LCONST_0
                            : from == floatClass ? InstructionConst.FCONST_0 : InstructionConst.DCONST_0);
                    emit(from == longClass ? InstructionConst.LCMP
                            : from == floatClass ? InstructionConst.FCMPL : InstructionConst.DCMPL);
                    iand1();
                    return;
                }
                // An int-like source needs no conversion to serve as a boolean int; the value is
                // left as it is.
                convert(f, Type.INT);
                return;
            }
            convert(f, t);
            return;
        }
        if (from.isPrimitive()) {
            Class w = wrapper(from);
            // Boxing goes through valueOf; a checkcast follows only when the wrapper is not
            // already a to, so int to Number or to Object adds none.
            emit(factory.createInvoke(w.getName(), "valueOf", Type.getType(w), new Type[] { Type.getType(from) },
                    Const.INVOKESTATIC));
            if (!to.isAssignableFrom(w)) {
                emit(factory.createCheckCast(referenceType(to)));
            }
            return;
        }
        if (to.isPrimitive()) {
            Class w = wrapper(to);
            // Unboxing: boolean and char go through their own wrappers, and every other primitive
            // through Number. Example: Object to int emits checkcast Number, then
            // Number.intValue().
            Class owner = (to == booleanClass || to == charClass) ? w : Number.class;
            if (!owner.isAssignableFrom(from)) {
                emit(factory.createCheckCast(referenceType(owner)));
            }
            emit(factory.createInvoke(owner.getName(), to.getName() + "Value", Type.getType(to), Type.NO_ARGS,
                    Const.INVOKEVIRTUAL));
            return;
        }
        if (!to.isAssignableFrom(from)) {
            // Reference to reference: a checkcast only when from is not already assignable to to.
            emit(factory.createCheckCast(referenceType(to)));
        }
    }

    private void convert(Type from, Type to) {
        if (from.equals(to)) {
            return;
        }
        if (from.equals(Type.INT) && (to.equals(Type.BYTE) || to.equals(Type.SHORT) || to.equals(Type.CHAR))) {
            // Example: int to byte emits i2b.
            emit(factory.createCast(from, to));
            return;
        }
        // Between int-like types, only narrowing to byte, short or char needs a cast; char to byte
        // gives i2b, and widening to int needs nothing.
        if (isIntLike(from) && isIntLike(to)) {
            if (!to.equals(Type.INT)) {
                emit(factory.createCast(Type.INT, to));
            }
            return;
        }
        if (isIntLike(from)) {
            from = Type.INT;
        }
        // Targets narrower than int go through int: long to byte emits l2i then i2b, and double to
        // char emits d2i then i2c.
        if (isIntLike(to) && !to.equals(Type.INT)) {
            emit(factory.createCast(from, Type.INT));
            emit(factory.createCast(Type.INT, to));
            return;
        }
        // What remains has a single opcode, for example i2d for int to double or f2l for float to
        // long.
        emit(factory.createCast(from, to));
    }

    private static boolean isIntLike(Type t) {
        return t.equals(Type.INT) || t.equals(Type.BYTE) || t.equals(Type.SHORT) || t.equals(Type.CHAR)
                || t.equals(Type.BOOLEAN);
    }

    public Object areturn() { return emit(InstructionConst.ARETURN); }
    public Object ireturn() { return emit(InstructionConst.IRETURN); }
    public Object vreturn() { return emit(InstructionConst.RETURN); }

    /** The return instruction for a method of the given return type. */
    public Object mreturn(Class type) {
        // createReturn picks ireturn, lreturn, freturn, dreturn, areturn or return from the type.
        return emit(InstructionFactory.createReturn(Type.getType(type)));
    }

    // ------------------------------------------------------------------ output

    /**
     * Completes every method (a return closes "<init>" and "<clinit>"), resolves labels, branch
     * and switch targets, exception ranges and line numbers, and returns the class file.
     */
    public byte[] getBytes() {
        // Methods are finished in creation order and added to the ClassGen.
        for (Object o : methods.values()) {
            classGen.addMethod(finish((MethodState) o));
        }
        // Clearing the map keeps a later getBytes from finishing the same methods again.
        methods.clear();
        current = null;
        return classGen.getJavaClass().getBytes();
    }

    private org.apache.bcel.classfile.Method finish(MethodState ms) {
        // emit works on current, so it is switched to ms for the closing instruction and restored
        // afterwards.
        MethodState saved = current;
        current = ms;
        if (ms.openEnded) {
            emit(InstructionConst.RETURN);
        } else if (!ms.pendingLabels.isEmpty()) {
            emit(InstructionConst.NOP);
        }
        current = saved;
        InstructionList il = ms.il;
        // Branch targets are set before the switches are inserted; a branch that resolves to a
        // SwitchRef lands on its placeholder NOP.
        for (int i = 0; i < ms.branches.size(); i++) {
            Object[] b = (Object[]) ms.branches.get(i);
            ((BranchHandle) b[0]).setTarget(resolve(b[1], ms));
        }
        for (int i = 0; i < ms.switches.size(); i++) {
            SwitchRef sw = (SwitchRef) ms.switches.get(i);
            InstructionHandle dflt = resolve(sw.defaultTarget, ms);
            int n = sw.values == null ? 0 : sw.values.length;
            InstructionHandle[] targets = new InstructionHandle[n];
            for (int j = 0; j < n; j++) {
                targets[j] = resolve(sw.targets[j], ms);
            }
            // With no values, a lookupswitch with only the default is built; otherwise BCEL's
            // SWITCH chooses tableswitch or lookupswitch from how dense the values are.
            Select select = n == 0 ? new LOOKUPSWITCH(new int[0], new InstructionHandle[0], dflt)
                    : (Select) new SWITCH(sw.values, targets, dflt).getInstruction();
            // Inserted right after the placeholder, which stays in the code as a NOP.
            il.append(sw.placeholder, select);
        }
        MethodGen mg = new MethodGen(ms.access, ms.returnType, ms.argTypes, argNames(ms), ms.name, className, il, cp);
        // removeLocalVariables drops the local variable entries MethodGen made from the argument
        // names, so no local variable table is written.
        mg.removeLocalVariables();
        for (int i = 0; i < ms.exceptions.length; i++) {
            mg.addException(ms.exceptions[i]);
        }
        // Byte positions are computed once the switches are in place, so the range checks below
        // compare final offsets.
        il.setPositions(true);
        for (int i = 0; i < ms.handlers.size(); i++) {
            Object[] h = (Object[]) ms.handlers.get(i);
            InstructionHandle start = resolve(h[0], ms);
            InstructionHandle end = h[1] == null ? resolve(h[4], ms) : resolve(h[1], ms);
            InstructionHandle next = h[4] == null ? null : resolve(h[4], ms);
            // Example: a start at 12 and an end at 12 is empty and is skipped; so is a range
            // starting at or after next.
            if (start.getPosition() >= end.getPosition()
                    || (next != null && start.getPosition() >= next.getPosition())) {
                continue;
            }
            // BCEL's handler end is inclusive, so end.getPrev turns the exclusive end label into
            // the last protected instruction.
            mg.addExceptionHandler(start, end.getPrev(), resolve(h[3], ms), (ObjectType) referenceType((Class) h[2]));
        }
        // When two line numbers land on one instruction, only the first one recorded is kept.
        java.util.Set lined = new java.util.HashSet();
        for (int i = 0; i < ms.lines.size(); i++) {
            Object[] l = (Object[]) ms.lines.get(i);
            InstructionHandle ih = resolve(l[0], ms);
            if (lined.add(ih)) {
                mg.addLineNumber(ih, ((Integer) l[1]).intValue());
            }
        }
        mg.setMaxStack();
        // Max locals is at least 1, even for a static method with no locals.
        mg.setMaxLocals(Math.max(ms.nextLocal, 1));
        org.apache.bcel.classfile.Method result = mg.getMethod();
        // dispose releases the handles, so the list must not be used after this.
        il.dispose();
        return result;
    }

    private static String[] argNames(MethodState ms) {
        String[] names = new String[ms.argTypes.length];
        for (int i = 0; i < names.length; i++) {
            // Parameters without a name are called arg0, arg1 and so on, by position.
            names[i] = ms.argNames != null && i < ms.argNames.length && ms.argNames[i] != null ? ms.argNames[i] : "arg" + i;
        }
        return names;
    }

    private InstructionHandle resolve(Object target, MethodState ms) {
        if (target instanceof InstructionHandle) {
            return (InstructionHandle) target;
        }
        if (target instanceof Label) {
            InstructionHandle ih = ((Label) target).handle;
            if (ih == null) {
                throw new IllegalStateException("label never placed in " + className + "." + ms.name);
            }
            return ih;
        }
        if (target instanceof SwitchRef) {
            return ((SwitchRef) target).placeholder;
        }
        // A null target, from a branch that was never given one, ends up here.
        throw new IllegalStateException("missing branch target in " + className + "." + ms.name);
    }

    // ------------------------------------------------------------------ helpers

    private InstructionHandle emit(Instruction ins) {
        if (current == null) {
            throw new IllegalStateException("no current method in " + className);
        }
        // A branch must go through the BranchInstruction overload so that BCEL returns a
        // BranchHandle, which setTarget and finish need.
        InstructionHandle ih = ins instanceof BranchInstruction ? current.il.append((BranchInstruction) ins)
                : current.il.append(ins);
        bindPending(ih);
        return ih;
    }

    private void bindPending(InstructionHandle ih) {
        // Every waiting label gets this handle, and the list is then emptied so later labels wait
        // for the following instruction.
        List pending = current.pendingLabels;
        for (int i = 0; i < pending.size(); i++) {
            ((Label) pending.get(i)).handle = ih;
        }
        pending.clear();
    }

    private static Type[] types(Class[] classes) {
        Type[] t = new Type[classes.length];
        for (int i = 0; i < t.length; i++) {
            t[i] = Type.getType(classes[i]);
        }
        return t;
    }

    private static ReferenceType referenceType(Class c) {
        if (c.isArray()) {
            // Arrays take BCEL's ArrayType; other classes an ObjectType from the class name.
            return (ArrayType) Type.getType(c);
        }
        return new ObjectType(c.getName());
    }

    private static int size(Class type) {
        // long and double take two stack words and two local slots.
        return (type == longClass || type == doubleClass) ? 2 : 1;
    }

    private static Class wrapper(Class primitive) {
        if (primitive == booleanClass) return Boolean.class;
        if (primitive == intClass) return Integer.class;
        if (primitive == longClass) return Long.class;
        if (primitive == doubleClass) return Double.class;
        if (primitive == floatClass) return Float.class;
        if (primitive == charClass) return Character.class;
        if (primitive == shortClass) return Short.class;
        if (primitive == byteClass) return Byte.class;
        // void, and any class that is not primitive, maps to Void.class, so aconst(void.class)
        // reads Void.TYPE.
        return Void.class;
    }
}
