package coldfusion.compiler;

/**
 * Marks syntax tree nodes that keep sub-trees in named attributes (LVAL, RVAL, STEM, ...) besides
 * their children, so a full walk of a tree also has to follow getAttrNames/getNamedAttribute.
 */
public interface NamedAttributeNode
{
}
