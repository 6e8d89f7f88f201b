package coldfusion.xml.rpc;

import java.io.Serializable;

/**
 * Marks the Java bean classes that stand for components in web service calls, so that a value of
 * such a class is handled as a component (type COMPONENT) when it is serialized or read back.
 */
public interface CFComponentSkeleton extends Serializable
{
}
