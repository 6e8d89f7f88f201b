/*
 * Lets an object supply its own cfdump header label and body content.
 */
package coldfusion.util;

/**
 * An object that tells cfdump how to show it: a label for the dump's header and the metadata
 * (usually a struct) shown in its body.
 */
public interface CFDumpable
{
    Object getMetadata();

    String getLabel();
}
