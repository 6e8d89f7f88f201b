/*
 * Declares image operations on values typed only as Object. isImage and isImageAssignable test
 * values and types, and newImage and castImage produce images. getSrcFormat and getBufferedImage
 * then read an image's format or pixels.
 */
package coldfusion.server;

import java.awt.image.BufferedImage;

/**
 * The image module (cfimage and the image functions). ServiceFactory reports it missing (null)
 * when the module isn't installed.
 */
public interface ImageService
{
    boolean isImage(Object o);

    /** True when the Java type t can hold a CFML image. */
    boolean isImageAssignable(Class t);

    /** A new image from the given source (an image, a file, bytes), with the given settings. */
    Object newImage(Object source, Object settings);

    /** The image that o is or holds. */
    Object castImage(Object o);

    /** The format the image was read from (such as "png"). */
    String getSrcFormat(Object image);

    BufferedImage getBufferedImage(Object image);
}
