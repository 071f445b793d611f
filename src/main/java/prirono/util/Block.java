/*
 * Empty type; FrameUtil.buildFrame returns its frames as a Block.
 */
package prirono.util;

public interface Block {   }
