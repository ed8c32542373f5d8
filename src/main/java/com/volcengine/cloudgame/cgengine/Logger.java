package com.volcengine.cloudgame.cgengine;

import com.android.cloudgame.utils.log.ALogUtil;

/**
 * The cloud-game helpers' logging name: the same static d/i/e as ALogUtil, which never throws.
 */
public class Logger extends ALogUtil {
}
