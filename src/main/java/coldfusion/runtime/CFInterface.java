package coldfusion.runtime;

/**
 * The base of compiled interfaces: they declare functions (and their metadata) that
 * implementing components must define, and are never instantiated.
 */
public class CFInterface extends CFComponent
{
}
