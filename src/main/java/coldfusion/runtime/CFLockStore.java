/*
 * Fixes the fairness argument of JavaLockStore to false and adds no behaviour of its own.
 */
package coldfusion.runtime;

/**
 * The default lock store: the same locks as JavaLockStore without fairness, so a thread that asks
 * while a lock is free may get it ahead of threads already waiting, which gives more throughput.
 */
public class CFLockStore extends JavaLockStore {

    public CFLockStore() {
        super(false);
    }
}
