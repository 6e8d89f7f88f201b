/*
 * Builds one static method of a new class instruction by instruction with JavaAssembler, defines
 * the class in a throwaway class loader, and calls the method through reflection. This shows the
 * bytes load and behave. Jumps, jsr calls and the switch are first emitted with null targets and
 * patched later with setTarget and setSwitchTargets, so code can point forward to positions not
 * yet emitted. Each emitting call returns a handle to its instruction, and the test uses those
 * handles as labels.
 */
package coldfusion.bytecode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

class JavaAssemblerTest {

    /**
     * Resolved once. append's result is dropped through invokeVoid, while toString's result is
     * left for areturn.
     */
    static final Method append = JavaAssembler.getInstanceMethod(StringBuilder.class, "append", new Class[] { String.class });
    static final Method toStr = JavaAssembler.getInstanceMethod(Object.class, "toString", new Class[] {});

    /**
     * run(x): a switch on x inside a try whose finally (a jsr subroutine) appends "!" on every
     * way out; x == 3 throws, and the handler returns what was built so far.
     */
    @Test
    void switchAndFinallySubroutine() throws Exception {
        JavaAssembler a = new JavaAssembler();
        a.startClass("GenSwitchFinally", Object.class, new Class[0], "gen.cfm");
        a.startMethod("run", new Class[] { int.class }, new String[] { "x" }, String.class, JavaAssembler.ACC_PUBLIC | JavaAssembler.ACC_STATIC);
        a.setMethod("run");
        // Three locals: sb holds the builder, ret holds the return address that jsr pushes for the
        // ret instruction, and ex holds the caught throwable.
        Object sb = a.createLocal(StringBuilder.class, "sb");
        Object ret = a.createLocal(Object.class);
        Object ex = a.createLocal(Throwable.class);
        a.newinstance(StringBuilder.class);
        a.invokespecial(JavaAssembler.getConstructor(StringBuilder.class, new Class[0]));
        a.store(sb);
        // This first instruction of the guarded range also marks the start of the exception range
        // and the line-number entry below.
        Object tryStart = a.load(a.findLocal("x"));
        Object sw = a.tableswitch();
        Object one = a.load(sb);
        a.aconst("one");
        a.invokeVoid(append);
        // The "one" case jumps over the "other" case to the join point set at b1, where both
        // normal paths enter the finally code.
        Object b1 = a.jmp(null);
        Object three = a.newinstance(IllegalStateException.class);
        a.invokespecial(JavaAssembler.getConstructor(IllegalStateException.class, new Class[0]));
        a.athrow();
        Object other = a.load(sb);
        a.aconst("other");
        a.invokeVoid(append);
        a.setTarget(b1, a.label());
        // On the normal path the code calls the finally subroutine, then jumps to end. On the
        // handler path it stores the exception, calls the same subroutine, and returns sb's text.
        Object fin1 = a.jsr(null);
        Object tryEnd = a.jmp(null);
        Object handler = a.store(ex);
        Object fin2 = a.jsr(null);
        a.load(sb);
        a.invoke(toStr);
        a.areturn();
        // The subroutine first saves the address that jsr pushed, so ret(ret) can return to
        // whichever jsr called it.
        Object finStart = a.store(ret);
        a.load(sb);
        a.aconst("!");
        a.invokeVoid(append);
        a.ret(ret);
        Object end = a.label();
        a.setTarget(fin1, finStart);
        a.setTarget(fin2, finStart);
        a.setTarget(tryEnd, end);
        a.load(sb);
        a.invoke(toStr);
        a.areturn();
        // Keys are given as {3, 1} with matching targets; any other value, such as 2, goes to
        // other.
        a.setSwitchTargets(sw, new int[] { 3, 1 }, new Object[] { three, one }, other);
        a.addExceptionHandlers(tryStart, tryEnd, RuntimeException.class, handler, end);
        a.addLineNumber(tryStart, 7);
        byte[] bytes = a.getBytes();
        // Index 7 is the low byte of the major version in the class-file header, so this checks
        // which format version getBytes writes.
        assertEquals(49, bytes[7]);

        // An anonymous subclass is needed because defineClass is protected; using the test's
        // loader as parent lets StringBuilder and the exception classes resolve.
        Class c = new ClassLoader(getClass().getClassLoader()) {
            Class define() {
                return defineClass("GenSwitchFinally", bytes, 0, bytes.length);
            }
        }.define();
        Method run = c.getMethod("run", int.class);
        assertEquals("one!", run.invoke(null, 1));
        assertEquals("other!", run.invoke(null, 2));
        // For x = 3 an IllegalStateException is thrown before anything is appended; it is a
        // RuntimeException, so the handler catches it and only the finally's "!" is in sb.
        assertEquals("!", run.invoke(null, 3));
    }
}
