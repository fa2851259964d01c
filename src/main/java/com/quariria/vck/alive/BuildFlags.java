package com.quariria.vck.alive;

/**
 * @desc 构建开关
 */
public class BuildFlags {

    /**
     * A legacy build posts its notification without a channel; the normal build is not legacy.
     */
    public static final boolean isLegacyMode = false;
}
