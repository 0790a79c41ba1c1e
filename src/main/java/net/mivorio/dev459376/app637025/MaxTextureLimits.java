/*
 * Global mutable width and height, shared statically by every reader and writer.
 */
package net.mivorio.dev459376.app637025;

/**
 * The GPU bitmap size limits, as recorded by MaxTextureSizeLinearLayout on its first accelerated
 * draw. Both stay 0 until then.
 */
public class MaxTextureLimits {
    public static int width;
    public static int height;
}
