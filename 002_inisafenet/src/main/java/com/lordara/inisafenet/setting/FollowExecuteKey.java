package com.lordara.inisafenet.setting;

import java.util.Map;

/**
 * Implementations receive the complete replacement set at once, keyed by alias.
 */
interface FollowExecuteKey {

    /**
     * Set new Key and Certificate
     * @param keyMap key map
     */
    void update(Map<String, Object> keyMap);
}
